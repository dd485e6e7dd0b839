/*
 * Forwards activity lifecycle callbacks to registered listeners, passing only the activity's
 * class. getInstance creates one shared tracker on its first call and registers it with that
 * Application. Later calls return the same tracker without registering again, even when given a
 * different Application. Only started, stopped and destroyed are forwarded; the other callbacks do
 * nothing.
 */
package app.net;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = ActivityTracker.class.getName();

    private boolean started = false;
    private boolean firstStart = true;

    private Handler handler = new Handler();
    /**
     * Copy-on-write lets a listener add or remove listeners, even itself, while a dispatch loop is
     * running; the loop keeps iterating the snapshot it began with.
     */
    private List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    private static ActivityTracker instance;

    public static ActivityTracker getInstance(Application app) {
        if (instance == null) {
            instance = new ActivityTracker();
            app.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each listener has its own try, so an exception from one is logged and the remaining
        // listeners still receive the event.
        for (ActivityListener listener : listeners) {
            try {
                listener.onStarted(activity.getClass());
            } catch (Exception e) {
                Log.e(TAG, "Listener threw exception!", e);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : listeners) {
            try {
                listener.onStopped(activity.getClass());
            } catch (Exception e) {
                Log.e(TAG, "Listener threw exception!", e);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityListener listener : listeners) {
            try {
                listener.onDestroyed(activity.getClass());
            } catch (Exception e) {
                Log.e(TAG, "Listener threw exception!", e);
            }
        }
    }

    /**
     * Listeners receive the Class rather than the instance, so they match by type, and they run on
     * the thread that delivers lifecycle callbacks.
     */
    public interface ActivityListener {
        void onStopped(Class aClass);

        void onStarted(Class aClass);

        void onDestroyed(Class cls);
    }
}
