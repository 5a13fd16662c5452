/*
 * Tests the account and payment managers against a local StubServer. The tests cover visitor
 * login, binding a phone or WXLoginV2 login to the visitor, SKU caching, Google order sync with
 * consume and refund, and the pay flows that log in first. Every test starts logged out. Answer
 * waits for each listener by idling the main looper, so that replies posted to the main looper are
 * delivered.
 */
package com.priratra.globallibs.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.R;
import com.priratra.globallibs.entity.GoogleOrderInfoEntity;
import com.priratra.globallibs.entity.LocalCredential;
import com.priratra.globallibs.event.AppEvent;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.globallibs.service.AppClient;
import com.priratra.sdk.CNSDKStub;
import com.priratra.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountPayTest {
    static StubServer server;
    final AccountMgr acc = AccountMgr.getInstance();
    final PayMgr pay = PayMgr.getInstance();

    /** Records one answer; await idles the main looper until it comes. */
    static class Answer<T> implements IGetDataListener<T> {
        T data;
        Object failure;
        boolean done;

        public void onSuccess(T d) { data = d; done = true; }

        public void onFailure(Object r) { failure = r; done = true; }

        Answer<T> await() throws InterruptedException {
            // Each round idles the looper and then sleeps 5 ms, for up to 2000 rounds; that is
            // about 10 s of waiting before the assertion fails.
            for (int i = 0; i < 2000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(done);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception { server = new StubServer(StubServer.DEFAULT_PORT).start(); }

    @AfterClass
    public static void stopServer() { server.stop(); }

    @Before
    public void loggedOut() {
        MainService.getInstance().logout();
        MainMgr.getInstance().userinfo = null;
        pay.skuList = null;
        CNSDKStub.paid = false;
    }

    String smsCode(String phone) throws Exception {
        // The server's answer to the SMS request is the code itself, which the tests then feed
        // back into a login.
        Answer<String> code = new Answer<>();
        MainMgr.getInstance().getSmsCode(phone, code);
        return code.await().data;
    }

    Answer<Boolean> phoneLogin(String phone) throws Exception {
        Answer<Boolean> a = new Answer<>();
        acc.PhoneLoginV2(null, phone, smsCode(phone), a);
        return a.await();
    }

    boolean checkLogin() throws Exception {
        Answer<Boolean> a = new Answer<>();
        MainMgr.getInstance().checkLogin(a::onSuccess);
        return a.await().data;
    }

    int uid() { return MainMgr.getInstance().getUserinfo().uid; }

    @Test
    public void phoneLoginBindsVisitorThenRefusesOtherAccounts() throws Exception {
        String base = AppInfo.appName + "." + AppInfo.appVersion + "." + AppInfo.appChannel + ".";
        // Before login the uid part is empty, which gives base plus a second dot. A visitor then
        // gets base, uid and ".visitor", such as base + "5.visitor"; a registered user gets just
        // base + "5".
        assertEquals(base + ".", acc.getBottomVersion());
        assertTrue(checkLogin());
        int uid = uid();
        assertEquals(base + uid + ".visitor", acc.getBottomVersion());
        assertFalse(acc.isRegistered());
        // Logging in by phone from a visitor keeps the same uid, so the visitor account is bound
        // to the phone, not replaced.
        assertEquals(true, phoneLogin("13800000001").data);
        assertEquals(base + uid, acc.getBottomVersion());
        assertTrue(acc.isRegistered());
        Answer<Boolean> other = new Answer<>();
        acc.PhoneLoginV2(null, "13800000002", "1", other);
        // The refusal arrives during the call, so no await is needed; the reason is the string
        // resource id.
        assertEquals(R.string.user_already_registered, other.failure);
    }

    @Test
    public void phoneLoginNeedsTheSentCodeAndMakesANewUser() throws Exception {
        Answer<Boolean> bad = new Answer<>();
        acc.PhoneLoginV2(null, "13800000003", "123456", bad);
        // A code that was never requested is refused with the server's message, and no one is
        // logged in.
        assertEquals("wrong code", bad.await().failure);
        assertFalse(MainMgr.getInstance().isLogin());
        phoneLogin("13800000003");
        assertTrue(acc.isRegistered());
    }

    @Test
    public void wxLoginBindsVisitorAndLogsTheSameAccountBackIn() throws Exception {
        checkLogin();
        int uid = uid();
        Answer<Boolean> a = new Answer<>();
        acc.WXLoginV2(null, a);
        assertEquals(true, a.await().data);
        // The visitor's uid survives binding, and after logout the same login brings that account
        // back.
        assertEquals(uid, uid());
        assertTrue(acc.isRegistered());
        loggedOut();
        Answer<Boolean> b = new Answer<>();
        acc.WXLoginV2(null, b);
        assertEquals(true, b.await().data);
        assertEquals(uid, uid());
    }

    @Test
    public void viewUrlIsOnTheServerWithTheFileUrlEncodedOnce() throws Exception {
        String file = "http://127.0.0.1:18089/oss/a b&c.docx";
        String url = OfficeEditorMgr.getInstance().getViewURL(file);
        assertTrue(url, url.startsWith(AppInfo.getSetting("API_URL") + "/office/GoViewer?"));
        // getQueryParameter decodes once, so equality with the raw URL shows the URL was encoded
        // exactly once.
        assertEquals(file, Uri.parse(url).getQueryParameter("fileurl"));
        assertEquals("view", Uri.parse(url).getQueryParameter("action"));
        // The viewer page embeds the file URL with its ampersand HTML-escaped.
        assertTrue(HelperFunc.getURLText(url).contains("href=\"http://127.0.0.1:18089/oss/a b&amp;c.docx\""));
    }

    @Test
    public void initSkuCachesTheRequestedSkus() throws Exception {
        Answer<Boolean> a = new Answer<>();
        pay.initSku(new int[]{1, 3}, a);
        assertEquals(true, a.await().data);
        assertEquals(3, pay.getSkuList(2).get(0).id);
        assertEquals(1, pay.getSkuList(1).size());
        // Only SKUs 1 and 3 were requested, so SKU 2 has no info.
        assertNull(pay.getSkuInfo(2));
        Answer<Boolean> cached = new Answer<>();
        pay.initSku(new int[]{2}, cached);
        // Because the list is already cached, the listener is answered during the call, and SKU 2
        // is still not fetched.
        assertTrue(cached.done);
        assertNull(pay.getSkuInfo(2));
    }

    int balance() throws Exception {
        Answer<JSONObject> stat = new Answer<>();
        pay.GetConsumeStat(stat);
        // The balance comes from the server's consume statistics.
        return stat.await().data.getJSONObject("data").getInt("balance");
    }

    JSONObject order(int i) throws Exception {
        Answer<JSONObject> orders = new Answer<>();
        pay.getCListOrder(orders);
        return orders.await().data.getJSONArray("data").getJSONObject(i);
    }

    Answer<JSONObject> consume(String num, String refundSku) throws Exception {
        Answer<JSONObject> a = new Answer<>();
        if (refundSku == null) pay.consumeSku(num, a);
        else pay.consumeRefund(num, refundSku, a);
        return a.await();
    }

    @Test
    public void googleOrdersFundTheBalanceThatConsumeAndRefundMove() throws Exception {
        checkLogin();
        GoogleOrderInfoEntity order = new GoogleOrderInfoEntity("GPA.1", "voicer_10", "tok");
        // Syncing the same order twice succeeds both times but funds the balance only once, which
        // is why the order list has one entry.
        for (int i = 0; i < 2; i++) {
            Answer<Boolean> sync = new Answer<>();
            pay.syncGoogleOrder(order, sync);
            assertEquals(true, sync.await().data);
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AppEvent.ACTION, sent.get(0).getAction());
        // The sync announces itself to the app through an AppEvent broadcast.
        assertEquals(20001, sent.get(0).getIntExtra("id", 0));
        // The order funded 10. Consuming 4 leaves 6, and asking for 7 more fails. Refunding 5
        // fails because only 4 was consumed, while refunding 4 restores 10 with nothing consumed.
        assertEquals(6, consume("4", null).data.getJSONObject("data").getInt("balance"));
        assertEquals("balance not enough", consume("7", null).failure);
        assertEquals("refund exceeds consumed", consume("5", "1").failure);
        assertEquals(10, consume("4", "1").data.getJSONObject("data").getInt("balance"));
        Answer<JSONObject> stat = new Answer<>();
        pay.GetConsumeStat(stat);
        assertEquals(0, stat.await().data.getJSONObject("data").getInt("consumed"));
        Answer<JSONObject> orders = new Answer<>();
        pay.getCListOrder(orders);
        assertEquals(1, orders.await().data.getJSONArray("data").length());
        Answer<Boolean> none = new Answer<>();
        pay.syncGoogleOrder((GoogleOrderInfoEntity) null, none);
        pay.syncGoogleOrder(new ArrayList<>(), none);
        // A null order or an empty list answers at once with onSuccess(null) and no failure.
        assertTrue(none.done && none.data == null && none.failure == null);
    }

    @Test
    public void payingLogsInFirstAndTheUnpaidAnswerFails() throws Exception {
        Answer<Object> wx = new Answer<>();
        pay.wxBind2Pay(null, "6.00", "1", wx);
        // CNSDKStub.paid is false, so the payment reports "unpaid"; even so, wxBind2Pay has
        // already logged in and registered the user.
        assertEquals("unpaid", wx.await().failure);
        assertTrue(acc.isRegistered());
        loggedOut();
        Answer<Object> ali = new Answer<>();
        pay.aliPay2Bind(null, 2, "25.00", "2", ali);
        assertEquals("unpaid", ali.await().failure);
        // aliPay2Bind logs in only as a visitor, and its unpaid order is recorded without changing
        // the balance.
        assertFalse(acc.isRegistered());
        assertEquals("alipayapp", order(0).getString("type"));
        assertEquals("unpaid", order(0).getString("status"));
        assertEquals(0, balance());
    }

    @Test
    public void paidVisitorBindsAPhoneInTheDialog() throws Exception {
        CNSDKStub.paid = true;
        checkLogin();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Answer<Object> a = new Answer<>();
        pay.aliPay2Bind(act, 2, "6.00", "1", a);
        // Waits the same way as Answer.await, until the bind dialog shows.
        for (int i = 0; i < 2000 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.edt_phone).setText("13800000004");
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.edt_code).setText(smsCode("13800000004"));
        // Tapping OK binds the entered phone to the paid visitor, after which the payment answer
        // is expected to succeed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(true, a.await().data);
        assertTrue(acc.isRegistered());
        Answer<Object> wx = new Answer<>();
        pay.wxBind2Pay(null, "25.00", "2", wx);
        assertEquals(true, wx.await().data);
        assertEquals("paid", order(0).getString("status"));
        assertEquals("paid", order(1).getString("status"));
        assertEquals(60, balance());
        LocalCredential user = new LocalCredential();
        user.init();
        AppClient client = new AppClient();
        // A fresh credential loaded from storage reaches the same account, so the login was saved,
        // and the server's own balance matches the stat.
        client.setCredential(user);
        assertEquals(60, client.syncGet("/user/GetUInfo", null).getJSONObject("data").getInt("balance"));
        // Consuming the whole balance leaves exactly 0.
        assertEquals(0, consume("60", null).data.getJSONObject("data").getInt("balance"));
    }
}
