// Stand-in for Google Play services' Task (stubs/, see README): an already completed result.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> completed(T result) { return new Task<>(result); }

    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    /** The task is already complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
