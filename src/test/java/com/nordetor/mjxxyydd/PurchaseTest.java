/*
 * Robolectric tests of the purchase flow. Each test starts the app on book 1, takes the purchase
 * dialog's buttons into the buy screen or the WeChat QR login, and checks the views, the requests
 * the local test server keeps, and the activities that get started. A ProxySelector is swapped in
 * before each test and put back after it. Because of it, only loopback hosts are reached directly
 * and every other host gets no answer. openBuy, text and lastTrade are shared steps: openBuy must
 * run first, and lastTrade needs at least one recorded trade request.
 */
package com.nordetor.mjxxyydd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyydd.aliapi.Alipayresult;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.qcode.Qcodepay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PurchaseDialog, the buy screen, WeChat/Alipay/QR pay, order history, WeChat QR login. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    ProxySelector saved;

    /** The pay SDKs reach their own servers: here every host but loopback goes to a closed port. */
    @Before
    public void loopbackOnly() {
        // Keeps the JVM-wide default so restore can put it back; without that, later test classes
        // in the same JVM would keep the redirect.
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback goes direct, so the app's requests still reach the local test server.
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))
                    return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // A failed connection is left to surface as the caller's own IOException; nothing is
            // retried or recorded.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void restore() {
        ProxySelector.setDefault(saved);
    }

    /** From the start's PurchaseDialog to the buy screen, its detail reply shown. */
    static MainActivity openBuy() throws Exception {
        MainActivity a = AppRun.start(1);
        // AppRun.start(1) leaves the purchase dialog as the latest AlertDialog, and its positive
        // button navigates to the buy screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "GoBuy".equals(a.hostFragment.currentPath));
        assertEquals("GoBuy", a.hostFragment.currentPath);
        // A non-empty new-price text shows that the detail reply has been applied, so callers can
        // read the prices at once.
        AppRun.waitFor(() -> text(a, R.id.tvNewprice).length() > 0);
        return a;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String lastTrade() {
        // Takes the newest kept "trade" request. With none kept, size() - 1 is -1 and get throws,
        // so a pay button must have been clicked first.
        List<com.google.gson.JsonObject> t = AppRun.server.kept("trade");
        return t.get(t.size() - 1).get("tradeno").getAsString();
    }

    @Test
    public void buyScreenShowsPricesFromTheStandIn() throws Exception {
        MainActivity a = openBuy();
        // The price is shown with a currency sign and two decimals (29.90), and the old price with
        // its label.
        assertEquals("￥29.90", text(a, R.id.tvNewprice));
        assertEquals("原价：39.90", text(a, R.id.tvOldprice));
        List<String> texts = AppRun.texts(a.findViewById(R.id.tbContentlist));
        // The content list holds exactly three texts, one of them the one-year validity line.
        assertEquals(3, texts.size());
        assertTrue(texts.contains("激活后一年内有效"));
        assertFalse(MainApp.bookInfo.m_actived);
    }

    @Test
    public void weChatPayWithoutWeChatStops() throws Exception {
        MainActivity a = openBuy();
        a.findViewById(R.id.btWXBuy).performClick();
        // A non-empty current trade number means the order request has been answered.
        AppRun.waitFor(() -> MainApp.userInfo.m_CurTradeNo.length() > 0);
        assertEquals(lastTrade(), MainApp.userInfo.m_CurTradeNo);
        // With no toast and no started activity, the flow stops silently after creating the order.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(MainApp.instance).getNextStartedActivity());
    }

    @Test
    public void aliPayResultReachesAlipayresult() throws Exception {
        MainActivity a = openBuy();
        a.findViewById(R.id.btAliBuy).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled, since a lambda can
        // only capture effectively final locals.
        AppRun.waitFor(() -> (started[0] = shadowOf(MainApp.instance).getNextStartedActivity()) != null);
        assertEquals(Alipayresult.class.getName(), started[0].getComponent().getClassName());
        assertEquals(lastTrade(), MainApp.userInfo.m_CurTradeNo);
        Alipayresult result = Robolectric.buildActivity(Alipayresult.class, started[0]).setup().get();
        // The result screen shows a single text: its prefix followed by the intent's RESULT extra.
        assertEquals(Collections.singletonList("支付宝支付结果：" + started[0].getStringExtra("RESULT")),
                AppRun.texts(result.getWindow().getDecorView()));
    }

    @Test
    public void qrPayShowsBothCodesFailsUnpaidAndRestartsWhenPaid() throws Exception {
        MainActivity a = openBuy();
        a.findViewById(R.id.btCodePay).performClick();
        Intent intent = shadowOf(MainApp.instance).getNextStartedActivity();
        // The sale price travels in cents: the buy screen's 29.90 arrives as "2990".
        assertEquals("2990", intent.getStringExtra("saleprice"));
        Qcodepay q = Robolectric.buildActivity(Qcodepay.class, intent).setup().get();
        AppRun.waitFor(() -> q.wxQrImage.getVisibility() == View.VISIBLE && q.aliQrImage.getVisibility() == View.VISIBLE);
        assertEquals("微信扫码付款", q.wxStatusText.getText().toString());
        assertEquals("支付宝扫码付款", q.aliStatusText.getText().toString());

        // This trade was never marked paid, so the WeChat check ends in the failure text.
        q.wxCompleteButton.performClick();
        AppRun.waitFor(() -> q.wxCompleteButton.getText().toString().startsWith("支付出现问题"));
        assertEquals("支付出现问题，请稍后再试，点击返回。", q.wxCompleteButton.getText().toString());

        // Only the Alipay trade is marked paid on the server, so its check succeeds while the
        // WeChat one above did not.
        AppRun.server.markPaid(q.aliTradeNo);
        q.aliCompleteButton.performClick();
        AppRun.waitFor(() -> q.aliCompleteButton.getText().toString().startsWith("支付成功"));
        // Advances the main looper 500 ms so the delayed step after success runs and starts the
        // next activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Intent[] advert = new Intent[1];
        AppRun.waitFor(() -> (advert[0] = shadowOf(MainApp.instance).getNextStartedActivity()) != null);
        // Both the QR pay screen and the main activity finish; the started intent is then used to
        // restart the app.
        assertTrue(q.isFinishing() && a.isFinishing());
        MainActivity restarted = DrawerTest.restart(advert[0]);
        // A paid query restarts the app; it does not activate the book.
        assertFalse(MainApp.bookInfo.m_actived);
        assertEquals("购买", restarted.backMenuItem.getTitle().toString());
    }

    @Test
    public void historyTabListsAnOrder() throws Exception {
        MainActivity a = openBuy();
        a.findViewById(R.id.btWXBuy).performClick();
        AppRun.waitFor(() -> MainApp.userInfo.m_CurTradeNo.length() > 0);
        // The order is marked paid before the history tab is opened, so the list request sees it.
        AppRun.server.markPaid(MainApp.userInfo.m_CurTradeNo);
        ((TabLayout) a.findViewById(R.id.tbLayout)).getTabAt(1).select();
        ListView list = a.findViewById(R.id.lvOrderlist);
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Row 0 is built with a null convertView, so it is a fresh view.
        List<String> row = AppRun.texts(list.getAdapter().getView(0, null, list));
        assertTrue(row.contains("Sample English Book 三年级上册"));
        assertTrue(row.contains("单号：" + MainApp.userInfo.m_CurTradeNo));
        assertTrue(row.contains("支付方式：微信支付"));
        // No popup is left on the host fragment after the list loads.
        assertNull(a.hostFragment.popup);
    }

    @Test
    public void weChatQrLoginReachesTheDialogAndFailsWithoutTheService() throws Exception {
        MainActivity a = AppRun.start(1);
        AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button of the purchase dialog opens the QR login.
        purchase.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits for both a dialog other than the purchase one and the authorisation failure toast.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != purchase && "未正常扫码授权。".equals(ShadowToast.getTextOfLatestToast()));
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals("正在生成二维码...", ((TextView) login.findViewById(R.id.tvTitle)).getText().toString());
        // The login dialog keeps its initial "generating" title and is already closed, and the
        // book is not activated.
        assertFalse(login.isShowing());
        assertEquals("未正常扫码授权。", ShadowToast.getTextOfLatestToast());
        assertFalse(MainApp.bookInfo.m_actived);
    }
}
