package com.evdelix.channel_base.http;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts a map to a url asynchronously and hands the reply body, or the network error, to a
 * BCallback on OkHttp's thread.
 */
public class BHttpUtil {

    private static final BHttpUtil INSTANCE = new BHttpUtil();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    private static volatile HttpUrl host;
    private final OkHttpClient client = new OkHttpClient();

    public static BHttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the scheme, host and port of every url posted from now on, for example with
     * http://127.0.0.1:8089; null sends urls as written.
     */
    public static void setHost(String url) {
        host = url == null ? null : HttpUrl.get(url);
    }

    /** Posts the map as a URL-encoded form. */
    public void post(String url, Map<String, Object> map, BCallback callback) {
        post(url, map, false, callback);
    }

    /** Posts the map as a JSON object when json is true, else as a URL-encoded form. */
    public void post(String url, Map<String, Object> map, boolean json, BCallback callback) {
        post(url, map, json, true, callback);
    }

    /** As above; a form's names and values are URL-encoded when encode is true, else sent as given. */
    public void post(String url, Map<String, Object> map, boolean json, boolean encode, final BCallback callback) {
        RequestBody body;
        if (json) {
            body = RequestBody.create(new JSONObject(map).toString(), JSON);
        } else {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String value = String.valueOf(entry.getValue());
                form.append(form.length() == 0 ? "" : "&")
                        .append(encode ? Uri.encode(entry.getKey()) : entry.getKey()).append('=')
                        .append(encode ? Uri.encode(value) : value);
            }
            body = RequestBody.create(form.toString(), FORM);
        }
        HttpUrl target = HttpUrl.get(url);
        HttpUrl replacement = host;
        if (replacement != null) {
            target = target.newBuilder().scheme(replacement.scheme()).host(replacement.host())
                    .port(replacement.port()).build();
        }
        client.newCall(new Request.Builder().url(target).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String result;
                try {
                    result = response.body().string();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onResponse(result);
            }
        });
    }
}
