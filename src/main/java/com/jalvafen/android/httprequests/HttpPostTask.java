package com.jalvafen.android.httprequests;

import com.jalvafen.android.listeners.ServerResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * POST request that sends its parameters as a form-encoded body; the URL is used unchanged.
 */
public class HttpPostTask extends HttpTask {
    public HttpPostTask(String url, ServerResponseListener... listeners) {
        super(url, listeners);
    }

    public HttpPostTask(String url, int retries, ServerResponseListener... listeners) {
        super(url, retries, listeners);
    }

    /**
     * The entity constructor may throw UnsupportedEncodingException, which is why this method
     * declares it.
     */
    @Override
    protected HttpUriRequest getRequest(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        HttpPost httppost = new HttpPost(url);
        // This constructor has no charset argument, so the library's default charset is used.
        httppost.setEntity(new UrlEncodedFormEntity(params));

        return httppost;
    }
}
