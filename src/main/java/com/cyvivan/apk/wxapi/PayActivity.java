/*
 * Hosts a WebView that loads the server's payment page for the current user and lets that page ask
 * for a WeChat payment. The page's script calls getBill through the "android" bridge. If the
 * loaded page is on the expected scheme and host and WeChat supports payment, the bill is fetched
 * through DataSyncManager. The bill comes back as a MessageEvent in getMsgDone, which builds a
 * PayReq, sends it to WeChat and polls the order status every 3 seconds. Polling stops on the
 * pay-done or pay-error events that WXPayEntryActivity posts. The static api is shared with
 * WXPayEntryActivity through getApi, so setUpViewAndData must run before WeChat's result arrives.
 */
package com.cyvivan.apk.wxapi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.BaseTimer;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.util.Map;

public class PayActivity extends Activity_base {
    @BindView(R.id.pay_progressBar)
    ProgressBar payProgressBar;
    @BindView(R.id.pay_web_view)
    WebView payWebView;
    private String url;
    /**
     * Written by onPageStarted on the UI thread and read in getBill, which the WebView calls on
     * its own bridge thread, so it is volatile.
     */
    private volatile String pageUrl;
    private BaseTimer myTimer;
    private users userInfo;
    /**
     * Static so WXPayEntryActivity can reach it through getApi; each call to setUpViewAndData
     * replaces it.
     */
    private static IWXAPI api;

    /**
     * Every 3000 ms asks the server for the status of out_trade_no, until checkBillStop kills the
     * timer.
     */
    private void checkBillStart(final String out_trade_no) {
        myTimer.startInterval(3000, new BaseTimer.TimerCallBack() {
            @Override
            public void callback() {
                DataSyncManager.getInstance().checkWxPayStatus(out_trade_no);
            }
        });
    }

    private void checkBillStop() {
        myTimer.killTimer();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.pay);
        // 通过WXAPIFactory工厂获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        myTimer = new BaseTimer();
        userInfo = DataSyncManager.getInstance().getUserInfo();
        // getUserInfo must return a user here, since getUuid on null would throw; the user's uuid
        // and device name go into the query string.
        url = DataSyncManager.serverUrl("https://www.mobiwengao.example/api/vip_pay/req?user_uuid=" + userInfo.getUuid() + "&phone_type=" + TOOLS.getDeviceName());
        // The client must be in place before loadUrl so that onPageStarted records pageUrl for the
        // first page.
        initWebView();
        payWebView.loadUrl(url);
        // Exposes this activity's @JavascriptInterface methods to page script under the name
        // "android".
        payWebView.addJavascriptInterface(this, "android");
    }

    @JavascriptInterface
    public void getBill(String billInfo) {
        // Refuses bills unless the current page shares scheme and host with url; before the first
        // page starts, pageUrl is null and the call is ignored.
        if (!isPayPage(pageUrl)) {
            return;
        }
        IWXAPI api = getApi();
        api.getWXAppSupportAPI();
        // Payment goes ahead only if the installed WeChat reports an API level of at least
        // PAY_SUPPORTED_SDK_INT; otherwise an error toast points the user to web payment.
        if (api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            // The loading bar stays up until getMsgDone receives getBillDone or getBillErr.
            loadingBarShow();
            DataSyncManager.getInstance().fetchWxBill(billInfo);
        } else {
            Toasty.error(getBaseContext(), "你的设备不支持微信支付,请尝试去网页版支付", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null until setUpViewAndData has run in some instance.
     */
    public static IWXAPI getApi() {
        return api;
    }

    /**
     * Path and query are ignored and case is ignored: a page on the same host with another path
     * passes, while http against https, or another host, fails.
     */
    private boolean isPayPage(String current) {
        if (current == null || url == null) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri base = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost());
    }

    @Override
    public void getMsgDone(MessageEvent messageUtils) {
        // The event data must be a map carrying "billData" for openWeChatAndPay and "out_trade_no"
        // for polling.
        if (messageUtils.getId() == R.string.notify_wx_getBillDone) {
            loadingBarCancel();
            Map<String, Object> mapBill1 = (Map<String, Object>) messageUtils.getData();
            openWeChatAndPay(mapBill1);
            checkBillStart((String) mapBill1.get("out_trade_no"));
        } else if (messageUtils.getId() == R.string.notify_wx_getBillErr) {
            loadingBarCancel();
        } else if (messageUtils.getId() == R.string.notify_wx_payBillDone) {
            // On success, polling stops, a sync is started, a success toast is shown and the
            // activity closes.
            checkBillStop();
            DataSyncManager.getInstance().startSync();
            Toasty.success(getBaseContext(), "开通 墨笔文稿VIP会员 成功", Toast.LENGTH_LONG).show();
            finish();
        } else if (messageUtils.getId() == R.string.notify_wx_payBillErr) {
            // On failure or cancel, only polling stops, and the page stays open so the user can
            // try again.
            checkBillStop();
        }

    }

    /**
     * Copies the server's lowercase bill keys into the matching PayReq fields; a missing key
     * leaves that field null. The request is then sent through the shared api.
     */
    private void openWeChatAndPay(Map<String, Object> mapBill) {
        Map<String, String> mapBill1 = (Map<String, String>) mapBill.get("billData");
        PayReq req = new PayReq();
        req.appId = mapBill1.get("appid");
        req.partnerId = mapBill1.get("partnerid");
        req.prepayId = mapBill1.get("prepayid");
        req.nonceStr = mapBill1.get("noncestr");
        req.timeStamp = mapBill1.get("timestamp");
        req.packageValue = mapBill1.get("package");
        req.sign = mapBill1.get("sign");
        req.extData = "app data";
        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling timer so status requests do not go on after the activity is gone.
        checkBillStop();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        payWebView.setBackgroundColor(getResources().getColor(R.color.BG));
        // Keeps every navigation inside this WebView; onPageStarted records the URL that isPayPage
        // checks.
        payWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); // 使用当前WebView加载新的url
                return true; // 返回true, 代表事件已处理, 事件流到此终止
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageUrl = url;
            }
        });
        WebSettings settings = payWebView.getSettings();
        // The page needs JavaScript to call the "android" bridge.
        settings.setJavaScriptEnabled(true);
        payWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // ViewBinding.unbind sets this field to null, so progress that arrives after
                // unbinding is dropped.
                if (null != payProgressBar) {
                    payProgressBar.setProgress(newProgress);
                }
            }
        });
    }
}
