package com.belbefen.music.playrv2.Player.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title a Shoutcast/Icecast stream announces: asks for ICY metadata, skips the
 * icy-metaint audio bytes and parses StreamTitle='...'; from the block that follows.
 */
public class IcyStreamMeta {
    private URL streamUrl;
    private String streamTitle;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
        this.streamTitle = null;
    }

    /**
     * Null when the stream sends no metadata or no title.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    public void refreshMeta() throws IOException {
        streamTitle = null;
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A missing or zero icy-metaint header means the stream interleaves no metadata, so
            // the title stays null.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return;
            }
            DataInputStream stream = new DataInputStream(connection.getInputStream());
            // The first metaInt bytes are audio. The metadata length byte follows directly after
            // them.
            stream.readFully(new byte[metaInt]);
            // The length byte counts 16-byte units, so a byte of 3 gives a 48-byte block. A byte
            // of 0 gives an empty block and no title.
            byte[] metaData = new byte[stream.readUnsignedByte() * 16];
            stream.readFully(metaData);
            // The non-greedy group stops at the first "';".
            Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(metaData, "UTF-8"));
            if (matcher.find()) {
                streamTitle = matcher.group(1);
            }
        } finally {
            connection.disconnect();
        }
    }
}
