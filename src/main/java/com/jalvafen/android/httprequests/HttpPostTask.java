/*
 * Supplies HttpTask with a POST request that carries the parameters as a URL-encoded form body,
 * leaving the URL unchanged.
 */
package com.jalvafen.android.httprequests;

import com.jalvafen.android.listeners.ServerResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPostTask extends HttpTask {
    public HttpPostTask(String url, ServerResponseListener... listeners) {
        super(url, listeners);
    }

    public HttpPostTask(String url, int retries, ServerResponseListener... listeners) {
        super(url, retries, listeners);
    }

    /**
     * The UnsupportedEncodingException comes from the form entity constructor, and HttpTask turns
     * it into an error ServerResponse instead of sending anything.
     */
    @Override
    protected HttpUriRequest getRequest(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        HttpPost httppost = new HttpPost(url);
        // UTF-8, as the GET and DELETE tasks encode their parameters.
        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httppost;
    }
}
