/*
 * Builds the product information screen: book cover, book name and IDs, a fixed version string, a
 * pair of policy links that can be expanded, license and product rows, a share row and a QR code
 * image. onViewCreated wires one ClickHandler to the rows. The document links call
 * HttpRequestTask.loadHtml with action codes 101, 102 or 108, and onDataReceived maps the same
 * codes to PolicyLoader, LicenseLoader or KidsLoader. The QR image is generated on a background
 * thread when its file under appDir is missing, and is read from that file otherwise.
 */
package com.nordetor.mjxxyydd.columns.settings;

import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.base.core.media.KidsLoader;
import app.base.core.media.LicenseLoader;
import app.base.core.media.PolicyLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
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

import org.json.JSONArray;

public class productInfo extends HostFragment {
    /**
     * Kept as fields so ClickHandler can show, hide and restyle the two policy links and the arrow
     * after onViewCreated returns.
     */
    public TextView policyView1, policyView2;
    public ImageView policyArrow;
    /**
     * Directory under MainApp.filesPath that holds the book cover image and the cached QR code
     * file; it is set in onViewCreated.
     */
    public String appDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ProductInfo";
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    /**
     * Each handled action reads only the first string of result, falling back to an empty string,
     * and hands it to the matching loader. A null result or any other action code does nothing.
     * The codes 102, 101 and 108 are the ones ClickHandler passes to loadHtml for the license,
     * policy and kids files.
     */
    @Override
    public void onDataReceived(int action, String response, JSONArray result, String ext, byte[] ret) {
        String product;
        if (action == 102) {
            if (result != null) {
                product = result.optString(0, "");
                LicenseLoader loader = new LicenseLoader(activity, product);
                loader.execute();
            }
        } else if (action == 101) {
            if (result != null) {
                product = result.optString(0, "");
                PolicyLoader loader = new PolicyLoader(activity, product);
                loader.execute();
            }
        } else if (action == 108) {
            if (result != null) {
                product = result.optString(0, "");
                KidsLoader loader = new KidsLoader(activity, product);
                loader.execute();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName, "产品信息");

        LinearLayout llPolicy = rootView.findViewById(R.id.llPolicy);
        LinearLayout llLicense = rootView.findViewById(R.id.llLicense);
        LinearLayout llProduct = rootView.findViewById(R.id.llProduct);
        LinearLayout llRecommend = rootView.findViewById(R.id.llRecommend);
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        policyView1 = rootView.findViewById(R.id.tvPolicy_1);
        policyView2 = rootView.findViewById(R.id.tvPolicy_2);
        policyArrow = rootView.findViewById(R.id.ivPolicyArrow);

        // If the directory is missing and cannot be created, the method returns here, so the
        // version, book details, click handlers and QR code below are never set up.
        this.appDir = MainApp.filesPath + "/app/";
        File root = new File(this.appDir);
        if (!root.exists()) {
            if (!root.mkdirs()) return;
        }

        tvVersion.setText("版本：1.0.0(10000000)");

        // decodeFile returns null when the cover file is missing or cannot be decoded, which
        // leaves ivBook empty.
        Bitmap bitmap = BitmapFactory.decodeFile(this.appDir + MainApp.bookInfo.m_bookPhoto);
        ImageView ivBook = rootView.findViewById(R.id.ivBook);
        ivBook.setImageBitmap(bitmap);
        String strBook = "当前课本：" + MainApp.bookInfo.m_BookName + " " + MainApp.bookInfo.m_GradeSem;
        TextView tvBook = rootView.findViewById(R.id.tvBook);
        tvBook.setText(strBook);
        // The label is followed by A plus the user ID and -B plus the book ID; for user 15 and
        // book 3 the value part reads A15-B3.
        String strUser = "用户ID：" + "A" + MainApp.userInfo.m_UserID + "-B" + MainApp.bookInfo.m_BookID;
        TextView tvUser = rootView.findViewById(R.id.tvUser);
        tvUser.setText(strUser);

        // One handler serves every clickable view and tells them apart by view ID. llProduct and
        // llRecommend are registered only when the checks below allow it.
        ClickHandler clickHandler = new ClickHandler();
        llPolicy.setOnClickListener(clickHandler);
        llLicense.setOnClickListener(clickHandler);
        policyView1.setOnClickListener(clickHandler);
        policyView2.setOnClickListener(clickHandler);
        // Paint.setFlags replaces the whole flag set, so antialiasing is turned back on right
        // after each link is underlined.
        policyView1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyView1.getPaint().setAntiAlias(true);
        policyView2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyView2.getPaint().setAntiAlias(true);

        ImageView ivProduct = rootView.findViewById(R.id.ivProduct);
        // For book 137 the product icon is hidden and llProduct gets no listener; onClick repeats
        // the same book ID check.
        if (MainApp.bookInfo.m_BookID == 137) {
            ivProduct.setVisibility(View.INVISIBLE);
        } else {
            ivProduct.setVisibility(View.VISIBLE);
            llProduct.setOnClickListener(clickHandler);
        }

        // The recommend row is kept only when MainApp.adsDisabled is false or the book is activated.
        // Otherwise it is removed from the layout entirely.
        if (!MainApp.adsDisabled || MainApp.bookInfo.m_actived) {
            llRecommend.setOnClickListener(clickHandler);
        } else {
            llRecommend.setVisibility(View.GONE);
        }

        TextView tvName = rootView.findViewById(R.id.tvAppname);
        tvName.setText(getString(R.string.app_name));
        final ImageView ivQRCode = rootView.findViewById(R.id.ivQRCode);
        // The QR view stays invisible until an image is loaded from the cache or generated.
        ivQRCode.setVisibility(View.INVISIBLE);
        String category = appDir + "img_appqcode.jpg";
        final File qrFile = new File(category);
        if (!qrFile.exists()) {
            // Generate the QR code once in the background and cache it on disk
            new Thread() {
                public void run() {
                    try {
                        // createNewFile reserves the path by making an empty file. If it returns
                        // false, nothing is generated on this visit and the QR view stays hidden.
                        if (qrFile.createNewFile()) {
                            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                            // Renders a 200 by 200 code, passing colorPrimaryDark and the logo_bar
                            // drawable into AudioConverter.createQrCode.
                            final Bitmap bitmap = AudioConverter.createQrCode("https://app.example/v2/Ufiles/wxlink?appid=com.example.reader", 200, 200, "UTF-8", "H", "0", getResources().getColor(R.color.colorPrimaryDark), 0, logo, 0.2f);
                            if (bitmap != null) {
                                FileOutputStream fos = new FileOutputStream(qrFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                // The bitmap reaches the view through post because this code runs
                                // on the worker thread, and views may only be changed on the UI
                                // thread.
                                ivQRCode.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivQRCode.setImageBitmap(bitmap);
                                        ivQRCode.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // Deleting the empty placeholder after a null bitmap or an
                                // IOException lets the next visit try again instead of finding an
                                // empty file.
                                qrFile.delete();
                            }
                        }
                    } catch (IOException e) {
                        qrFile.delete();
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            // A cached file is shown at once by URI, without regenerating it.
            Uri uri = Uri.fromFile(qrFile);
            ivQRCode.setImageURI(uri);
            ivQRCode.setVisibility(View.VISIBLE);
        }
    }

    public class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Overlays are dismissed before any click is handled, including clicks that only
            // toggle the policy links.
            activity.dismissOverlays();
            int vid = v.getId();
            // Toggles the two policy links between visible and gone, and flips the arrow between
            // down and up to match.
            if (vid == R.id.llPolicy) {
                if (policyView1.getVisibility() == View.VISIBLE &&  policyView1.getVisibility() == View.VISIBLE) {
                    policyView1.setVisibility(View.GONE);
                    policyView2.setVisibility(View.GONE);
                    policyArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    policyArrow.setImageResource(R.drawable.ic_arrow_up);
                    policyView1.setVisibility(View.VISIBLE);
                    policyView2.setVisibility(View.VISIBLE);
                }
            } else if (vid == R.id.llLicense) {
                // Requests the license HTML with action code 102, which onDataReceived maps to
                // LicenseLoader.
                HttpRequestTask task = new HttpRequestTask(activity);
                task.loadHtml(String.valueOf(102), getString(R.string.license_file));
            } else if (vid == R.id.llProduct) {
                if (MainApp.bookInfo.m_BookID != 137) {
                    activity.navController.navigate(R.id.id_selectBook);
                }
            } else if (vid == R.id.llRecommend) {
                // Shares a webpage message through IWXAPI. The app ID is registered, the title
                // doubles as the description, and the launcher icon is scaled to a 96 by 96
                // thumbnail. m_WXstate on userInfo is set to Share plus 8 random characters before
                // the request is sent with scene 0.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);
                api.registerApp(MainApp.wxAppId);
                final String webUrl = "https://mp.weixin.qq.com/s/utLkMIWWdb3TKfhkWJOo_Q";
                WXWebpageObject pageObject = new WXWebpageObject();
                pageObject.webpageUrl = webUrl;
                WXMediaMessage message = new WXMediaMessage(pageObject);
                message.title = getString(R.string.app_name) + "App下载链接";
                message.description = message.title;
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 96, 96, true);
                message.thumbData = AudioConverter.bitmapToBytes(thumbBmp, true);
                MainApp.userInfo.m_WXstate = new StringBuilder("Share").append(AudioConverter.randomString(8)).toString();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = AudioConverter.buildTransaction("webpage");
                req.message = message;
                req.scene = 0;
                api.sendReq(req);
            } else if (vid == R.id.tvPolicy_1) {
                // The first policy link uses action code 101, which onDataReceived maps to
                // PolicyLoader.
                HttpRequestTask task = new HttpRequestTask(activity);
                task.loadHtml(String.valueOf(101), getString(R.string.policy_file));
            } else if (vid == R.id.tvPolicy_2) {
                // The second policy link uses action code 108, which onDataReceived maps to
                // KidsLoader.
                HttpRequestTask task = new HttpRequestTask(activity);
                task.loadHtml(String.valueOf(108), getString(R.string.kids_file));
            }
        }
    }

}
