/*
 * Receives WeChat's payment response through PayActivity's shared api in both onCreate and
 * onNewIntent. onResp maps the error code to an RxBus event and a toast, shows the text in the
 * result dialog and makes its button close the dialog. PayActivity must have created the api
 * first, since a null from getApi would throw here.
 */
package com.cyvivan.apk.wxapi;
import com.kw.rxbus.RxBus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.cyvivan.apk.R;


import es.dmoral.toasty.Toasty;

import event.MessageEvent;

/**
 * WeChat delivers the pay result here. The outcome is forwarded to PayActivity over RxBus and
 * shown in this dialog.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.pay_result);
        // handleIntent reads WeChat's result from the intent and calls onResp on this activity.
        PayActivity.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the newest result.
        setIntent(intent);
        PayActivity.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String result;
        // Code 0 posts payBillDone, which makes PayActivity stop polling and finish. Codes -1
        // (error) and -2 (cancel) both post payBillErr. Any other code posts nothing and leaves
        // the dialog text empty.
        switch (resp.errCode) {
            case 0:
                RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_payBillDone, null));
                Toasty.success(getBaseContext(), result = "恭喜你已开通VIP会员", Toast.LENGTH_LONG).show();
                break;
            case -1:
                RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_payBillErr, null));
                Toasty.error(getBaseContext(), result = "支付出现了问题...", Toast.LENGTH_LONG).show();
                break;
            case -2:
                RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_payBillErr, null));
                Toasty.error(getBaseContext(), result = "支付已取消", Toast.LENGTH_LONG).show();
                break;
            default:
                result = "";
                break;
        }
        TextView resultTV = (TextView) (findViewById(R.id.pay_result_tv));
        final String finalInfoStr = result;
        // The text is set through the view's message queue.
        resultTV.post(new Runnable() {
            @Override
            public void run() {
                resultTV.setText(finalInfoStr);
            }
        });

        Button resultBtn = (Button) findViewById(R.id.pay_result_commit_btn);
        resultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
