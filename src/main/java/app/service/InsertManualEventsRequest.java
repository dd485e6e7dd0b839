/*
 * Same shape as its GET siblings: name is the URL, and execute comes from ApiGetRequest.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class InsertManualEventsRequest extends ApiGetRequest {

    public InsertManualEventsRequest(String name) {
        super(name);
    }
}
