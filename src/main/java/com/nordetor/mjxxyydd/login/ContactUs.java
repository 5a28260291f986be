/*
 * Builds a contact screen with three collapsible sections: a contact code with a QR image, a
 * service code, and a report text. onViewCreated hides the sections and requests the contact data
 * under funcid 98. Clicks either toggle a section or send a request: 68 for a service code, or 109
 * through loadHtml for the report. onDataReceived fills the views when each reply arrives, keyed
 * by the same funcid, so the view fields must be bound in onViewCreated before any reply is
 * handled. The QR bitmap is cached as a file under MainApp.filesPath, and tapping it can start a
 * share.
 */
package com.nordetor.mjxxyydd.login;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class ContactUs extends HostFragment {

    /**
     * These fields are bound in onViewCreated and read later by the click listeners and by
     * onDataReceived.
     */
    public LinearLayout wxLayout;
    public ImageView wxCodeImage;

    public TextView wxCodeText;
    public ImageView contactArrow;
    public TextView serviceText;
    public ImageView serviceArrow;
    public TextView reportText;
    public ImageView reportArrow;
    public TextView emailText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        currentPath = "ContactUs";
        // Inflates without attaching to the container; the host attaches the returned view.
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.bookInfo.m_BookName, "联系我们");

        LinearLayout contactLayout = rootView.findViewById(R.id.llContactus);
        contactArrow = rootView.findViewById(R.id.ivContactArrow);
        wxLayout = rootView.findViewById(R.id.llWX);
        wxCodeImage = rootView.findViewById(R.id.ivWXCode);
        wxCodeText = rootView.findViewById(R.id.tvWXCode);

        LinearLayout serviceLayout = rootView.findViewById(R.id.llService);
        serviceArrow = rootView.findViewById(R.id.ivServiceArrow);

        serviceText = rootView.findViewById(R.id.tvService);

        LinearLayout reportLayout = rootView.findViewById(R.id.llReport);
        reportArrow = rootView.findViewById(R.id.ivReportArrow);
        reportText = rootView.findViewById(R.id.tvReport);

        emailText = rootView.findViewById(R.id.tvEmail);

        LinearLayout wxlayoutService = rootView.findViewById(R.id.llWXService);
        // When ads are disabled, the WX service row is removed entirely, and GONE frees its space.
        if (MainApp.adsDisabled) {
            wxlayoutService.setVisibility(View.GONE);
        }

        // Lets a long report scroll inside the TextView itself.
        reportText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Both expandable sections start collapsed; the 98 reply later opens wxLayout by itself.
        reportText.setVisibility(View.GONE);
        wxLayout.setVisibility(View.GONE);

        // Tag 0: service code hidden, 1: service code shown
        serviceText.setTag(0);
        // Requests the contact data once per view creation; the reply is handled in onDataReceived
        // under funcid 98.
        HttpRequestTask httpTask = new HttpRequestTask(activity);
        AppUtils.applyParams("funcid", String.valueOf(98), "servtype", "1", httpTask);
        httpTask.mode = 1;
        httpTask.url = "https://service.example/v2/Ufiles/getqcode";
        httpTask.executeOnExecutor(HttpRequestTask.cachedPool);

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain toggle of the contact section; arrow down means collapsed and arrow up
                // means expanded, matching what onDataReceived sets.
                if (wxLayout.getVisibility() == View.VISIBLE) {
                    wxLayout.setVisibility(View.GONE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    wxLayout.setVisibility(View.VISIBLE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_up);
                }
            }
        });

        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 means no code is shown, so a click asks the server for one. The tag only
                // becomes 1 in onDataReceived, so a second click while a request is pending sends
                // another request.
                if ((Integer) serviceText.getTag() == 0) {
                    HttpRequestTask httpTask = new HttpRequestTask(activity);
                    HashMap<String, String> params = AppUtils.mapOf("funcid", String.valueOf(68), "marketid", "A");
                    params.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
                    params.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("mobileinfo", AudioConverter.getMobileInfo());
                    params.put("deviceid", MainApp.deviceId);
                    // nextInt(899999) yields 0..899998, so servcode is always six digits, from
                    // 100000 to 999998.
                    params.put("servcode", String.valueOf(new Random().nextInt(899999) + 100000));
                    params.put("innerversion", "10000000");
                    httpTask.addCommonParams(params);
                    httpTask.mode = 1;
                    httpTask.url = "https://service.example/v2/Serve/servicecode";
                    httpTask.executeOnExecutor(HttpRequestTask.cachedPool);
                } else {
                    // Masks the code and resets the tag so the next click fetches a fresh code.
                    serviceText.setText("******");
                    serviceText.setTag(0);
                    serviceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing needs no request. Expanding fetches the report again each time, and
                // the text only becomes visible once the funcid 109 reply is handled.
                if (reportText.getVisibility() == View.VISIBLE) {
                    reportText.setVisibility(View.GONE);
                    reportArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    HttpRequestTask httpTask = new HttpRequestTask(activity);
                    httpTask.loadHtml(String.valueOf(109), getString(R.string.report_file));
                }
            }
        });
    }

    /**
     * Shares a web page link to a WeChat chat through the WeChat Open SDK; it is attached to the
     * QR image only under the condition checked in onDataReceived.
     */
    public class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // A new IWXAPI is created and registered with the app id on every click.
            final IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);

            api.registerApp(MainApp.wxAppId);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://service.example/s/share";

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "App推荐";
            msg.description = AppUtils.newBuilder("推荐使用").append(getString(R.string.app_name)).toString();

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
            // Scales the launcher icon to 96x96 so the thumbnail bytes stay small.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 96, 96, true);
            msg.thumbData = AudioConverter.bitmapToBytes(thumbBmp, true);

            // Records a Share-prefixed random state in the shared user info before the request is
            // sent.
            MainApp.userInfo.m_WXstate = AppUtils.newBuilder("Share").append(AudioConverter.randomString(8)).toString();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = AudioConverter.buildTransaction("webpage");
            // WXSceneSession sends the message to a chat conversation.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            api.sendReq(req);
        }
    }

    /**
     * Resolves both paths canonically, so that ".." segments cannot make a name point outside
     * filesPath. The added trailing separator stops a sibling directory from matching. Example:
     * base /a/files becomes /a/files/, so /a/files2/q.jpg fails while /a/files/q.jpg passes. Any
     * IOException counts as outside.
     */
    private static boolean isInDataDir(File file) {
        try {
            String basePath = new File(MainApp.filesPath + "/").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDataReceived(int funcid, String state, JSONArray jsonArray, String strData, byte[] byteData) {
        if (funcid == 98) {
            // Reply fields are positional, and a missing index yields an empty string rather than
            // an exception. Index 2 is the text encoded into the QR image.
            String wxCode = jsonArray.optString(0, "");
            String qrFileName = jsonArray.optString(1, "");
            String validtime = jsonArray.optString(2, "");
            String wxTip = jsonArray.optString(3, "");
            String infotext = jsonArray.optString(4, "");
            String emailStr = jsonArray.optString(5, "");

            wxCodeText.setText(wxCode);
            emailText.setText(emailStr);

            // The QR code image is generated once and cached as a file
            String fileName = MainApp.filesPath + "/" + qrFileName;
            Bitmap bmp = null;
            File file = new File(fileName);
            // A file name that resolves outside filesPath leaves bmp null, so the image view gets
            // an empty drawable.
            if (!isInDataDir(file)) {
                bmp = null;
            } else if (!file.exists()) {
                try {
                    if (file.createNewFile()) {
                        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                        bmp = AudioConverter.createQrCode(validtime, 240, 240, "UTF-8", "H", "1", Color.BLACK,
                                Color.WHITE, logoBitmap, 0.2F);
                        if (bmp != null) {
                            FileOutputStream out = new FileOutputStream(file);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } else {
                            // Removes the empty placeholder so a later reply retries generation
                            // instead of decoding an empty file.
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                    // A failed write also deletes the partial file, so the next reply regenerates
                    // it.
                    file.delete();
                    e.printStackTrace();
                }
            } else {
                // The cache is keyed only by file name, so a later reply with the same name but a
                // different validtime reuses the old image.
                bmp = BitmapFactory.decodeFile(fileName);
            }
            BitmapDrawable ddd = new BitmapDrawable(getResources(), bmp);
            wxCodeImage.setImageDrawable(ddd);
            // The share click is attached unless ads are disabled and the book is not activated.
            if (!MainApp.adsDisabled || MainApp.bookInfo.m_actived) {
                wxCodeImage.setOnClickListener(new ShareClickListener());
            }
            // Opens the contact section automatically once the data has arrived.
            contactArrow.setImageResource(R.drawable.ic_arrow_up);
            wxLayout.setVisibility(View.VISIBLE);
        } else if (funcid == 68) {
            int servcode = jsonArray.optInt(0, -1);
            // A missing or non-positive code leaves the tag at 0, so the next click requests
            // again.
            if (servcode <= 0) {
                return;
            }

            serviceText.setText(String.valueOf(servcode));
            serviceText.setTag(1);
            serviceArrow.setImageResource(R.drawable.ic_arrow_up);
        } else if (funcid == 109) {
            // Only this branch guards against a null array.
            if (jsonArray == null) return;
            String info = jsonArray.optString(0, "");
            reportText.setText(Html.fromHtml(info));
            // Showing the section only after content arrives pairs with the visibility check in
            // the report click listener.
            reportText.setVisibility(View.VISIBLE);
            reportArrow.setImageResource(R.drawable.ic_arrow_up);
        }
    }
}
