/*
 * A subclass with nothing added; the constructor's name and ApiGetRequest's execute are all it
 * uses.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class UpdateFlagRequest extends ApiGetRequest {

    public UpdateFlagRequest(String name) {
        super(name);
    }
}
