package com.facebook;

/**
 * Stands in for com.facebook.GraphResponse of the Facebook SDK 4 (not served here): handed to a
 * GraphRequest's callback beside the answer; the app reads nothing from it.
 */
public final class GraphResponse {

    GraphResponse() {
    }
}
