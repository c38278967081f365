/*
 * Supplies ExoPlayer with data sources that make each open one blocking OkHttp call. Headers are
 * layered as User-Agent, then the source's request properties, then the DataSpec's headers, and
 * header() lets a later one replace an earlier one of the same name. open builds the request, adds
 * a Range header for partial reads, checks the status and works out how many bytes to deliver.
 * read then serves bytes from the response stream up to that count, and close releases the
 * response body. The optional TransferListener is attached to each new source and hears of the
 * transfer through the BaseDataSource hooks.
 */
package com.belbefen.music.playrv2.Network.OkHttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes HTTP data sources that fetch through the given OkHttp client. A response other than 2xx
 * throws HttpDataSource.InvalidResponseCodeException with its response code.
 */
public class OkHttpDataSourceFactory implements DataSource.Factory {

    /**
     * Shared by every source this factory makes.
     */
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;

    /**
     * listener may be null; sources are then created with no listener.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public HttpDataSource createDataSource() {
        OkHttpDataSource dataSource = new OkHttpDataSource(callFactory, userAgent);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

    /**
     * Created once per createDataSource call; it holds one response at a time, so each open needs
     * a close before the next.
     */
    private static class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

        private final Call.Factory callFactory;
        private final String userAgent;
        /**
         * Properties set here apply to every later open, not to a response already open.
         */
        private final RequestProperties requestProperties = new RequestProperties();

        private DataSpec dataSpec;
        private Response response;
        private InputStream responseByteStream;
        private boolean opened;
        /**
         * LENGTH_UNSET when the length is unknown; bytesRead counts bytes handed out by read since
         * the last open.
         */
        private long bytesToRead;
        private long bytesRead;

        OkHttpDataSource(Call.Factory callFactory, String userAgent) {
            // true marks the source as network-backed for BaseDataSource's listener reporting.
            super(true);
            this.callFactory = callFactory;
            this.userAgent = userAgent;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            this.dataSpec = dataSpec;
            // Resets the count first, so a reopened source counts from zero.
            bytesRead = 0;
            transferInitializing(dataSpec);

            Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent);
            for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
            for (Map.Entry<String, String> property : dataSpec.httpRequestHeaders.entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
            // Example: position 1000 and length 500 give "bytes=1000-1499", position 1000 with
            // unset length gives "bytes=1000-", and position 0 with unset length sends no Range at
            // all.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                builder.header("Range", range);
            }

            try {
                response = callFactory.newCall(builder.build()).execute();
                // An IOException from the call or the body is wrapped as an open error naming the
                // URI.
                responseByteStream = response.body().byteStream();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }

            int responseCode = response.code();
            // For a non-2xx reply, the headers and message are copied before closeConnection
            // clears the response, then thrown with the status code.
            if (!response.isSuccessful()) {
                Map<String, List<String>> headers = response.headers().toMultimap();
                String message = response.message();
                closeConnection();
                throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec);
            }

            // A server that ignores the range answers 200 from the start: skip up to the position.
            long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
            // -1 when the server gave no length.
            long contentLength = response.body().contentLength();
            // A requested length wins; otherwise the length after skipping is used. Example: a 200
            // reply of 5000 bytes for position 1000 gives a skip of 1000 and 4000 to read, while a
            // 206 reply skips nothing, since its length already covers only the range.
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesToRead = dataSpec.length;
            } else {
                bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
            }

            // Set before the skip, so close still reports transferEnded even when the skip fails.
            opened = true;
            transferStarted(dataSpec);

            try {
                // skip may move fewer bytes than asked, hence the loop; a result of 0 or less is
                // taken as the stream ending early and raised as an open error.
                while (bytesToSkip > 0) {
                    long skipped = responseByteStream.skip(bytesToSkip);
                    if (skipped <= 0) {
                        throw new EOFException();
                    }
                    bytesToSkip -= skipped;
                }
            } catch (IOException e) {
                closeConnection();
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            // May be LENGTH_UNSET when neither the request nor the reply gave a length.
            return bytesToRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            // A zero-length request returns 0 without touching the stream.
            if (readLength == 0) {
                return 0;
            }
            // With a known length, each read is capped to what remains. Example: bytesToRead 4000,
            // bytesRead 3990 and readLength 64 read at most 10 bytes, and the next call returns
            // end of input without reading the stream.
            if (bytesToRead != C.LENGTH_UNSET) {
                long remaining = bytesToRead - bytesRead;
                if (remaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                readLength = (int) Math.min(readLength, remaining);
            }
            int read;
            try {
                read = responseByteStream.read(buffer, offset, readLength);
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            // The stream's -1 becomes RESULT_END_OF_INPUT and leaves the counters unchanged.
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            bytesRead += read;
            // Reports the bytes to any attached listener.
            bytesTransferred(read);
            return read;
        }

        @Override
        public void close() {
            // transferEnded is reported once per open; closeConnection runs regardless, so a
            // second close does nothing further.
            if (opened) {
                opened = false;
                transferEnded();
            }
            closeConnection();
        }

        private void closeConnection() {
            // Closing the body releases the connection; clearing both fields makes the getters
            // below report no response.
            if (response != null) {
                response.body().close();
                response = null;
            }
            responseByteStream = null;
        }

        @Override
        public Uri getUri() {
            // Uses the URL of the request OkHttp finally answered, which after a redirect differs
            // from the requested one; null before open and after close.
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public int getResponseCode() {
            // -1 when there is no response.
            return response == null ? -1 : response.code();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.<String, List<String>>emptyMap() : response.headers().toMultimap();
        }

        /**
         * Takes effect on the next open.
         */
        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }
    }
}
