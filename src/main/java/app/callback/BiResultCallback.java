/*
 * Single-method generic interface, so any two-argument lambda can implement it.
 */
package app.callback;

/**
 * Receives a pair of results at once.
 */
public interface BiResultCallback<A, B> {
    void onResult(A first, B second);
}
