package app.net;

import app.callback.ResultCallback;

import java.util.HashMap;

/**
 * Base for one call in a sequence. Subclasses supply execute; pageSize and pageIndex hold the
 * delays the sequencer reads, not paging.
 */
public class ServiceRequest {
    protected String name;
    protected HashMap<String,String> headers;
    protected HashMap<String, Object> params;

    public int pageSize = 0;
    public int pageIndex = 0;

    public ServiceRequest(String name){
        this.name = name;
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
    }

    /**
     * Argument order is (size, index): setPaging(100, 3000) sets pageSize 100 and pageIndex 3000.
     */
    protected void setPaging(int size, int index){
        this.pageIndex = index;
        this.pageSize = size;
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
