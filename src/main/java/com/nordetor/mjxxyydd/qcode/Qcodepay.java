/*
 * Shows two payment QR codes for one sale price and lets the user confirm each payment. onCreate
 * fires two requests, funcid 47 for WX and 48 for ALI. handleCallback turns each successful reply
 * into a QR image and keeps its trade number. The confirm listeners use that trade number to query
 * status (funcid 9 or 12), and those replies also arrive in handleCallback. Each confirm button's
 * label doubles as its state: while it shows the initial prompt a click sends a query, and once a
 * reply has rewritten it a click calls startPollingTask.
 */
package com.nordetor.mjxxyydd.qcode;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.ads.AdvertLauncher;
import app.media.HttpRequestTask;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

public class Qcodepay extends BaseActivity {

    /**
     * Trade numbers are filled by the 47 and 48 replies and stay null until then; the confirm
     * listeners read them.
     */
    public String aliTradeNo;
    public String wxTradeNo;
    public ImageView wxQrImage;
    public ImageView aliQrImage;
    public TextView wxStatusText;
    public TextView aliStatusText;
    public Button wxCompleteButton;
    public Button aliCompleteButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);

        // The same sale price goes into both requests.
        String salePrice = getIntent().getStringExtra("saleprice");

        HttpRequestTask httpTask = new HttpRequestTask(this);
        HashMap<String, String> params = AppUtils.mapOf("funcid", String.valueOf(47));
        AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid", "marketid", "A");
        params.put("saleprice", salePrice);
        params.put("deviceid", MainApp.deviceId);
        httpTask.addCommonParams(params);
        httpTask.mode = 1;
        httpTask.url = "https://service.example/v2/WXpay/getpaycode";
        httpTask.executeOnExecutor(HttpRequestTask.cachedPool);

        // Both requests run on the cached pool, so their replies can arrive in either order.
        httpTask = new HttpRequestTask(this);
        params = AppUtils.mapOf("funcid", String.valueOf(48));
        AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid", "marketid", "A");
        params.put("saleprice", salePrice);
        params.put("deviceid", MainApp.deviceId);
        httpTask.addCommonParams(params);
        httpTask.mode = 1;
        httpTask.url = "https://service.example/v2/ALIpay/getpaycode";
        httpTask.executeOnExecutor(HttpRequestTask.cachedPool);

        wxQrImage = findViewById(R.id.ivWXCode);
        aliQrImage = findViewById(R.id.ivALICode);
        wxCompleteButton = findViewById(R.id.btWXComplete);
        aliCompleteButton = findViewById(R.id.btAliComplete);
        wxStatusText = findViewById(R.id.tvWXCode);
        aliStatusText = findViewById(R.id.tvALICode);

        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxConfirmListener());
        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliConfirmListener());
        // The QR images stay invisible, keeping their space, until a successful reply fills them;
        // meanwhile the status text shows the generating prompt.
        wxQrImage.setVisibility(View.INVISIBLE);
        aliQrImage.setVisibility(View.INVISIBLE);
        wxStatusText.setText("正在生成付款码");
        aliStatusText.setText("正在生成付款码");
    }

    public class WxConfirmListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // Compares against the exact label set in onCreate. The 9 reply replaces it with a
            // success or failure label, which sends later clicks to the else branch.
            if (button.getText().toString().equals("完成支付后请点击确认")) {
                // With no trade number yet the click does nothing, so the user can tap again after
                // the reply arrives.
                if (wxTradeNo != null && wxTradeNo.length() > 0) {
                    // The trade number is stored in the shared user info before the query is sent.
                    MainApp.userInfo.m_CurTradeNo = wxTradeNo;
                    HttpRequestTask httpTask = new HttpRequestTask(Qcodepay.this);
                    httpTask.queryWxPay(String.valueOf(9));
                }
            } else {
                startPollingTask(Qcodepay.this);
            }
        }
    }

    public class AliConfirmListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // Same label-as-state logic as WxConfirmListener, using aliTradeNo and status funcid
            // 12.
            if (button.getText().toString().equals("完成支付后请点击确认")) {
                if (aliTradeNo != null && aliTradeNo.length() > 0) {
                    MainApp.userInfo.m_CurTradeNo = aliTradeNo;
                    HttpRequestTask httpTask = new HttpRequestTask(Qcodepay.this);
                    httpTask.queryAliPay(String.valueOf(12));
                }
            } else {
                startPollingTask(Qcodepay.this);
            }
        }
    }

    /**
     * Starts an AdvertLauncher bound to the given activity; both the label-driven clicks and the
     * delayed success path go through here.
     */
    public static void startPollingTask(final Qcodepay qcodepay) {
        new AdvertLauncher(qcodepay).start();
    }

    @Override
    public void handleCallback(int funcid, String status, JSONArray jsons, String errorStr, byte[] outData) {
        if (funcid == 47) {
            int retcode = jsons.optInt(0, -1);
            String state = jsons.optString(1, "");
            // The trade number is stored before the success check, so a failed reply can still
            // leave a value that the confirm button will query.
            wxTradeNo = jsons.optString(2, "");
            String qrcode = jsons.optString(3, "");
            // The state match here ignores case, while the status replies below compare
            // case-sensitively.
            if (retcode == 0 && state.equalsIgnoreCase("success")) {
                Bitmap logo = AudioConverter.loadScaledBitmap(this, R.drawable.ic_wechatg, 400, 400, true);
                // Draws a 400x400 code on a transparent background with the logo, which was loaded
                // at the same size.
                Bitmap temp = AudioConverter.createQrCode(qrcode, 400, 400, "UTF-8", "H", "1",
                        getResources().getColor(R.color.colorBlack),
                        getResources().getColor(android.R.color.transparent), logo, 0.2F);
                wxQrImage.setImageBitmap(temp);
                wxQrImage.setVisibility(View.VISIBLE);
                wxStatusText.setText("微信扫码付款");
            }
        } else if (funcid == 48) {
            int retcode = jsons.optInt(0, -1);
            String state = jsons.optString(1, "");
            aliTradeNo = jsons.optString(2, "");
            String qrcode = jsons.optString(3, "");
            if (retcode == 0 && state.equalsIgnoreCase("success")) {
                Bitmap logo = AudioConverter.loadScaledBitmap(this, R.drawable.ic_alig, 400, 400, true);
                Bitmap lTemp = AudioConverter.createQrCode(qrcode, 400, 400, "UTF-8", "H", "1",
                        getResources().getColor(R.color.colorBlack),
                        getResources().getColor(android.R.color.transparent), logo, 0.2F);
                aliQrImage.setImageBitmap(lTemp);
                aliQrImage.setVisibility(View.VISIBLE);
                aliStatusText.setText("支付宝扫码付款");
            }
        } else if (funcid == 9) {
            String state = jsons.optString(0, "");
            // Only the exact string SUCCESS counts as paid; anything else, including an empty or
            // missing state, shows the failure label.
            if (!state.equals("SUCCESS")) {
                wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
            } else {
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // Handler() binds to the looper of the calling thread, so after 500 ms
                // startPollingTask runs on the thread that ran handleCallback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPollingTask(Qcodepay.this);
                    }
                }, 500);
            }
        } else if (funcid == 12) {
            String state = jsons.optString(0, "");
            // Three states count as paid for the ALI query, and any other value counts as a
            // failure.
            if (!state.equals("TRADE_SUCCESS") && !state.equals("TRADE_FINISHED") &&
                    !state.equals("SUCCESS")) {
                aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
            } else {
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPollingTask(Qcodepay.this);
                    }
                }, 500);
            }
        }
    }
}
