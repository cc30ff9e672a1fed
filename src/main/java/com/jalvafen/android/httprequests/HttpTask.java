/*
 * Runs one HTTP request on the calling thread, retrying it, and hands the outcome to every
 * registered listener. Subclasses build the request in getRequest. execute gathers the parameters,
 * sends the same request until DataUtilities.isOk accepts a response or the attempts run out, and
 * then passes the final ServerResponse to each listener in array order. Exceptions raised while
 * sending become ServerResponses instead of escaping execute.
 */
package com.jalvafen.android.httprequests;

import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.DataUtilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpTask {
    /**
     * This is the retry count for the constructor that takes none, so that constructor allows up
     * to four attempts.
     */
    private static final int STD_RETRIES = 3;

    private final ServerResponseListener[] listeners;
    private final String url;
    private int retries;

    public HttpTask(String url, ServerResponseListener... listeners) {
        this(url, STD_RETRIES, listeners);
    }

    public HttpTask(String url, int retries, ServerResponseListener... listeners) {
        // A negative count is clamped to zero, which still allows one attempt.
        this.retries = Math.max(0, retries);
        this.url = url;
        this.listeners = listeners;
    }

    public final void execute(NameValuePair... params) {
        notifyListeners(executeRequest(params));
    }

    private ServerResponse executeRequest(NameValuePair... params) {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        Collections.addAll(paramList, params);

        HttpClient httpClient = new DefaultHttpClient();
        ServerResponse sr = null;
        try {
            int attempt = 0;
            HttpUriRequest req = getRequest(url, paramList);
            // The post-increment makes the loop run retries+1 times: with retries=3, attempt is
            // checked as 0, 1, 2 and 3, which gives four tries.
            while (attempt++ <= retries) {
                try {
                    HttpResponse r = httpClient.execute(req);
                    sr = new ServerResponse(DataUtilities.getStatusCode(r),
                            DataUtilities.getStatusMessage(r),
                            DataUtilities.getMessage(r));
                } catch (Exception e) {
                    sr = new ServerResponse(e);
                }
                // The loop stops at the first response that isOk accepts; otherwise sr keeps the
                // result of the last attempt.
                if (DataUtilities.isOk(sr)) break;
            }

            // Create an error response if the server can't be reached.
            if (sr.getStatusCode() == -1)
                sr = new ServerResponse(new UnsupportedOperationException("Network error."));
        } catch (UnsupportedEncodingException e) {
            return new ServerResponse(e);
        }

        // The client serves this call only, so its connections close with it.
        httpClient.getConnectionManager().shutdown();
        return sr;
    }

    private void notifyListeners(ServerResponse sr) {
        for (ServerResponseListener l : listeners) {
            l.onResponse(sr);
        }
    }

    protected abstract HttpUriRequest getRequest(String url, List<NameValuePair> params) throws UnsupportedEncodingException;
}
