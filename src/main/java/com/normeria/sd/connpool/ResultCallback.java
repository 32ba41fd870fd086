/*
 * Callback for an outcome: success, failure, cancel, or an event with a type code.
 */
package com.normeria.sd.connpool;

public interface ResultCallback {
    public abstract void onSuccess(String result);

    public abstract void onFailure(String error);

    public abstract void onCancel(String message);

    public abstract void onEvent(Object eventData, int eventType);
}
