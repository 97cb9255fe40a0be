package com.evdelix.channel_base;

import com.evdelix.channel_base.bean.UnionLoginInfo;
import com.evdelix.channel_base.http.BHttpUtil;
import com.evdelix.channel_base.interfaces.UnionCallBack;
import com.evdelix.channel_base.play.ChannelRepertory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls each ChannelRepertory call once against stubs/SdkServer.java and prints what comes back.
 * Start the stand-in first (port 8089, or -Dport=N for both).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    private final Semaphore answered = new Semaphore(0);

    private <T> UnionCallBack<T> print(final String call) {
        return new UnionCallBack<T>() {
            @Override
            public void onSuccess(T t) {
                if (t instanceof UnionLoginInfo) {
                    UnionLoginInfo info = (UnionLoginInfo) t;
                    System.out.println(call + " success: " + info.getAuthorize_code() + " " + info.getUnion_user_account());
                } else {
                    System.out.println(call + " success: " + t);
                }
                answered.release();
            }

            @Override
            public void onFailure(int code, String msg) {
                System.out.println(call + " failure: " + code + " " + msg);
                answered.release();
            }
        };
    }

    private void await() throws InterruptedException {
        if (!answered.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no answer: is stubs/SdkServer.java running?");
        }
    }

    @Test
    public void callEach() throws Exception {
        String host = "http://127.0.0.1:" + System.getProperty("port", "8089");
        BHttpUtil.setHost(host);
        Map<String, Object> pay = new HashMap<>();
        pay.put("game_id", "1001");
        pay.put("product", "60 gems");
        pay.put("money", 600);
        Map<String, Object> device = new HashMap<>();
        device.put("device_id", "dev-42");

        ChannelRepertory.checkPayment(pay, print("checkPayment"));
        await();
        ChannelRepertory.requestOrder(pay, print("requestOrder"));
        await();
        ChannelRepertory.authLogin("player42", "token-abc", print("authLogin"));
        await();
        ChannelRepertory.exchangeAdId("ad-778", print("exchangeAdId"));
        await();
        ChannelRepertory.activate(device, print("activate"));
        await();
        ChannelRepertory.junhaiVipPayRecord(pay, print("junhaiVipPayRecord"));
        await();
        ChannelRepertory.requestPaySign(host + "/sign", pay, print("requestPaySign"));
        await();
        ChannelRepertory.requestUCPaySign(host + "/uc/sign", pay, print("requestUCPaySign"));
        await();
        ChannelRepertory.authLogin("player42", "", print("authLogin with an empty token"));
        await();
    }
}
