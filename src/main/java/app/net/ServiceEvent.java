/*
 * Carries one call's outcome to the sequencer: list index, success flag, retry number and response
 * text.
 */
package app.net;

public class ServiceEvent {
    boolean success;
    int retryCount;
    int index;
    String result;

    ServiceEvent(int index, boolean success, int retryCount, String result){
        this.success = success;
        this.retryCount = retryCount;
        this.index = index;
        this.result = result;
    }
}
