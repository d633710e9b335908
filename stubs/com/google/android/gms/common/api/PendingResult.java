// Stand-in for Google Play services' PendingResult (stubs/): the result is known when it is made,
// and a callback gets it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back at once on the caller's thread, while Play services delivers the result later
        // on the main thread.
        callback.onResult(result);
    }
}
