/*
 * Carries no logic of its own; ApiGetRequest's execute sends the name as URL along with headers.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class DeleteManualEventsRequest extends ApiGetRequest {

    public DeleteManualEventsRequest(String name) {
        super(name);
    }
}
