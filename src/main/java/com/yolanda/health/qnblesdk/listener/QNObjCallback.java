package com.yolanda.health.qnblesdk.listener;

/**
 * Result of a band request that answers with a value; code and msg come from CheckStatus, and the
 * value is null on failure.
 */
public interface QNObjCallback<T> {
    void onResult(T data, int code, String msg);
}
