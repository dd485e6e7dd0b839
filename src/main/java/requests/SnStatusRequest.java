/*
 * No members of its own; ApiGetRequest's execute does the request.
 */
package requests;

/**
 * GETs the settings URL it is given, serial number included.
 */
public class SnStatusRequest extends ApiGetRequest {

    public SnStatusRequest(String url) {
        super(url);
    }
}
