/*
 * Sends an HTTP POST with form-encoded fields on a background thread and hands the whole response
 * body back as bytes. The constructor encodes the fields once, doInBackground sends them and
 * buffers the body, and the Android task machinery delivers the results to the listener on the UI
 * thread. Progress goes to onProgressUpdate after each chunk, and the final status and body go to
 * onPostExecute. The status code is shared between the background and UI steps through a field.
 */
package me.paranoid.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper extends AsyncTask<Void, Long, byte[]> {

    private final String mURL;
    private UrlEncodedFormEntity mPostData;

    /**
     * Set from the response entity; -1 means the server gave no length.
     */
    private long mContentLength = 0;
    private final HttpRequestListener mListener;
    /**
     * Stays -1 if the request fails before a response arrives.
     */
    private int mStatusCode = -1;

    public HttpHelper(String URL, HashMap<String, String> postData, HttpRequestListener listener) {
        mURL = URL;
        mListener = listener;
        utils.log("URL=[" + mURL + "]");
        ArrayList<NameValuePair> params = new ArrayList<>();
        if (postData != null) {
            for(String key : postData.keySet()) {
                params.add(new BasicNameValuePair(key, postData.get(key)));
            }            
        }
        // An empty or null map still yields an empty form body rather than no entity.
        try {
            mPostData = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected byte[] doInBackground(Void... voids) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A new client per run; its connection manager is shut down in the finally block whether
        // the read succeeds or not.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost();
            request.setURI(new URI(mURL));
            request.setEntity(mPostData);
            HttpResponse response = client.execute(request);
            mStatusCode = response.getStatusLine().getStatusCode();
            utils.log("Received status code: " + mStatusCode);
            InputStream is = response.getEntity().getContent();
            int len;
            byte[] buf = new byte[512];
            long totalBytes = 0;
            mContentLength = response.getEntity().getContentLength();
            // unknown length: read until end of stream; known length: read until that many bytes arrived
            while (((len = is.read(buf)) != -1 && mContentLength == -1)
                    || (mContentLength != -1 && totalBytes < mContentLength)) {
                bos.write(buf, 0, len);
                totalBytes += len;
                // Passes three values per chunk. For example, a second 512-byte chunk of a
                // 2000-byte body gives (512, 1024, 2000).
                this.publishProgress((long) len, totalBytes, mContentLength);
            }
            utils.log("Total bytes read: " + totalBytes);
            utils.log("Output size: " + bos.toByteArray().length);
        } catch (Exception e) {
            utils.log("ERROR: " + e.getMessage());
            // Any failure, including a bad URI, yields null, which the listener receives along
            // with the last status code.
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return bos.toByteArray();
    }

    protected void onProgressUpdate(Long... progress) {
        long bytesReadSinceLastCall = progress[0];
        long totalBytesRead = progress[1];
        long contentLength = progress[2];
        mListener.onDataReceived(bytesReadSinceLastCall, totalBytesRead, contentLength);
    }

    @Override
    protected void onPostExecute(byte[] data) {
        mListener.onRequestCompleted(mStatusCode, data);
    }


    public interface HttpRequestListener {
        void onRequestCompleted(int statusCode, byte[] output);
        void onDataReceived(long bytesReadSinceLastCall, long totalBytesRead, long contentLength);
    }
}
