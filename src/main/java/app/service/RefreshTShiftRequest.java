/*
 * A type with no extra members; ApiGetRequest's execute performs the GET on name.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class RefreshTShiftRequest extends ApiGetRequest {

    public RefreshTShiftRequest(String name) {
        super(name);
    }
}
