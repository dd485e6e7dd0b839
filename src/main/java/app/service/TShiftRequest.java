/*
 * Inherits everything from ApiGetRequest; the name passed in is the URL it GETs.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class TShiftRequest extends ApiGetRequest {

    public TShiftRequest(String name) {
        super(name);
    }
}
