package com.evdelix.channel_base.interfaces;

/**
 * Result of a channel call: the parsed value, or an error code and message.
 */
public interface UnionCallBack<T> {

    void onSuccess(T t);

    void onFailure(int code, String msg);
}
