package com.evdelix.channel_base.http;

import java.io.IOException;

/**
 * Reply of a BHttpUtil post, called on OkHttp's thread: the body as text, or the network error.
 */
public interface BCallback {

    void onResponse(String result);

    void onFailure(IOException e);
}
