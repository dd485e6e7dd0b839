/*
 * Adds no behavior: the name it gets is the URL, and ApiGetRequest's execute sends it.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class AccountNotificationsRequest extends ApiGetRequest {

    public AccountNotificationsRequest(String name) {
        super(name);
    }
}
