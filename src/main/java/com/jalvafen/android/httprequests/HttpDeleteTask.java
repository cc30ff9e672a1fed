/*
 * Supplies HttpTask with a DELETE request whose parameters travel UTF-8 form-encoded in the URL
 * query string.
 */
package com.jalvafen.android.httprequests;

import com.jalvafen.android.listeners.ServerResponseListener;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpDeleteTask extends HttpTask {
    private static final String encoding = "utf-8";

    public HttpDeleteTask(String url, ServerResponseListener... listeners) {
        super(url, listeners);
    }

    public HttpDeleteTask(String url, int retries, ServerResponseListener... listeners) {
        super(url, retries, listeners);
    }

    @Override
    protected HttpUriRequest getRequest(String url, List<NameValuePair> params) {
        url += !url.endsWith("?") ? "?" : "";
        url += URLEncodedUtils.format(params, encoding);
        return new HttpDelete(url);
    }
}
