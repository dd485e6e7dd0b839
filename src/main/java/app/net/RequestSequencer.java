/*
 * Runs one list of ServiceRequest calls in order, retrying a failing call and reporting the last
 * call's result to onSuccess or a connection-error string to onError. Each start method replaces
 * the list and callbacks, then posts index 0 with no delay. Results come back as sticky EventBus
 * events, which this object receives only while registered, between its activity's start and stop.
 * A result posted while the activity is stopped waits and is handled on the next start. Destroying
 * the tracked activity cancels client calls, pending posts and the callbacks.
 */
package app.net;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lansavex.lansavex.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.callback.BiResultCallback;
import app.callback.ResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestSequencer implements  ActivityTracker.ActivityListener {

    private Handler handler;
    private Context context;
    private ApiClient client;
    private Class activityClass;
    private ActivityTracker tracker;
    private ArrayList<ServiceRequest> services;
    private ResultCallback<String> onError;
    private ResultCallback<String> onSuccess;

    /**
     * Matching is by class, so any activity instance of the same class starts, stops or releases
     * this sequencer.
     */
    public RequestSequencer(Application app, Activity activity, ApiClient client){
        this.client = client;
        this.activityClass = activity.getClass();

        tracker = ActivityTracker.getInstance(app);
        tracker.addListener(this);

        context = app.getApplicationContext();
        // A Handler created without a Looper binds to the constructing thread's looper, so the
        // constructor must run on a Looper thread.
        handler = new Handler();
    }

    public void startUpdateFlag(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createUpdateFlagRequests(headers);
        onSuccess = success;
        onError = error;

        // Always begins at index 0 with zero retries and no delay, so the first service's startDelay
        // is never used as a delay.
        runDelayed(0, 0, 0);
    }

    //Create Set requests
    public void startSetTShift(HashMap<String, String> headers, HashMap<String, Object> body, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createSetTShiftRequests(headers, body);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startDeleteManualEvents(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createDeleteManualEventsRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startCheckUserEmail(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createCheckUserEmailRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startInsertManualEvents(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createInsertManualEventsRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startNotifications(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createNotificationsRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startCheckTShift(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createCheckRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    public void startRefresh(HashMap<String, String> headers, ResultCallback<String> success, ResultCallback<String> error){
        services = RequestFactory.createRefreshRequests(headers);
        onSuccess = success;
        onError = error;

        runDelayed(0, 0, 0);
    }

    private void startService(int index, int retryNum){
        ServiceRequest service = services.get(index);
        service.execute(client, (res) -> {
            sendEvent(index, true, retryNum, res);
        }, (res) -> {
            sendEvent(index, false, retryNum, res);
        });
    }

    /**
     * The sticky copy is removed first; otherwise the next register would deliver it again and
     * repeat a step.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        handleSequenceEvent(event);
    }

    private void runDelayed(int delayedIndex, int retryNum, int delay){
        handler.postDelayed(() ->{
            startService(delayedIndex, retryNum);
        }, delay);
    }

    /**
     * Sticky posting keeps a result that arrives while unregistered until the next register.
     * EventBus keeps one sticky event per class, so only the latest one survives.
     */
    private void sendEvent(int index, boolean success, int retryNum, String result){
        ServiceEvent event = new ServiceEvent(index, success, retryNum, result);
        EventBus.getDefault().postSticky(event);
    }

    @Override
    public void onStopped(Class cls) {
        if(cls == activityClass) {
            unregister();
        }
    }

    @Override
    public void onStarted(Class cls) {
        if(cls == activityClass) {
            register();
        }
    }

    @Override
    public void onDestroyed(Class cls) {
        if(cls == activityClass) {
            release();
        }
    }

    private void register(){
        EventBus.getDefault().register(this);
    }

    private void unregister(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unregisters before cancelling, so calls that fail because of the cancel post events that
     * this object no longer receives.
     */
    private void release(){
        unregister();
        client.cancelAll();
        handler.removeCallbacksAndMessages(null);
        tracker.removeListener(this);
        onSuccess = null;
        onError = null;
    }

    private void handleSequenceEvent(ServiceEvent event) {
        advanceSequence(event, (nextIndex, nextRetryCount) -> {
            // The count restarts at 0 after each success, so it only measures the current service.
            // The 20th consecutive failure of one service raises the count from 19 to 20 and ends
            // the run with connection_error.
            if (nextRetryCount >= 20) {
                onError.onResult(context.getString(R.string.connection_error));
                return;
            }

            // An index past the end means the last service succeeded, so that service's response
            // text is the run's result.
            if (nextIndex >= services.size()) {
                onSuccess.onResult(event.result);
                return;
            }

            resolveRetryInterval(nextIndex, event.index, (millis) -> {
                scheduleRetry(nextIndex, nextRetryCount, millis);
            });
        });
    }

    /**
     * Success at index 0 with count 3 gives (1, 0); a failure there gives (0, 4).
     */
    private void advanceSequence(ServiceEvent response, BiResultCallback<Integer, Integer> callback){
        int nextIndex = response.index;
        int nextRetryCount = response.retryCount;

        if(response.success){
            Log.v("SEQUENCE-EV", "Succeded service with index: "+nextIndex+" - Retry number: "+nextRetryCount);
            nextIndex += 1;
            nextRetryCount = 0;
        }
        else {
            Log.v("SEQUENCE-EV", "Failed service with index: "+nextIndex+" - Retry number: "+nextRetryCount+" - result: "+response.result);
            nextRetryCount += 1;
        }

        callback.onResult(nextIndex, nextRetryCount);
    }

    /**
     * The delay is read from the service about to run. Same index means a retry, which uses
     * retryDelay (3000 ms in RequestFactory). A new index means advancing, which uses startDelay (0
     * or 100 ms).
     */
    private void resolveRetryInterval(int serviceIndex, int previousIndex, ResultCallback<Integer> callback){
        ServiceRequest currentService = services.get(serviceIndex);
        int retryInterval = currentService.startDelay;

        if(serviceIndex == previousIndex)
            retryInterval = currentService.retryDelay;

        callback.onResult(retryInterval);
    }

    private void scheduleRetry(Integer retryIndex, Integer retryCount, Integer retryInterval) {
        runDelayed(retryIndex, retryCount, retryInterval);
    }
}
