/*
 * Shows a WeChat QR-code login dialog driven by the OpenSDK diff-device OAuth API. The constructor
 * builds the views and starts auth at once, and show2 then sizes and displays the dialog. The
 * inner listener draws the QR code with a logo when the SDK delivers it; on finish it stores the
 * error code and auth code and dismisses. The dismiss listener tears down the auth session and
 * passes the stored values to the callback, whether the dialog closed through the close button or
 * through auth finishing.
 */
package app.wechat.login;

import app.base.core.tools.media.AudioConverter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class WechatLoginDialog {
    public Context context;
    public final TextView titleText;
    public final ImageView qrCodeImage;
    public final ProgressBar progressBar;
    public final View view;
    public final Dialog dialog;
    public final IDiffDevOAuth oauthApi;
    public final LoginCallback callback;

    /**
     * Stays null until onAuthFinish runs, so closing before then reports a null code.
     */
    public OAuthErrCode errCode;
    public String authMessage;


    @SuppressLint("InflateParams")
    public WechatLoginDialog(Context ctx, String appId, String scope, String signature, final LoginCallback incallback) {
        context = ctx;
        callback = incallback;

        dialog = new Dialog(ctx, R.style.DialogTools);

        view = LayoutInflater.from(ctx).inflate(R.layout.dialog_code, null);

        progressBar = view.findViewById(R.id.pbCode);
        titleText = view.findViewById(R.id.tvTitle);
        qrCodeImage = view.findViewById(R.id.ivQRCode);

        // Starts empty so an early close reports an empty string rather than null.
        authMessage = "";

        oauthApi = DiffDevOAuthFactory.getDiffDevOAuth();

        // Auth starts here, before show2; the views used by the listener are already looked up
        // above. SDK order: appId, scope, noncestr (the device id sent with request 95),
        // timestamp (reply [1]), signature (reply [2]).
        oauthApi.auth(appId, "snsapi_userinfo", MainApp.deviceId, scope, signature, new WechatAuthListener());

        // The close button only dismisses; reporting the result and stopping auth happen in the
        // dismiss listener.
        Button btClose = view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {dialog.dismiss();}
        });

        progressBar.setVisibility(View.VISIBLE);
        titleText.setText("正在生成二维码...");

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Listeners are removed before stopping and detaching, so no further SDK callbacks
                // reach the closed dialog.
                oauthApi.removeAllListeners();
                oauthApi.stopAuth();
                oauthApi.detach();

                // Reports whatever onAuthFinish stored; after a close-button dismiss that is a
                // null code and an empty message.
                if (callback != null)
                    callback.onLoginResult(errCode, authMessage);
            }
        });
    }

    public void show2()
    {

        if (dialog != null && dialog.getWindow() != null) {

            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key cannot close it; only the close button or auth
            // completion do.
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7f);
            dialog.show();
        }

    }

    public interface LoginCallback {
        /**
         * The second argument receives the string stored by onAuthFinish, or an empty string if
         * auth never finished.
         */
        void onLoginResult(OAuthErrCode errcode, String openid);
    }

    public class WechatAuthListener
            implements OAuthListener {
        public WechatAuthListener() {}

        @Override
        public void onAuthFinish(OAuthErrCode errcode, String outhCode) {

            // Both fields are set before dismissing because the dismiss listener reads them.
            errCode = errcode;
            authMessage = outhCode;

            dialog.dismiss();
        }

        @Override
        public void onAuthGotQrcode(String s, byte[] image) {

            // With no image the progress bar and the generating title stay on screen.
            if (image != null)
            {
                Bitmap qrbmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                // Loads the logo scaled to 400 by 400 and overlays it on the QR code with factor
                // 0.20.
                Bitmap mask = AudioConverter.loadScaledBitmap(context, R.drawable.ic_wechatg, 400, 400, true);

                Bitmap finalbmp = AudioConverter.addLogo(qrbmp, mask, 0.20f);

                // Both source bitmaps are recycled after composing, so the composed result must be
                // a separate bitmap.
                qrbmp.recycle();
                mask.recycle();

                qrCodeImage.setImageBitmap(finalbmp);
                progressBar.setVisibility(View.GONE);
                titleText.setText("扫码完成前请勿退出此页面");
            }

        }

        @Override
        public void onQrcodeScanned() {

            // Shown once the code is scanned, while the user confirms in WeChat.
            Toast.makeText(context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }

    }
}
