/*
 * Only a distinct type: the URL comes in as name, and ApiGetRequest performs the GET.
 */
package app.service;

import requests.ApiGetRequest;

/**
 * GETs its service URL with the sequence's values as query parameters.
 */
public class CheckUserEmailRequest extends ApiGetRequest {

    public CheckUserEmailRequest(String name) {
        super(name);
    }
}
