package io.keen.client.android;

import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenEventStore;
import io.keen.client.java.http.HttpHandler;
import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for Keen for Android (not in the Keen library): the HTTP handler of the
 * client that AndroidKeenClientBuilder builds, answering the client's uploads on this machine in
 * place of Keen's server. It keeps every event it is sent, by collection, and answers that each
 * one was stored, so the client takes them off its queue as after a real upload.
 *
 * The start harness and the tests read the events here, each as the JSON object the client made
 * of the app's event (the app's properties plus "keen" with the timestamp):
 *   queued(collection): the events the app's client holds, not yet sent;
 *   sent(collection): the events sent so far;
 *   clear(): forgets both.
 */
public class LocalKeenServer implements HttpHandler {

    private static final Map<String, List<JSONObject>> sSent = new HashMap<>();

    @Override
    public Response execute(Request request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.body.writeTo(body);
        try {
            // The upload is {collection: [event, ...], ...}; the answer gives each event's result
            // in the same places.
            JSONObject upload = new JSONObject(body.toString("UTF-8"));
            JSONObject answer = new JSONObject();
            Iterator<String> collections = upload.keys();
            while (collections.hasNext()) {
                String collection = collections.next();
                JSONArray events = upload.getJSONArray(collection);
                JSONArray results = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    record(collection, events.getJSONObject(i));
                    results.put(new JSONObject().put("success", true));
                }
                answer.put(collection, results);
            }
            return new Response(200, answer.toString());
        } catch (JSONException e) {
            return new Response(400, e.getMessage());
        }
    }

    private static synchronized void record(String collection, JSONObject event) {
        List<JSONObject> events = sSent.get(collection);
        if (events == null) {
            events = new ArrayList<>();
            sSent.put(collection, events);
        }
        events.add(event);
    }

    /** The events sent to this collection so far, oldest first. */
    public static synchronized List<JSONObject> sent(String collection) {
        List<JSONObject> events = sSent.get(collection);
        return events == null ? new ArrayList<JSONObject>() : new ArrayList<>(events);
    }

    /** The events of this collection that the app's client has queued and not yet sent. */
    public static List<JSONObject> queued(String collection) throws IOException, JSONException {
        List<JSONObject> result = new ArrayList<>();
        if (KeenClient.isInitialized()) {
            KeenClient client = KeenClient.client();
            KeenEventStore store = client.getEventStore();
            List<Object> handles = store.getHandles(client.getDefaultProject().getProjectId())
                    .get(collection);
            if (handles != null) {
                for (Object handle : handles) {
                    result.add(new JSONObject(store.get(handle)));
                }
            }
        }
        return result;
    }

    /** Forgets the events sent so far and drops those the app's client has queued. */
    public static void clear() throws IOException {
        synchronized (LocalKeenServer.class) {
            sSent.clear();
        }
        if (KeenClient.isInitialized()) {
            KeenClient client = KeenClient.client();
            KeenEventStore store = client.getEventStore();
            for (List<Object> handles : store.getHandles(client.getDefaultProject().getProjectId())
                    .values()) {
                for (Object handle : handles) {
                    store.remove(handle);
                }
            }
        }
    }
}
