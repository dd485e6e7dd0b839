/*
 * Single-method interface; the request execute methods take one for success and one for error.
 */
package app.callback;

/**
 * Receives one result, on the thread that produced it.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
