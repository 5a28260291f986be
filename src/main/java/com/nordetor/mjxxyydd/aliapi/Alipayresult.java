package com.nordetor.mjxxyydd.aliapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the result of an Alipay payment that goBuy passes in the extra "RESULT" (the SDK's
 * resultStatus, e.g. 9000 paid, 6001 cancelled).
 */
public class Alipayresult extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText("支付宝支付结果：" + getIntent().getStringExtra("RESULT"));
        setContentView(text);
    }
}
