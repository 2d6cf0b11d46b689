/*
 * Holds one request's callback so the caller can cancel it; after cancel() the field is null and
 * get() returns null.
 */
package com.zenrevik.tskit.open;

/**
 * TsKit联网请求异步回调Wraper
 *
 */

public final class ListenerWrapper<T> {
    private KwTsApi.OnFetchCallback<T> callback;

    ListenerWrapper(KwTsApi.OnFetchCallback<T> listener){
        this.callback = listener;
    }

    public void cancel(){
        this.callback = null;
    }

    protected KwTsApi.OnFetchCallback<T> get(){
        return this.callback;
    }
}
