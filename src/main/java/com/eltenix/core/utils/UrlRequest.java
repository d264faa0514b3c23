/*
 * Sends a single POST whose body is the gzip-compressed data, on a new single-thread executor. It
 * reports the result through OnUrlRequestSend.OnSend. The result is true only when the server
 * answers with status 200; redirects are not followed, and any exception also counts as failure.
 * The connect timeout is 10 seconds.
 */
package com.eltenix.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Implementation single send HTTP requests
 */
class UrlRequest {

    private String url;
    private String data;

    /**
     * Creates a new request
     *
     * @param url HTTP adress
     * @param data Post data
     */
    UrlRequest(String url, String data) {
        this.data = data;
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getData() {
        return this.data;
    }

    /**
     * Sends request
     */
    public void send(OnUrlRequestSend onSendAction) {
        // Each send makes its own executor and returns at once. The callback later runs on that
        // executor's thread, which ends after this one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            executeRequest(onSendAction);
        });
        executor.shutdown();
    }

    private void executeRequest(OnUrlRequestSend onSendAction) {
        boolean isComplete = false;
        HttpURLConnection urlConnection = null;
        OutputStream output = null;
        try {
            urlConnection = (HttpURLConnection) new URL(getUrl()).openConnection();
            // With redirects off, a 301 or 302 comes back as its own status code and counts as
            // failure.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10 * 1000);
            isComplete = true;
            urlConnection.setDoOutput(true);
            output = urlConnection.getOutputStream();
            output.write(getZippedPostData());
            output.flush();
            output.close();
            int result = urlConnection.getResponseCode();
            // Only exactly 200 counts as success; codes such as 201 or 204 make the caller queue
            // the request again.
            isComplete = result == 200;
            Logger.d("Url: " + getUrl() + "\nPost: " + getData() + "\nCode: " + result);
        } catch (Exception e) {
            isComplete = false;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Called exactly once per send, after the connection has been released, whether or not an
        // exception occurred.
        onSendAction.OnSend(isComplete);
    }

    /**
     * Post data compression implementation
     *
     * @return Data in compressed, GZIP format
     */
    private byte[] getZippedPostData() {
        // If compression throws, the uncompressed bytes are sent. getBytes uses the platform
        // default charset.
        byte[] returnVal = getData().getBytes();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(getData().getBytes());
            gos.flush();
            gos.close();
            // Read after gos.close(), because closing writes the last compressed block and the
            // gzip trailer into os.
            returnVal = os.toByteArray();
            os.close();
        } catch (Exception e) {
        }
        return returnVal;
    }

}
