package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.http.HttpHandler;

import java.util.concurrent.Executor;

/**
 * Stands in for io.keen.client.android.AndroidKeenClientBuilder of Keen for Android (not served
 * here). It builds a KeenClient of the served Java client (keen-client-api-java) whose events stay
 * on this machine: they are queued in the client's memory (the Java client's RamEventStore) and
 * sending them hands them to LocalKeenServer, which keeps them in place of Keen's server. Sending
 * runs at once on the caller's thread, since it reaches no network. LocalKeenServer is also where
 * the start harness and the tests read what was queued and what was sent.
 */
public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {

    public AndroidKeenClientBuilder(Context context) {
    }

    @Override
    protected HttpHandler getDefaultHttpHandler() {
        return new LocalKeenServer();
    }

    @Override
    protected Executor getDefaultPublishExecutor() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
    }
}
