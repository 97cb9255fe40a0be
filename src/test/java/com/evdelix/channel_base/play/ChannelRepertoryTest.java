package com.evdelix.channel_base.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.channel_base.bean.UnionLoginInfo;
import com.evdelix.channel_base.http.BHttpUtil;
import com.evdelix.channel_base.interfaces.UnionCallBack;
import com.evdelix.channel_base.utils.LogUtil;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelRepertoryTest {

    interface Job {
        void run(UnionCallBack callBack);
    }

    private static final String SUCCESS = "{\"ret\":1,\"msg\":\"success\"}";
    /** Success for all four retrying calls: activate and the record take msg, the pay signs content. */
    private static final String SUCCESS_WITH_CONTENT = "{\"ret\":1,\"msg\":\"success\",\"content\":\"s\"}";

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final UnionCallBack<Object> callBack = new UnionCallBack<Object>() {
        @Override
        public void onSuccess(Object o) {
            results.add(o == null ? "null" : o);
        }

        @Override
        public void onFailure(int code, String msg) {
            results.add(code + ":" + msg);
        }
    };
    private MockWebServer server = new MockWebServer();

    private final Job checkPayment = cb -> ChannelRepertory.checkPayment(fields("k", "v"), cb);
    private final Job requestOrder = cb -> ChannelRepertory.requestOrder(fields("k", "v"), cb);
    private final Job authLogin = cb -> ChannelRepertory.authLogin("u1", "t1", cb);
    private final Job exchangeAdId = cb -> ChannelRepertory.exchangeAdId("ad7", cb);
    private final Job activate = cb -> ChannelRepertory.activate(fields("k", "v"), cb);
    private final Job junhaiVipPayRecord = cb -> ChannelRepertory.junhaiVipPayRecord(fields("k", "v"), cb);
    private final Job requestPaySign = cb -> ChannelRepertory.requestPaySign("https://sign.example/s", fields("k", "a%2B b"), cb);
    private final Job requestUCPaySign = cb -> ChannelRepertory.requestUCPaySign("https://sign.example/s", fields("k", "a%2B b"), cb);

    @Before
    public void setUp() throws Exception {
        server.start();
        BHttpUtil.setHost(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        BHttpUtil.setHost(null);
    }

    private static Map<String, Object> fields(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private Object next() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no callback", result != null);
        return result;
    }

    private Object reply(Job job, String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        job.run(callBack);
        return next();
    }

    @Test
    public void checkPaymentPostsJsonAndYieldsUrl() throws Exception {
        assertEquals("https://pay/1", reply(checkPayment, "{\"ret\":1,\"content\":{\"url\":\"https://pay/1\"}}"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/PayNew/strategyOfApplication", request.getPath());
        assertEquals("v", new JSONObject(request.getBody().readUtf8()).getString("k"));
        assertEquals("null", reply(checkPayment, "{\"ret\":1,\"content\":{\"url\":\"\"}}"));
    }

    @Test
    public void requestOrderYieldsContent() throws Exception {
        Object content = reply(requestOrder, "{\"ret\":1,\"content\":{\"order_sn\":\"A1\"}}");
        assertEquals("A1", ((JSONObject) content).getString("order_sn"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/PayNew/order", request.getPath());
        assertEquals("{\"k\":\"v\"}", request.getBody().readUtf8());
    }

    @Test
    public void authLoginYieldsLoginInfo() throws Exception {
        UnionLoginInfo info = (UnionLoginInfo) reply(authLogin,
                "{\"ret\":1,\"content\":{\"authorize_code\":\"c1\",\"union_user_account\":\"a1\"}}");
        assertEquals("c1", info.getAuthorize_code());
        assertEquals("a1", info.getUnion_user_account());
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("open_id=u1") && body.contains("open_key=t1") && body.contains("flag=11"));
    }

    @Test
    public void exchangeAdIdYieldsChannel() throws Exception {
        assertEquals("c9", reply(exchangeAdId, "{\"ret\":1,\"content\":{\"channel\":\"c9\"}}"));
        assertEquals("ad_id=ad7", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void activateAndPayRecordYieldSuccess() throws Exception {
        assertEquals("success", reply(activate, SUCCESS));
        assertEquals("/v1/activeAccept", server.takeRequest().getPath());
        assertEquals("success", reply(junhaiVipPayRecord, SUCCESS));
        assertEquals("/v1/VipPay/recordJunhaiParams", server.takeRequest().getPath());
    }

    @Test
    public void paySignsYieldContentAndEncodeOnlyForRequestPaySign() throws Exception {
        String signed = "{\"ret\":1,\"msg\":\"success\",\"content\":{\"sign\":\"s1\"}}";
        assertEquals("{\"sign\":\"s1\"}", reply(requestPaySign, signed));
        assertEquals("k=a%252B%20b", server.takeRequest().getBody().readUtf8());
        assertEquals("{\"sign\":\"s1\"}", reply(requestUCPaySign, signed));
        RecordedRequest request = server.takeRequest();
        assertEquals("/s", request.getPath());
        assertEquals("k=a%2B b", request.getBody().readUtf8());
    }

    @Test
    public void failingRepliesCarryEachCallsCodeAndMessage() throws Exception {
        assertEquals("20:no", reply(checkPayment, "{\"ret\":0,\"msg\":\"no\",\"content\":\"\"}"));
        assertEquals("20:数据异常", reply(checkPayment, "{\"msg\":\"no\"}"));
        assertEquals("7:no", reply(requestOrder, "{\"ret\":7,\"msg\":\"no\"}"));
        assertEquals("0:数据异常", reply(requestOrder, "{}"));
        assertEquals("10:no", reply(authLogin, "{\"ret\":2,\"msg\":\"no\"}"));
        assertEquals("-1:", reply(exchangeAdId, "{\"ret\":0}"));
        assertEquals("-1:no", reply(activate, "{\"ret\":0,\"msg\":\"no\"}"));
        assertEquals("-1:数据异常", reply(junhaiVipPayRecord, "{\"ret\":1,\"msg\":\"ok\"}"));
        assertEquals("-1:no", reply(requestPaySign, "{\"ret\":0,\"msg\":\"no\"}"));
        assertEquals("-1:数据异常", reply(requestUCPaySign, "{\"ret\":1,\"msg\":\"ok\"}"));
    }

    @Test
    public void missingContentIsDataError() throws Exception {
        assertEquals("20:数据异常", reply(checkPayment, "{\"ret\":0,\"msg\":\"no\"}"));
        assertEquals("10:数据异常", reply(requestOrder, "{\"ret\":1}"));
        assertEquals("10:no", reply(authLogin, "{\"ret\":1,\"msg\":\"no\"}"));
        assertEquals("-1:数据异常", reply(exchangeAdId, "{\"ret\":1,\"msg\":\"no\"}"));
    }

    @Test
    public void emptyOrNonJsonBodyIsDataError() throws Exception {
        assertEquals("20:数据异常", reply(checkPayment, ""));
        assertEquals("10:数据异常", reply(requestOrder, ""));
        assertEquals("10:数据异常", reply(requestOrder, "<html>"));
        assertEquals("10:数据异常", reply(authLogin, ""));
        assertEquals("10:数据异常", reply(authLogin, "<html>"));
        assertEquals("-1:数据异常", reply(exchangeAdId, ""));
        assertEquals("-1:数据异常", reply(exchangeAdId, "<html>"));
    }

    @Test
    public void networkFailureIsReportedWithEachCallsCode() throws Exception {
        server.shutdown();
        String[] expected = {"20:网络异常", "10:网络异常", "10:网络异常", "-1:网络异常"};
        Job[] jobs = {checkPayment, requestOrder, authLogin, exchangeAdId};
        for (int i = 0; i < jobs.length; i++) {
            jobs[i].run(callBack);
            assertEquals(expected[i], next());
        }
    }

    @Test
    public void networkFailureIsPostedAgainAfterPauseWithoutWord() throws Exception {
        for (Job job : retrying()) {
            server.shutdown();
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            BHttpUtil.setHost("http://127.0.0.1:" + port);
            int failures = warnings();
            job.run(callBack);
            long start = System.nanoTime();
            while (warnings() == failures) {
                assertTrue("no network failure", System.nanoTime() - start < 10_000_000_000L);
                Thread.sleep(10);
            }
            server = new MockWebServer();
            server.enqueue(new MockResponse().setBody(SUCCESS_WITH_CONTENT));
            server.start(port);
            long failed = System.nanoTime();
            Object result = next();
            assertTrue("no pause", System.nanoTime() - failed > 900_000_000L);
            assertTrue(result.equals("success") || result.equals("s"));
            assertEquals(1, server.getRequestCount());
            assertNull(results.poll(100, TimeUnit.MILLISECONDS));
        }
    }

    private Job[] retrying() {
        return new Job[] {activate, junhaiVipPayRecord, requestPaySign, requestUCPaySign};
    }

    private static int warnings() {
        return (int) ShadowLog.getLogsForTag(LogUtil.TAG).stream().filter(l -> l.type == android.util.Log.WARN).count();
    }

    @Test
    public void nonJsonReplyIsReportedOnceAndNotPostedAgain() throws Exception {
        for (Job job : retrying()) {
            server.enqueue(new MockResponse().setBody("<html>"));
            server.enqueue(new MockResponse().setBody("<html>"));
            int requests = server.getRequestCount();
            job.run(callBack);
            assertEquals("-1:数据异常", next());
            assertNull(results.poll(500, TimeUnit.MILLISECONDS));
            assertEquals(requests + 1, server.getRequestCount());
        }
    }
}
