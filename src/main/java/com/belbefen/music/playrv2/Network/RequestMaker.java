/*
 * Sends blocking HTTP requests and returns either only the body of a 200 reply (makeServiceCall)
 * or the status code with the body (makeServiceCallWithStatus). Both build the connection the same
 * way: 10-second timeouts, JSON headers and, for URLs that contain the API root, device, version,
 * client, language and stored bearer-token headers. When such a URL answers 401 while the auth
 * service reports authorized, the token is refreshed, and the request is repeated once on the same
 * thread if the session is still authorized. Failures are logged, not thrown. With no network, a
 * toast is shown and the method returns at once.
 */
package com.belbefen.music.playrv2.Network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Auth;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.LocalAccountData;
import com.belbefen.music.playrv2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class RequestMaker {

    /**
     * Set while a request is repeated after a token refresh, so a second 401 is answered as it
     * is instead of refreshing again.
     */
    private static final ThreadLocal<Boolean> retryingAfterRefresh = new ThreadLocal<Boolean>();

    /**
     * Returns the body of a 200 reply. Any other status, no network, or an exception gives "", so
     * a caller cannot tell an empty 200 body from a failure.
     */
    public static String makeServiceCall(String strUrl, Enums.Verbs type, String body, Context context) throws TimeoutException {
        HttpURLConnection httpURLConnection = null;
        String result = "";
        try {
            // Checked before the URL is parsed, so no connection is opened offline. The toast is
            // skipped when context is null.
            if(!Utils.IsNetworkAvailable()){
                if(context != null) {
                    Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
                }
                return "";
            }
            if(body == null){
                body = "";
            }
            URL url = new URL(strUrl);
            // Any URL containing "https:" is opened as an HttpsURLConnection. Both kinds are then
            // used through the same HttpURLConnection variable.
            if(strUrl.contains("https:") ){
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            }
            else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }
            // Ten seconds to connect and ten for each read. A timeout raises an IOException that
            // ends in the catch below, where it is logged and the result so far is returned.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            // App headers and the token are added only for URLs containing the API root. Other
            // URLs carry only the two JSON headers.
            if(strUrl.contains(UrlHelper.getApiRoot(context))) {
                httpURLConnection.setRequestProperty("DeviceType", "AndroidDevice");
                httpURLConnection.setRequestProperty("VersionName", DataHolder.getVersionName(context));
                httpURLConnection.setRequestProperty("ClientId", context.getString(R.string.client_id));
                LocalAccountData localAccountData = LocalAccountData.get(context);
                // With no stored account or no token, the Authorization header is simply left off.
                if(localAccountData != null && localAccountData.getLocalToken() != null)
                {
                    httpURLConnection.setRequestProperty ("Authorization", "Bearer " + localAccountData.getLocalToken());
                }
                // If reading the default locale fails, the error is printed and the request goes
                // out without the "local" header.
                try {
                    httpURLConnection.setRequestProperty("local", Locale.getDefault().getLanguage());
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // A verb outside these four cases keeps HttpURLConnection's default method, GET.
            switch (type){
                case POST:
                    httpURLConnection.setRequestMethod("POST");
                    break;
                case GET:
                    httpURLConnection.setRequestMethod("GET");
                    break;
                case PUT:
                    httpURLConnection.setRequestMethod("PUT");
                    break;
                case DELETE:
                    httpURLConnection.setRequestMethod("DELETE");
                    break;
            }
            // A body is written only when it is non-empty and the verb is not GET, so a GET's body
            // is dropped. getOutputStream already connects, so the later connect() then does
            // nothing.
            if(!body.isEmpty() && type != Enums.Verbs.GET){
                // Android's connection opens a body for POST/PUT by itself; others need doOutput.
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                // Written as UTF-8 to match the JSON content type. Closing the writer also closes
                // the underlying stream, which ends the request body.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(body);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
            }
            httpURLConnection.connect();
            // If the first getResponseCode throws an IOException, it is asked once more. If that
            // also throws, the outer catch logs it.
            int responseCode = -1;
            try {
                responseCode = httpURLConnection.getResponseCode();
            }
            catch (IOException e){
                responseCode = httpURLConnection.getResponseCode();
            }
            // Only 200 counts as success. Any other code, 201 and 204 included, takes the else
            // branch, and the method returns "".
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // readLine drops line breaks, so a multi-line body comes back as one joined line.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                result = responseStrBuilder.toString();
                Log.d("Server request success", strUrl + " METHOD:" + type + "; body message:" + body + " response:" + result);
                httpURLConnection.getInputStream().close();
                httpURLConnection.disconnect();
                streamReader.close();
            }
            else{
                Auth authService = DataHolder.getAuthService();
                // The retry happens only when the session counted as authorized before the refresh
                // and still does after it, so a refresh that signs out stops it. The request is
                // repeated once: a 401 to the repeated request is not refreshed again.
                if(responseCode == 401 && strUrl.contains(UrlHelper.getApiRoot(context)) && authService.isAuthorized() && retryingAfterRefresh.get() == null){
                    Log.d("Server response error", strUrl + " METHOD:" + type + "; http response code is " + httpURLConnection.getResponseCode() + "; http response  is " + result + "; for url:" + strUrl + "; body message:" + body);
                    Log.d("Server", "Server reauthorization");
                    authService.RefreshToken();
                    // When the refresh leaves the session unauthorized, nothing is repeated and
                    // the 401 falls through to the error-body read below.
                    if(authService.isAuthorized()){
                        retryingAfterRefresh.set(true);
                        try {
                            // The first attempt's connection stays open during the repeat and is
                            // disconnected by this call's finally once it returns.
                            return makeServiceCall(strUrl, type, body, context);
                        } finally {
                            // Clearing the flag in finally, even when the repeat throws, lets
                            // later calls on the same pooled thread refresh again.
                            retryingAfterRefresh.remove();
                        }
                    }
                }
                // Every non-200 that is not repeated ends here. Its error body is read only for
                // the log.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                result = responseStrBuilder.toString();
                Log.d("Server response error" ,strUrl + " METHOD:" + type + "; http response code is " + httpURLConnection.getResponseCode() + "; http response  is " + result + "; for url:" + strUrl + "; body message:" + body);
                httpURLConnection.disconnect();
                streamReader.close();
                // Cleared so that every non-200 returns "", as the offline and exception paths do.
                result = "";
            }
        }
        catch (Exception e) {
            // A URL, connection or stream failure is only logged. result is still "" unless the
            // 200 body was read before a later close failed.
            Log.e("Server response error", strUrl + " METHOD:" + type + "; exception is " + e.getMessage() + "; http response  is " + result + "; for url:" + strUrl + "; body message:" + body);
        }
        catch (OutOfMemoryError e){
            // An OutOfMemoryError is printed, and the method returns whatever result holds.
            e.printStackTrace();
        }
        finally {
            // Also on a failed write or read, so the connection and its streams are let go.
            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }
        return result;
    }


    /**
     * The same request with no extra header.
     */
    public static NetworkResultWithCode makeServiceCallWithStatus(String strUrl, Enums.Verbs type, String body, Context context) throws TimeoutException {
        return makeServiceCallWithStatus(strUrl, type, body, null, context);
    }

    /**
     * Returns the status code with the body for any response, so callers can act on errors. The
     * code stays -1 when no response arrives: no network, a malformed URL or an exception before
     * the status is read; a 200 whose body then fails to arrive also gives -1.
     */
    public static NetworkResultWithCode makeServiceCallWithStatus(String strUrl, Enums.Verbs type, String body, Pair<String, String> header, Context context) throws TimeoutException {
        // Shares makeServiceCall's steps: the offline check, the connection setup, API-only
        // headers, the body write, two tries at the status and the single repeat after a 401. It
        // differs in keeping the code and the error body of every status.
        HttpURLConnection httpURLConnection = null;
        int responseCode = -1;
        String resultMessage = "";
        try {
            if (!Utils.IsNetworkAvailable()) {
                if(context != null) {
                    Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
                }
                return new NetworkResultWithCode(responseCode, resultMessage);
            }
            if (body == null) {
                body = "";
            }
            URL url = new URL(strUrl);
            if (strUrl.contains("https:")) {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            // Google's OAuth token endpoint receives a form-encoded body, so it gets that content
            // type and no Accept header. Every other URL is sent as JSON.
            if (strUrl.equals("https://accounts.google.com/o/oauth2/token")){
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            else {
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
            }
            if (strUrl.contains(UrlHelper.getApiRoot(context))) {
                httpURLConnection.setRequestProperty("DeviceType", "AndroidDevice");
                httpURLConnection.setRequestProperty("VersionName", DataHolder.getVersionName(context));
                httpURLConnection.setRequestProperty("ClientId", context.getString(R.string.client_id));
                LocalAccountData localAccountData = LocalAccountData.get(context);
                if (localAccountData != null && localAccountData.getLocalToken() != null) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + localAccountData.getLocalToken());
                }
                try {
                    httpURLConnection.setRequestProperty("local", Locale.getDefault().getLanguage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set after the app headers, so an extra header with the same name, such as
            // Authorization, replaces the stored-token value.
            if(header != null){
                httpURLConnection.setRequestProperty(header.first, header.second);
            }
            switch (type) {
                case POST:
                    httpURLConnection.setRequestMethod("POST");
                    break;
                case GET:
                    httpURLConnection.setRequestMethod("GET");
                    break;
                case PUT:
                    httpURLConnection.setRequestMethod("PUT");
                    break;
                case DELETE:
                    httpURLConnection.setRequestMethod("DELETE");
                    break;
            }
            if (!body.isEmpty() && type != Enums.Verbs.GET) {
                // Android's connection opens a body for POST/PUT by itself; others need doOutput.
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(body);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
            }
            httpURLConnection.connect();
            responseCode = -1;
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (IOException e) {
                responseCode = httpURLConnection.getResponseCode();
            }
            // On 200 the body is kept and execution falls through to the final return, which pairs
            // it with the code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                resultMessage = responseStrBuilder.toString();
                Log.d("Server request success", strUrl + " METHOD:" + type + "; body message:" + body + " response:" + resultMessage);
                httpURLConnection.getInputStream().close();
                httpURLConnection.disconnect();
            } else {
                Auth authService = DataHolder.getAuthService();
                // As in makeServiceCall, the request is repeated once after a refresh.
                if (responseCode == 401 && strUrl.contains(UrlHelper.getApiRoot(context)) && authService.isAuthorized() && retryingAfterRefresh.get() == null) {
                    Log.d("Server response error", strUrl + " METHOD:" + type + "; http response code is " + httpURLConnection.getResponseCode() + "; http response  is " + resultMessage + "; for url:" + strUrl + "; body message:" + body);
                    Log.d("Server", "Server reauthorization");
                    authService.RefreshToken();
                    if (authService.isAuthorized()) {
                        // The repeated request carries the caller's extra header too.
                        retryingAfterRefresh.set(true);
                        try {
                            return makeServiceCallWithStatus(strUrl, type, body, header, context);
                        } finally {
                            retryingAfterRefresh.remove();
                        }
                    }
                }

                // A non-200 returns from inside the try with its code and error body, for example
                // (404, "..."). The finally still disconnects it.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                resultMessage = responseStrBuilder.toString();
                NetworkResultWithCode result = new NetworkResultWithCode(responseCode, resultMessage);
                Log.d("Server response error", strUrl + " METHOD:" + type + "; http response code is " + httpURLConnection.getResponseCode() + "; http response  is " + result + "; for url:" + strUrl + "; body message:" + body);
                httpURLConnection.disconnect();
                streamReader.close();
                return result;
            }
        } catch (Exception e) {
            Log.e("Server response error", strUrl + " METHOD:" + type + "; exception is " + e.getMessage() + "; http response  is " + resultMessage + "; for url:" + strUrl + "; body message:" + body);
            // Any code other than 200 read before the failure is kept with an empty message. For
            // example, a status with no error stream fails on the reader and returns that status.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseCode = -1;
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError leaves the code as read, even 200, and falls through to the
            // return with the message read so far.
            e.printStackTrace();
        } finally {
            // Also on a failed write or read, so the connection and its streams are let go.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // This is reached on success, and also after an exception, when the code is whatever was
        // read before the failure, or -1 after a 200 whose body did not arrive.
        return new NetworkResultWithCode(responseCode, resultMessage);
    }
}
