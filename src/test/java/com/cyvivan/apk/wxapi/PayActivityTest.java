/*
 * Drives the VIP purchase flow against the StubServer with Robolectric. Each test starts from a
 * newly logged-in user whose first sync is over. The shelf's VIP badge opens PayActivity, and its
 * WebView is made to report a page start. The test then calls the page's getBill entry directly,
 * or fetches and pays a bill through DataSyncManager. RxBus subscriptions on the trampoline
 * scheduler record which MessageEvent codes were posted. The result page is reached separately, by
 * sending a PayResp through the SDK's MMessageActV2 channel and starting the intent it produces.
 */
package com.cyvivan.apk.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import event.MessageEvent;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.kw.rxbus.RxBus;
import stubserver.StubServer;

/**
 * Buying VIP as a signed-in, non-VIP user of the server stand-in. WeChat is not installed here, as
 * the served WeChat SDK reports; bills stay unpaid unless a test marks one paid on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    /**
     * Shared with the tests so they can build expected URLs and mark bills paid.
     */
    private StubServer server;
    private DataSyncManager dsm;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // waitFor polls until isInitialized turns false, which these tests take as the sync
        // started by login being over; isVip is only meaningful after that.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        // Runs anything the sync queued on the main looper, so none of it lands in the middle of a
        // test.
        idle();
    }

    private static void idle() {
        // Robolectric's paused main looper runs queued tasks only when told; this runs those
        // already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shelf's VIP badge opens the pay page, as MainActivity does. */
    private PayActivity openPayFromShelf() {
        Activity shelf = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Empties the started-activity queue so startNext returns the activity the badge click
        // starts, not one started while the shelf came up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // performClick returns true only when a click listener ran, so this also checks that the
        // badge is wired.
        assertTrue(shelf.findViewById(R.id.ic_main_vip).performClick());
        return (PayActivity) AppTestSupport.startNext();
    }

    /** The pay page has loaded in the WebView: the page-start callback the WebView gives for it. */
    private static ShadowWebView pageLoaded(PayActivity pay) {
        WebView web = pay.findViewById(R.id.pay_web_view);
        ShadowWebView shadow = shadowOf(web);
        // Robolectric's WebView loads nothing, so the client's page-start callback is called by
        // hand with the last URL the activity asked it to load.
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        return shadow;
    }

    @Test
    public void payPageComesFromServerAndWithoutWeChatUserStaysNonVip() {
        PayActivity pay = openPayFromShelf();
        ShadowWebView page = pageLoaded(pay);
        // Only the prefix is compared, so the phone_type value is left open; the message argument
        // prints the real URL on failure.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(
                server.baseUrl() + "api/vip_pay/req?user_uuid=" + dsm.getUserInfo().getUuid() + "&phone_type="));

        // The page's 开通 button calls android.getBill('year').
        pay.getBill("year");
        // Runs pending main-looper work so that any toast getBill raises exists before it is read.
        idle();

        assertEquals("你的设备不支持微信支付,请尝试去网页版支付", ShadowToast.getTextOfLatestToast());
        // Without WeChat the page stays open and the user stays non-VIP.
        assertFalse(pay.isFinishing());
        assertFalse(dsm.isVip());
    }

    @Test
    public void billIsPolledUntilPaidThenSyncBringsVip() {
        PayActivity pay = openPayFromShelf();
        pageLoaded(pay);

        // The bill fetch getBill makes where WeChat can pay.
        MessageEvent bill = AppTestSupport.awaitEvent(() -> dsm.fetchWxBill("year"),
                R.string.notify_wx_getBillDone, R.string.notify_wx_getBillErr);
        assertEquals(R.string.notify_wx_getBillDone, bill.getCode());
        // The bill's out_trade_no is what markBillPaid later needs to flip this bill on the
        // server.
        String outTradeNo = (String) ((Map<?, ?>) bill.getData()).get("out_trade_no");
        idle();

        // Unpaid: two polls later the page is still open and the user is not VIP.
        List<Integer> polls = new ArrayList<>();
        // The trampoline scheduler runs the consumer on the posting thread, so codes reach the
        // list in posting order without idling a looper.
        Disposable watch = RxBus.getDefault().subscribe(MessageEvent.class, Schedulers.trampoline(),
                e -> polls.add(e.getCode()), e -> { });
        // Each pass moves the main looper's clock on by 3000 ms, one poll period as the test
        // counts it, then lets background work run.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            AppTestSupport.waitFor(() -> true);
        }
        assertFalse(pay.isFinishing());
        assertFalse(dsm.isVip());
        // the sync the shelf started on resume is over, so the one the paid bill starts asks the server anew
        AppTestSupport.waitFor(() -> !dsm.isInitialized());

        // markBillPaid returns true when the server knew the bill number.
        assertTrue(server.markBillPaid(outTradeNo));
        // Advances 3000 ms per check until the activity finishes, which happens once a poll sees
        // the bill paid.
        AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            return pay.isFinishing();
        });
        // Disposed before asserting, so later posts from the sync no longer change the list.
        watch.dispose();
        assertTrue(polls.contains(R.string.notify_wx_payBillDone));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("VIP会员 成功"));
        // The sync the paid bill triggered must finish with the user now VIP.
        AppTestSupport.waitFor(() -> !dsm.isInitialized() && dsm.isVip());
    }

    /** WeChat returns the pay result to WXPayEntryActivity, as its intent would carry it. */
    private static Activity payResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // toBundle writes errCode into the bundle under the keys the SDK reads back on the
        // receiving side.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=stub-app";
        args.bundle = bundle;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // send returns true when it started an activity; Robolectric records that intent instead
        // of launching it, so it is fetched and started below.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return AppTestSupport.start(intent);
    }

    @Test
    public void payResultIsPostedAndShown() {
        openPayFromShelf();

        List<Integer> posted = new ArrayList<>();
        Disposable watch = RxBus.getDefault().subscribe(MessageEvent.class, Schedulers.trampoline(),
                e -> posted.add(e.getCode()), e -> { });
        // In the WeChat SDK errCode 0 means success and -2 means the user cancelled.
        Activity done = payResult(0);
        assertEquals("恭喜你已开通VIP会员", ((TextView) done.findViewById(R.id.pay_result_tv)).getText().toString());
        assertTrue(posted.contains(R.string.notify_wx_payBillDone));

        // Cleared so the cancel case is judged only by what it posts itself.
        posted.clear();
        Activity cancelled = payResult(-2);
        watch.dispose();
        assertEquals("支付已取消", ((TextView) cancelled.findViewById(R.id.pay_result_tv)).getText().toString());
        assertTrue(posted.contains(R.string.notify_wx_payBillErr));
        assertFalse(posted.contains(R.string.notify_wx_payBillDone));
        // The commit button closes the result page.
        cancelled.findViewById(R.id.pay_result_commit_btn).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
