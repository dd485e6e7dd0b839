/*
 * Inherits ApiGetRequest unchanged; the URL passed in is all it adds.
 */
package requests;

/**
 * GETs the settings URL it is given, serial number included.
 */
public class StatusRequest extends ApiGetRequest {

    public StatusRequest(String url) {
        super(url);
    }
}
