/*
 * A named ApiGetRequest type; the constructor's name becomes the URL that execute sends.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class CheckTShiftRequest extends ApiGetRequest {

    public CheckTShiftRequest(String name) {
        super(name);
    }
}
