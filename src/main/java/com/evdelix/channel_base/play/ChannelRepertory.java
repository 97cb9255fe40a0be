/*
 * Static helpers that post a parameter map to the SDK backend through the shared BHttpUtil
 * instance, parse the JSON reply and report the outcome to the given UnionCallBack. Every reply is
 * read as an envelope where "ret" equal to 1 marks success, "msg" carries the server message and
 * "content" carries the payload. Each method uses one fixed failure code for its own errors: 20 in
 * payment strategy, 10 in ordering and login, -1 elsewhere. Transport errors are reported once by
 * the first four methods; the report and signing methods instead wait one second and post again.
 * The class keeps no state, so calls are independent and may be made in any order.
 */
package com.evdelix.channel_base.play;

import android.text.TextUtils;

import com.evdelix.channel_base.bean.UnionLoginInfo;
import com.evdelix.channel_base.http.BCallback;
import com.evdelix.channel_base.http.BHttpUtil;
import com.evdelix.channel_base.interfaces.UnionCallBack;
import com.evdelix.channel_base.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelRepertory {

    /**
     * Asks the server for the payment strategy and hands back the strategy URL, or null when the
     * server returns an empty URL.
     */
    public static void checkPayment(Map<String, Object> map, UnionCallBack<String> callBack){
        BHttpUtil.getInstance().post("https://payments.sdk-host.example/v1/PayNew/strategyOfApplication", map, true, new BCallback() {
            @Override
            public void onResponse(String result) {
                LogUtil.d("checkPayment response = " +result);
                try {
                    JSONObject json = new JSONObject(result);
                    String msg = json.optString("msg");
                    // getInt rather than optInt, so a reply without "ret" throws and is reported
                    // as a data error instead of a failed request.
                    int ret = json.getInt("ret");
                    if (ret == 1){
                        JSONObject object = json.getJSONObject("content");
                        String url = object.getString("url");
                        // An empty URL is turned into null, so callers only need a null check; a
                        // missing "url" key throws instead and ends in the catch below.
                        if (url.isEmpty()){
                            callBack.onSuccess(null);
                        }else {
                            callBack.onSuccess(url);
                        }
                    }else {
                        // getString throws when "content" is absent, so such a reply reaches the
                        // catch and reports the data-error text rather than msg.
                        LogUtil.d("content>>>" +json.getString("content"));
                        // Falls back to the network-error text when the server sends no message;
                        // msg comes from optString, so it is empty, not null, when the key is
                        // missing.
                        callBack.onFailure(20, TextUtils.isEmpty(msg) ? "网络异常" : msg );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(20, "数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                callBack.onFailure(20, "网络异常");
            }
        });
    }

    /**
     * 请求下单
     */
    public static void requestOrder(Map<String, Object> map, final UnionCallBack unionCallBack) {
        // Posts the order parameters and passes the whole "content" object to onSuccess.
        BHttpUtil.getInstance().post("https://payments.sdk-host.example/v1/PayNew/order", map, true, new BCallback() {
            @Override
            public void onResponse(String result) {
                LogUtil.d("request_order:" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 for a missing or non-numeric "ret", so such a reply
                        // takes the failure branch with code 0.
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret == 1) {
                            JSONObject contentJson = jsonObject.getJSONObject("content");
                            unionCallBack.onSuccess(contentJson);
                        } else {
                            // Unlike the other methods, the server's own ret value is passed as
                            // the failure code; for example ret -3 with no msg reports (-3, data
                            // error).
                            unionCallBack.onFailure(ret, TextUtils.isEmpty(msg)?"数据异常":msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure(10,"数据异常");
                    }
                }else {
                    // An empty or null body is treated like unparsable data, code 10.
                    unionCallBack.onFailure(10,"数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("request_order:onFailure");
                unionCallBack.onFailure(10, "网络异常");
            }
        });
    }

    /**
     * 渠道登录
     * @param uid     渠道用户 id，作为 open_id 上报
     * @param token   渠道登录 token，作为 open_key 上报
     */
    public static void authLogin(String uid, String token, final UnionCallBack unionCallBack) {
        // open_id, open_key and a fixed flag of 11 form the whole request; nothing else from the
        // caller is sent.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("open_id", uid);
        map.put("open_key", token);
        map.put("flag", 11);
        BHttpUtil.getInstance().post("https://authorize.sdk-host.example/v1/OauthNew/otherOpenAuthorize", map, new BCallback() {
            @Override
            public void onResponse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        LogUtil.d("authLogin result:" + result);
                        JSONObject jsonObject = new JSONObject(result);
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret == 1) {
                            // optJSONObject returns null instead of throwing when "content" is
                            // missing or not an object, which is what the null check below relies
                            // on.
                            JSONObject json = jsonObject.optJSONObject("content");
                            if (json != null) {
                                UnionLoginInfo unionLoginInfo = new UnionLoginInfo();
                                // optString yields an empty string for absent keys, so the login
                                // info may hold empty fields rather than nulls.
                                unionLoginInfo.setAuthorize_code(json.optString("authorize_code"));
                                unionLoginInfo.setUnion_user_account(json.optString("union_user_account"));
                                // Every callback use in this method is null-guarded, so authLogin
                                // can be called with a null callback to fire the request only.
                                if (unionCallBack != null) {
                                    unionCallBack.onSuccess(unionLoginInfo);
                                }
                            } else {
                                if (unionCallBack != null) {
                                    LogUtil.d("login验签失败1：");
                                    // A success ret without a content object is still reported as
                                    // failure code 10.
                                    unionCallBack.onFailure(10, TextUtils.isEmpty(msg)?"数据异常":msg);
                                }
                            }
                        } else {
                            if (unionCallBack != null) {
                                LogUtil.d("login验签失败2：" + "ret = " + ret);
                                unionCallBack.onFailure(10, TextUtils.isEmpty(msg)?"数据异常":msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (unionCallBack != null) {
                            unionCallBack.onFailure(10, "数据异常");
                        }
                    }
                }  else {
                    if (unionCallBack != null) {
                        unionCallBack.onFailure(10, "数据异常");
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (unionCallBack != null) {
                    unionCallBack.onFailure(10, "网络异常");
                }
            }
        });
    }

    /**
     * Exchanges an advertising id for a channel name taken from "content.channel".
     */
    public static void exchangeAdId(String adId ,final UnionCallBack<String> callBack){
        Map<String, Object> map = new HashMap<>();
        map.put("ad_id", adId);
        BHttpUtil.getInstance().post("https://authorize.sdk-host.example/v1/OauthNew/getAdvertChannel", map, new BCallback() {
            @Override
            public void onResponse(String result) {
                if(!TextUtils.isEmpty(result)) {
                    LogUtil.d("exchangeAdId:"+result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret == 1) {
                            JSONObject json = jsonObject.optJSONObject("content");
                            if (json != null) {
                                // A missing channel key gives an empty string, which is still
                                // delivered as success.
                                String channel = json.optString("channel");
                                callBack.onSuccess(channel);
                            } else {
                                callBack.onFailure(-1, "数据异常");
                            }
                        } else {
                            // The server message is passed on without a fallback, so a failed
                            // reply with no "msg" reports an empty string.
                            callBack.onFailure(-1, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onFailure(-1, "数据异常");
                    }
                }else {
                    callBack.onFailure(-1, "数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                callBack.onFailure(-1, "网络异常");
            }
        });
    }

    /**
     * Sends an activation report; success needs both ret 1 and msg exactly "success".
     */
    public static void  activate(final Map<String, Object> map, final UnionCallBack unionCallBack) {
        BHttpUtil.getInstance().post("https://authorize.sdk-host.example/v1/activeAccept", map, new BCallback() {
            @Override
            public void onResponse(String result) {
                LogUtil.d("激活上报返回 " + result);
                try {
                    // The body is parsed without an emptiness check, unlike requestOrder and
                    // authLogin.
                    JSONObject jsonObject = new JSONObject(result);
                    final int ret = jsonObject.optInt("ret");
                    final String msg = jsonObject.optString("msg");
                    if (ret == 1) {
                        // msg comes from optString and so is never null, so equals cannot throw
                        // here; ret 1 with any other message counts as a data error.
                        if (msg.equals("success")) {
                            unionCallBack.onSuccess(msg);
                        } else {
                            unionCallBack.onFailure(-1, "数据异常");
                        }
                    } else {
                        unionCallBack.onFailure(-1, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unionCallBack.onFailure(-1, "数据异常");
                }

            }
            @Override
            public void onFailure(IOException e) {
                // On a transport error the same map and callback are reused for a new post after
                // one second, and this repeats for as long as transport errors continue.
                LogUtil.w(e.toString());
                LogUtil.d("activate 网络错误～");
                try {
                    // The sleep blocks whichever thread delivers this failure callback for the
                    // full second before the new request is queued.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The recursive call starts a fresh request; the callback is only invoked once
                // some attempt gets a response.
                activate(map,unionCallBack);
            }
        });
    }

    /**
     * Same reply handling and retry-on-transport-error behaviour as activate, against the VIP pay
     * record endpoint.
     */
    public static void junhaiVipPayRecord(final Map<String, Object> map, final UnionCallBack unionCallBack) {
        BHttpUtil.getInstance().post("https://authorize.sdk-host.example/v1/VipPay/recordJunhaiParams", map, new BCallback() {
            @Override
            public void onResponse(String result) {
                LogUtil.d("大额支付上报返回 " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    final int ret = jsonObject.optInt("ret");
                    final String msg = jsonObject.optString("msg");
                    if (ret == 1) {
                        // Only the literal message "success" with ret 1 reaches onSuccess; the
                        // message itself is passed as the result.
                        if (msg.equals("success")) {
                            unionCallBack.onSuccess(msg);
                        } else {
                            unionCallBack.onFailure(-1, "数据异常");
                        }
                    } else {
                        unionCallBack.onFailure(-1, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unionCallBack.onFailure(-1, "数据异常");
                }

            }
            @Override
            public void onFailure(IOException e) {
                LogUtil.w(e.toString());
                LogUtil.d("vipPayRecord 网络错误～");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Retries with the identical map, so the server may receive the same record again
                // if an earlier attempt reached it before the transport error.
                junhaiVipPayRecord(map,unionCallBack);
            }
        });
    }



    /**
     * 渠道获取支付签名
     */
    public static void requestPaySign(final String url,final Map<String,Object> map, final UnionCallBack unionCallBack) {
        // The endpoint is supplied by the caller rather than fixed, and false is passed as the
        // third argument where the order and payment calls pass true.
        BHttpUtil.getInstance().post(url, map, false, new BCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    final int ret = jsonObject.optInt("ret");
                    final String msg = jsonObject.optString("msg");
                    if (ret == 1) {
                        if (msg.equals("success")) {
                            // The content is delivered as a string via optString, so an object
                            // payload arrives as its JSON text and a missing one as an empty
                            // string.
                            String contentStr = jsonObject.optString("content");
                            unionCallBack.onSuccess(contentStr);
                        } else {
                            unionCallBack.onFailure(-1, "数据异常");
                        }
                    } else {
                        unionCallBack.onFailure(-1, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unionCallBack.onFailure(-1, "数据异常");
                }

            }

            @Override
            public void onFailure(IOException e) {
                // Transport errors are retried after one second with the same url, map and
                // callback, as in activate.
                LogUtil.w(e.toString());
                LogUtil.d("requestPaySign 网络错误～");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                requestPaySign(url,map,unionCallBack);
            }
        });
    }


    /**
     * 大UC获取支付签名
     */
    public static void requestUCPaySign(final String url, final Map<String,Object> map, final UnionCallBack unionCallBack) {
        // Same parsing and retry rules as requestPaySign, but posts through the overload that
        // takes two boolean flags, both false here.
        BHttpUtil.getInstance().post(url, map, false, false, new BCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    final int ret = jsonObject.optInt("ret");
                    final String msg = jsonObject.optString("msg");
                    if (ret == 1) {
                        if (msg.equals("success")) {
                            // Success requires ret 1 and msg "success"; the raw content text is
                            // what the caller receives.
                            String contentStr = jsonObject.optString("content");
                            unionCallBack.onSuccess(contentStr);
                        } else {
                            unionCallBack.onFailure(-1, "数据异常");
                        }
                    } else {
                        unionCallBack.onFailure(-1, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unionCallBack.onFailure(-1, "数据异常");
                }

            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.w(e.toString());
                // The log text names requestPaySign even though this is the UC variant, so log
                // lines alone do not tell the two retries apart.
                LogUtil.d("requestPaySign 网络错误～");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Each retry passes the original url, map and callback unchanged.
                requestUCPaySign(url,map,unionCallBack);
            }
        });
    }
}
