/*
 * Callback for a request: onStart and onProgress are no-ops by default, while failure and success
 * must be handled.
 */
package com.dalvorio.sdk.http.callback;

public abstract class RequestCallBack<T> {
    public void onProgress(int percent) {
    }

    public void onStart() {
    }

    public abstract void onFailure(String str);

    public abstract void onSuccess(T t);
}
