package app.net;

import app.callback.ResultCallback;

import java.util.HashMap;

/**
 * Base for one call in a sequence. Subclasses supply execute; startDelay and retryDelay are the
 * delays the sequencer reads.
 */
public class ServiceRequest {
    protected String name;
    protected HashMap<String,String> headers;
    protected HashMap<String, Object> params;

    public int startDelay = 0;
    public int retryDelay = 0;

    public ServiceRequest(String name){
        this.name = name;
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
    }

    /**
     * Milliseconds: startDelay before the service when the sequence advances to it, retryDelay
     * before each retry.
     */
    protected void setDelays(int startDelay, int retryDelay){
        this.retryDelay = retryDelay;
        this.startDelay = startDelay;
    }

    /**
     * A null argument keeps the current map, which starts empty; a non-null one replaces the
     * reference.
     */
    public void setParams(HashMap<String, String> headers, HashMap<String,Object> body){
        if(headers != null) {
            this.headers = headers;
        }
        if(body != null) {
            this.params = body;
        }
    }

    /**
     * Every subclass must override this; the base version always throws.
     */
    public void execute(ApiClient client, ResultCallback<String> success, ResultCallback<String> error){
        throw new UnsupportedOperationException();
    }
}
