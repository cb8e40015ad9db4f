/*
 * Posts to the URL passed as the first execute argument on a background thread, reads the whole
 * response body into a string and reports "Y" or "N" as the task result. On the UI thread,
 * onPostExecute either wraps the body as a one-key object named by setJsonName and passes it to
 * the callback, or passes the bare "N" on failure. setJsonName must be called before the task
 * finishes, or the key is built from a null field and appears as the text "null".
 */
package com.renrovia.amtbtn.Get_web_data.Download.Json;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class JsonDownload_data extends AsyncTask<String, Void, String> implements JsonDownload {

    /**
     * Holds the raw response body after doInBackground, then is overwritten with the wrapped form
     * in onPostExecute.
     */
    private String Result;

    private String jsonString;

    private String jsoncallback;

    JsonCallBack jsonCallBack;

    public JsonDownload_data(JsonCallBack JsonCallBack) {
        this.jsonCallBack = JsonCallBack;

    }

    public String getJsonData() {
        return jsoncallback;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(params[0]);

        try {
            HttpResponse response = httpclient.execute(httppost);
            // Lines are joined with no separator, so a multi-line body such as "a\nb" arrives as
            // "ab".
            Result = inputStreamToString(response.getEntity().getContent()).toString();

            return "Y";

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return "N";
        } catch (IOException e) {
            e.printStackTrace();
            return "N";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the client is shut down once per
            // task.
            httpclient.getConnectionManager().shutdown();
        }
        return "N";
    }

    private StringBuilder inputStreamToString(InputStream is) throws IOException {
        String rLine = "";
        StringBuilder answer = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // a dropped connection is a failed download, not a shorter answer
        try {

            while ((rLine = rd.readLine()) != null) {
                answer.append(rLine);
            }

        } finally {
            rd.close();
        }
        return answer;

    }

    @Override
    public void onPostExecute(String result) {
        if (result.equals("Y")) {

            // For example, name "data" and body [1,2] give {data:[1,2]}; the key is inserted
            // exactly as given, without quotes.
            Result = "{" + jsonString + ":" + Result + "}";
            jsonCallBack.onTaskComplete(Result);
            getJsonData();
        } else {
            // On failure the callback receives the literal "N", so callers must tell it apart from
            // a real payload.
            jsonCallBack.onTaskComplete(result);
            getJsonData();
        }
    }

    @Override
    public void setJsonName(String json) {
        jsonString = json;
    }
}
