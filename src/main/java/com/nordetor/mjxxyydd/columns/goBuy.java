/*
 * Runs a book purchase screen with two tabs, a buy page and an order history list. onViewCreated
 * asks the server for book detail, and onDataReceived handles each reply by its fid. fid 5 fills
 * the prices and feature table. fid 6 or 8 launches a WeChat payment from a prepay order. fid 10
 * or 11 runs an Alipay payment on a worker thread, whose result comes back through
 * PayResultHandler. fid 7 fills the history list through OrderListAdapter. salePrice, in cents and
 * set by the detail reply, is what the three pay buttons send or forward, and onResume brings the
 * price label and buttons back in line with MainApp.bookInfo.m_actived each time the screen
 * returns.
 */
package com.nordetor.mjxxyydd.columns;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.aliapi.Alipayresult;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.qcode.Qcodepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class goBuy extends HostFragment {
    public ScrollView buyScroll;
    public ListView orderList;
    public TableLayout contentTable;
    public TextView oldPriceView;
    /**
     * Holds the formatted original-price label built by the fid 5 branch, for example "原价：19.90".
     * onViewCreated sets it to empty and onResume shows it again.
     */
    public String oldPrice;
    public Button wxBuyButton,aliBuyButton,codePayButton;
    public TextView bookDetail;
    /**
     * Sale price in cents, read from index 2 of the fid 5 reply, defaulting to 9999 when absent.
     * The WeChat and Alipay requests send it as saleprice, and the QR button forwards it to
     * Qcodepay.
     */
    public int salePrice;
    /**
     * Replaced on each fid 10/11 reply and read by the Alipay worker thread, which posts its
     * result map here.
     */
    public Handler payHandler;
    /**
     * One history row, built from one entry of a fid 7 reply. bookId and faceFile locate the
     * cached cover, and faceUrl is where the cover is downloaded from when that cache is empty.
     */
    public static class OrderItem{
        public String bookName,faceFile,tradeNo,payDate,validDate,payType;
        public int bookId;
        public String faceUrl;
    }
    /**
     * Binds the history list. Rows are recycled through ViewHolder tags, and each cover is either
     * decoded from disk or fetched asynchronously.
     */
    public static class OrderListAdapter extends BaseAdapter {
        public ArrayList<OrderItem> orders;
        public LayoutInflater inflater;
        public OrderListAdapter(Context c, ArrayList<OrderItem> orders) {
            this.orders = orders;
            this.inflater = LayoutInflater.from(c);
        }
        /**
         * Caches a row's child views so a recycled row skips the findViewById lookups.
         */
        public static class ViewHolder {
            public ImageView bookImage;
            public TextView bookName;
            public TextView payDate;
            public TextView validDate;
            public TextView tradeNo;
            public TextView userType;
        }
        @Override
        public int getCount() {
            return this.orders.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderListAdapter.ViewHolder viewHolder;
            OrderItem key;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_orderlist, parent, false);
                key = this.orders.get(position);
                viewHolder = new OrderListAdapter.ViewHolder();
                viewHolder.bookImage = convertView.findViewById(R.id.imgBook);
                viewHolder.bookName = convertView.findViewById(R.id.tvBookname);
                viewHolder.payDate = convertView.findViewById(R.id.tvPaydate);
                viewHolder.validDate = convertView.findViewById(R.id.tvValiddate);
                viewHolder.tradeNo = convertView.findViewById(R.id.tvTradeno);
                viewHolder.userType = convertView.findViewById(R.id.tvUsertype);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OrderListAdapter.ViewHolder) convertView.getTag();
                key = this.orders.get(position);
            }
            // The cover path follows filesPath/book<bookId>/face/<faceFile>, so book 12 with
            // faceFile a.jpg gives filesPath/book12/face/a.jpg. The fid 7 branch creates that
            // directory before the order is added to the list.
            String faceName = MainApp.filesPath+"/book"+key.bookId+"/face/"+key.faceFile;
            // The ImageView is tagged with the path it should show, so the async callback can tell
            // when a recycled row has since been bound to another order.
            viewHolder.bookImage.setTag(faceName);
            File bookFace = new File(faceName);
            // A missing, non-regular or zero-length file counts as not cached, so an empty cover
            // file is fetched again.
            if (!(bookFace.exists()&&bookFace.isFile()&&(bookFace.length()>0))) {
                // download the cover when it is not cached yet
                @SuppressLint("StaticFieldLeak")
                BitmapLoader bitmapLoader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The bitmap is only applied if the row still shows this order. Without
                        // this check, a late download for a row scrolled away would overwrite
                        // another order's cover.
                        if (faceName.equals(viewHolder.bookImage.getTag())) viewHolder.bookImage.setImageBitmap(bitmap);
                    }
                },true);
                // Runs on HttpRequestTask's shared cachedPool, passing the source URL first and
                // the destination path second.
                bitmapLoader.executeOnExecutor(HttpRequestTask.cachedPool, key.faceUrl, faceName);
            } else {
                // A cached cover is decoded synchronously on the UI thread.
                viewHolder.bookImage.setImageBitmap(BitmapFactory.decodeFile(faceName));
            }
            viewHolder.bookName.setText(key.bookName);
            // Each line joins a fixed label with the raw server string. Dates and the pay type are
            // not reformatted here.
            viewHolder.payDate.setText(AppUtils.newBuilder("付款时间：").append(key.payDate).toString());
            viewHolder.validDate.setText(AppUtils.newBuilder("有效期：").append(key.validDate).toString());
            viewHolder.tradeNo.setText(AppUtils.newBuilder("单号：").append(key.tradeNo).toString());
            viewHolder.userType.setText(AppUtils.newBuilder("支付方式：").append(key.payType).toString());
            return convertView;
        }
    }
    @SuppressLint("HandlerLeak")
    public class	PayResultHandler	extends	Handler{
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is acted on, and that is the code the pay worker in onDataReceived
            // sends.
            if (msg.what == 1) {
                // status stays null when the map is null or has no resultStatus key. The result
                // screen is still opened in that case, with a null RESULT extra.
                String status = null;
                @SuppressWarnings("unchecked")
                Map<String, String> payResult = (Map<String, String>)msg.obj;
                if (payResult != null) {
                    for (String key : payResult.keySet()) {
                        final String value;
                        if (TextUtils.equals(key, "resultStatus")) {
                            status = payResult.get(key);
                        }
                        else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                            value = payResult.get(key);
                        }
                    }
                }
                Intent result = new Intent(activity, Alipayresult.class);
                result.putExtra("RESULT", status);
                startActivity(result);
            }
        }
    }
    @Override
    @SuppressLint("RtlHardcoded")
    public void onDataReceived(int fid,String s1,JSONArray jsonArray,String s2,byte[] datas){
        if (fid==5) {
            final String oldPrice;
            String[] userOrder;
            final int bookPrice;
            final String detail;
            final String plist;
            final int uprice;
            final String utime,vtime;
            StringBuilder text;
            TableRow tr;
            TextView cnt;
            Drawable drawable;
            TextView tvNewPrice;

            // Index 0 is a status flag. A value of 0 shows the purchase dialog and navigates to
            // the home destination.
            int r=jsonArray.optInt(0,0);
            if (r==0){
                new PurchaseDialog(activity).show();
                activity.navController.navigate(R.id.id_home);
            }
            // Reply layout: 1 is the list price and 2 the sale price, both in cents with 9999 if
            // absent; 3 is the HTML detail; 4 is the feature lines joined by CRLF; 5 is the amount
            // this user paid in cents, -1 if absent; 6 is the pay time; 7 is the valid-until date.
            bookPrice = jsonArray.optInt(1,9999);
            salePrice = jsonArray.optInt(2,9999);
            detail=jsonArray.optString(3,"");
            plist=jsonArray.optString(4, "");
            uprice=jsonArray.optInt(5, -1);
            utime=jsonArray.optString(6, "");
            vtime=jsonArray.optString(7, "");

            bookDetail.setText(Html.fromHtml(detail));
            // prices arrive in cents and are shown as yuan
            if (bookPrice>=100){
                oldPrice=String.valueOf(bookPrice);
                text=AppUtils.newBuilder("原价：").append(oldPrice.substring(0,oldPrice.length()-2)).append(".");
            }else {
                oldPrice=String.valueOf(100+bookPrice);
                text=AppUtils.newBuilder("原价：0.");
            }
            // Both branches finish by appending the last two digits, so this.oldPrice receives the
            // full label, while the local oldPrice holds only the digit string.
            this.oldPrice=text.append(oldPrice.substring(oldPrice.length()-2)).toString();
            tvNewPrice=rootView.findViewById(R.id.tvNewprice);
            // For a book already bought, the struck price is replaced by a plain "already bought"
            // line, the sale price is hidden, and the table lists what the user paid instead of
            // the feature lines.
            if (MainApp.bookInfo.m_actived){
                oldPriceView.setPaintFlags(oldPriceView.getPaintFlags()&(~ Paint.STRIKE_THRU_TEXT_FLAG));
                oldPriceView.setText("本书您已购买");
                tvNewPrice.setVisibility(View.INVISIBLE);
                // The paid amount uses the same cents slicing. Any negative uprice, including the
                // -1 default when index 5 is absent, shows ￥0.00.
                if (uprice>=100){
                    String curPrice=String.valueOf(uprice);
                    text=AppUtils.newBuilder("￥").append(curPrice.substring(0,curPrice.length()-2)).append(".").append(curPrice.substring(curPrice.length()-2));
                }else if (uprice>=0){
                    String curPrice=String.valueOf(100+uprice);
                    text=AppUtils.newBuilder("￥0.").append(curPrice.substring(curPrice.length()-2));
                }else{
                    text = new StringBuilder("￥0.00");
                }
                userOrder=new String[]{
                        AppUtils.concat("支付金额：",text.toString()),
                        AppUtils.concat("支付时间：",utime),
                        AppUtils.concat("有效日期：",vtime)
                };
            }else{
                // The struck original price is shown only when it exceeds the sale price by more
                // than 50 cents. With 1990 against 1900 it is shown, since 1990 > 1950. With 1990
                // against 1950 it is hidden.
                if (bookPrice>salePrice+50){
                    oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceView.setText(this.oldPrice);
                    oldPriceView.setVisibility(View.VISIBLE);
                }else{
                    oldPriceView.setVisibility(View.GONE);
                }
                tvNewPrice.setVisibility(View.VISIBLE);
                // salePrice 350 gives ￥3.50, and 80 gives ￥0.80 through "180".
                if (salePrice>=100){
                    String curPrice=String.valueOf(salePrice);
                    text=AppUtils.newBuilder("￥").append(curPrice.substring(0,curPrice.length()-2)).append(".").append(curPrice.substring(curPrice.length()-2));
                }else{
                    String curPrice=String.valueOf(100+salePrice);
                    text=AppUtils.newBuilder("￥0.").append(curPrice.substring(curPrice.length()-2));
                }
                tvNewPrice.setText(text.toString());
                // Each CRLF-separated line of index 4 becomes one feature row. Empty pieces, for
                // example from a trailing separator, are skipped by the loop below.
                userOrder = plist.split("\r\n");
            }
            // Each non-empty line is appended to contentTable as its own TableRow, holding a
            // TextView with an indicator icon on its leading side.
            for (String u:userOrder){
                if (u.length()>0){
                    tr = new TableRow(activity);
                    cnt = new TextView(activity);
                    cnt.setLineSpacing(0.0f,1.2f);
                    cnt.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    cnt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    cnt.setText(u);
                    cnt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    drawable = getResources().getDrawable(R.drawable.ic_icon_indicator);
                    // setBounds is needed because setCompoundDrawables draws the drawable at the
                    // bounds it already has, unlike setCompoundDrawablesWithIntrinsicBounds; here
                    // that means a 28dp square.
                    drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp28),getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                    cnt.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    cnt.setCompoundDrawables(drawable,null,null,null);
                    tr.addView(cnt);
                    contentTable.addView(tr);
                }
            }
        }else if ((fid==6)||(fid==8)){
            // WeChat prepay reply: index 0 must be 0 and index 1 "success", otherwise nothing
            // happens. Index 2 is the trade number, stored for later, and index 3 is the order
            // object.
            int r=jsonArray.optInt(0,-1);
            String msg=jsonArray.optString(1,"");
            if ((r==0)&&msg.equals("success")){
                MainApp.userInfo.m_CurTradeNo=jsonArray.optString(2,"");
                JSONObject ret=jsonArray.optJSONObject(3);
                if (ret!=null){
                    String msg1;
                    // A missing return_code or result_code counts as SUCCESS, so only an explicit
                    // other value leads to the toast. A null order object shows nothing at all.
                    String rs=ret.optString("return_code","SUCCESS");
                    if (rs.equals("SUCCESS")){
                        rs=ret.optString("result_code","SUCCESS");
                        if (rs.equals("SUCCESS")){
                            //调起微信支付
                            String AppId=ret.optString("appid");
                            String NonceStr=ret.optString("noncestr");
                            String Package=ret.optString("package");
                            String PartnerId=ret.optString("partnerid");
                            String PrepayId=ret.optString("prepayid");
                            String TimeStamp=ret.optString("timestamp");
                            String Sign=ret.optString("sign");
                            IWXAPI iwxapi;
                            // The API is created and registered with the appid from the order
                            // object. If AudioConverter.isWxAppUsable rejects it, the method
                            // returns without sending.
                            iwxapi = WXAPIFactory.createWXAPI(activity, AppId);
                            iwxapi.registerApp(AppId);
                            if (!AudioConverter.isWxAppUsable(iwxapi)) return;
                            PayReq request = new PayReq();
                            request.appId=AppId;
                            request.nonceStr=NonceStr;
                            request.packageValue=Package;
                            request.partnerId=PartnerId;
                            request.prepayId=PrepayId;
                            request.timeStamp=TimeStamp;
                            request.sign=Sign;
                            // sendReq hands the signed request to the WeChat app, and this return
                            // skips the error toast below.
                            iwxapi.sendReq(request);
                            return;
                        }else{
                            msg1=ret.optString("err_code_des","微信支付失败。");
                        }
                    }else{
                        msg1=ret.optString("return_msg","微信支付调用返回错误。");
                    }
                    // msg1 holds err_code_des for a failed result_code, or return_msg for a failed
                    // return_code, each with a fixed fallback text.
                    Toast.makeText(activity, msg1,Toast.LENGTH_LONG).show();
                }
            }
        }else if (fid==7){
            if (jsonArray!=null){
                try{
                    ArrayList<OrderItem> orders=new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entry layout: 0 and 1 are joined with a space as the book name, 2 is the
                        // cover file name, 3 the trade number, 4 the pay date, 5 the valid date, 8
                        // the pay type code, 9 the book id and 10 the cover URL.
                        JSONArray pJA=jsonArray.getJSONArray(i);
                        String pString=pJA.optString(0,"");
                        String qString=pJA.optString(1,"");
                        String mString=pJA.optString(2, "");
                        String pNumber=pJA.optString(3, "");
                        String pDate=pJA.optString(4, "");
                        String vDate=pJA.optString(5, "");
                        int userId=pJA.optInt(6, -1);
                        int bookId1=pJA.optInt(7, 0);
                        int pType=pJA.optInt(8, 0);
                        int bookId=pJA.optInt(9, 0);
                        String bookPhoto=pJA.optString(10,"");

                        String bookfaceName=MainApp.filesPath+"/book"+bookId+"/face/";
                        File face=new File(bookfaceName);
                        // The cover directory is created up front, before the row is shown. If it
                        // cannot be made, that order is left out of the list.
                        if (!face.exists()){
                            if (!face.mkdirs()) continue;
                        }
                        OrderItem order=new OrderItem();
                        order.bookName=pString+" "+qString;
                        order.faceFile=mString;
                        order.tradeNo=pNumber;
                        order.payDate=pDate;
                        order.validDate=vDate;
                        // Pay type codes 0 to 3, 99 and 101 map to fixed labels, and any other
                        // code gets the unknown label.
                        if (pType==0) order.payType="微信支付";
                        else if (pType==1) order.payType="支付宝支付";
                        else if (pType==2) order.payType="微信扫码";
                        else if (pType==3) order.payType="支付宝扫码";
                        else if (pType==99) order.payType="客服手动生成";
                        else if (pType==101) order.payType="验证码";
                        else order.payType="未知";
                        order.bookId=bookId;
                        order.faceUrl=bookPhoto;
                        orders.add(order);
                    }
                    // When no orders are built, the list keeps whatever adapter it had before, and
                    // a toast is shown.
                    if (orders.size()>0){
                        orderList.setAdapter(new OrderListAdapter(getActivity(), orders));
                    }else{
                        Toast.makeText(activity,"您没有任何历史订单。",Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The waiting popup opened by the history tab is dismissed whether or not parsing
            // worked, and also when jsonArray is null.
            if (popup!=null){
                popup.dismiss();
                popup=null;
            }
        }else if ((fid==10)||(fid==11)){
            final String payInfo;
            // Alipay reply: index 0 is the trade number, and index 1 is the signed order string,
            // or "FAIL" when absent.
            final String order=jsonArray.optString(0, "");
            payInfo = jsonArray.optString(1, "FAIL");
            // The no-argument Handler constructor binds to the looper of the thread running this
            // callback, so PayResultHandler acts on that thread rather than on the worker.
            payHandler=new PayResultHandler();
            // On FAIL, no payment starts and nothing is shown.
            if (!payInfo.equals("FAIL")){
                MainApp.userInfo.m_CurTradeNo=order;
                Runnable payRunnable=new Runnable() {
                    @Override
                    public void run() {
                        // payV2 blocks until the Alipay flow finishes, which is why it runs on its
                        // own thread instead of the thread running this callback.
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(payInfo,true);
                        Message msg=new Message();
                        msg.what=1;
                        msg.obj=result;
                        // The result map is posted back with what 1, the only code
                        // PayResultHandler handles.
                        payHandler.sendMessage(msg);
                    }
                };
                Thread payThread=new Thread(payRunnable);
                payThread.start();
            }
        }
    }

    /**
     * Unless the book is already active, requests a WeChat prepay order with funcid 6, marketid A,
     * bookid, saleprice and deviceid. The prepay reply is handled by the fid 6 or 8 branch of
     * onDataReceived.
     */
    public class WxPayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (MainApp.bookInfo.m_actived){
                Toast.makeText(activity,"本用户已经购买此书，请勿重复购买。",Toast.LENGTH_SHORT).show();
            }else{
                HttpRequestTask requestTask=new HttpRequestTask(activity);
                String fid = String.valueOf(6);
                // saleprice is sent as a decimal string of cents, for example "1900" for 19.00.
                String saleNow=String.valueOf(salePrice);
                HashMap<String, String> params = AppUtils.mapOf("funcid", fid,"marketid","A");
                AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid","saleprice",saleNow);
                params.put("deviceid",MainApp.deviceId);
                requestTask.addCommonParams(params);
                requestTask.mode=1;
                requestTask.url="https://app.vendor.example/v2/WXpay/wxreqpay";
                requestTask.executeOnExecutor(requestTask.cachedPool);
            }
        }
    }
    /**
     * Same request shape as the WeChat button but with funcid 10. The fid 10 or 11 branch of
     * onDataReceived runs the Alipay task from the reply.
     */
    public class AliPayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (MainApp.bookInfo.m_actived){
                Toast.makeText(activity,"本用户已经购买此书，请勿重复购买。",Toast.LENGTH_SHORT).show();
            }else{
                HttpRequestTask requestTask=new HttpRequestTask(activity);
                String fid = String.valueOf(10);
                String saleNow=String.valueOf(salePrice);
                HashMap<String, String> params = AppUtils.mapOf("funcid", fid,"marketid","A");
                AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid","saleprice",saleNow);
                params.put("deviceid",MainApp.deviceId);
                requestTask.addCommonParams(params);
                requestTask.mode=1;
                requestTask.url="https://app.vendor.example/v2/ALIpay/alireqpay";
                requestTask.executeOnExecutor(requestTask.cachedPool);
            }
        }
    }
    /**
     * Opens the QR pay screen with salePrice as a string extra. Unlike the other two buttons it
     * does not check m_actived, but onResume hides all three buttons for an active book.
     */
    public class QrPayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent qr = new Intent(activity, Qcodepay.class);
            qr.putExtra("saleprice",String.valueOf(salePrice));
            startActivity(qr);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        currentPath = "GoBuy";
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName,"激活使用");
        // The detail request (funcid 5 with bookid) is sent before the views below are looked up.
        // The fid 5 branch later fills contentTable, bookDetail and the price labels.
        HttpRequestTask requestTask=new HttpRequestTask(activity);
        HashMap<String, String> params = AppUtils.mapOf("funcid", String.valueOf(5));
        AppUtils.putAndAttach(MainApp.bookInfo.m_BookID, params, "bookid", requestTask, params);
        requestTask.mode=1;
        requestTask.url="https://app.vendor.example/v2/bookdata/bookdetail";
        requestTask.executeOnExecutor(requestTask.cachedPool);

        contentTable=rootView.findViewById(R.id.tbContentlist);
        bookDetail=rootView.findViewById(R.id.tvBookDetail);
        buyScroll=rootView.findViewById(R.id.svBuy);
        orderList=rootView.findViewById(R.id.lvOrderlist);
        // The buy page is the starting view, and the list stays hidden until the history tab is
        // chosen.
        orderList.setVisibility(View.GONE);
        TabLayout tabLayout=rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tab1=tabLayout.getTabAt(0);
        TabLayout.Tab tab2=tabLayout.getTabAt(1);
        if (tab1!=null) tab1.setText("付费购买");
        if (tab2!=null) tab2.setText("历史订单");
        // Tabs are told apart by their label text, so the comparison below must match the label
        // set on tab 0.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence text=tab!=null?tab.getText():null;
                String btn=text!=null?text.toString():"";
                if (btn.equals("付费购买")){
                    buyScroll.setVisibility(View.VISIBLE);
                    orderList.setVisibility(View.GONE);
                }else{
                    // Every selection of the history tab shows a waiting popup and fetches the
                    // orders again with funcid 7. The fid 7 branch or onDestroyView dismisses the
                    // popup.
                    popup = new PopupWindow();
                    popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(true);
                    View contentView= View.inflate(goBuy.this.getActivity(), R.layout.popwindow_waiting,null);
                    popup.setContentView(contentView);
                    popup.showAtLocation(goBuy.this.requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                    HttpRequestTask requestTask=new HttpRequestTask(activity);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("funcid", String.valueOf(7));
                    requestTask.addCommonParams(params);
                    requestTask.mode=1;
                    requestTask.url="https://app.vendor.example/v2/userdata/getpays";
                    requestTask.executeOnExecutor(requestTask.cachedPool);
                    buyScroll.setVisibility(View.GONE);
                    orderList.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Tab 0 is selected after the listener is attached. If it is already selected, TabLayout
        // reports a reselect, which does nothing here, so the visibilities set above remain the
        // starting state.
        tab1=tabLayout.getTabAt(0);
        if (tab1!=null) tab1.select();
        // The cover is decoded from filesPath/app/<m_bookPhoto>, and only when a photo name is
        // set.
        if (MainApp.bookInfo.m_bookPhoto.length()>0){
            Bitmap bookface=BitmapFactory.decodeFile(MainApp.filesPath+"/app/"+MainApp.bookInfo.m_bookPhoto);
            ImageView mJiaImg=rootView.findViewById(R.id.ivBookface);
            mJiaImg.setImageBitmap(bookface);
        }
        TextView tv=rootView.findViewById(R.id.tvBuybook);
        tv.setText(MainApp.bookInfo.m_BookName);
        tv=rootView.findViewById(R.id.tvBuybooksub);
        tv.setText(MainApp.bookInfo.m_GradeSem);
        // Stays empty until the fid 5 reply formats it, so an onResume before that reply shows an
        // empty struck label.
        oldPrice="";
        oldPriceView=rootView.findViewById(R.id.tvOldprice);
        oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        wxBuyButton=rootView.findViewById(R.id.btWXBuy);
        aliBuyButton=rootView.findViewById(R.id.btAliBuy);
        codePayButton=rootView.findViewById(R.id.btCodePay);
        wxBuyButton.setText("微信支付");
        wxBuyButton.setOnClickListener(new WxPayClickListener());
        aliBuyButton.setText("支付宝支付");
        aliBuyButton.setOnClickListener(new AliPayClickListener());
        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new QrPayClickListener());
    }
    /**
     * Dismisses a waiting popup still open when the view goes away, such as leaving during a
     * history fetch.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (popup!=null){
            popup.dismiss();
            popup=null;
        }
    }
    /**
     * Runs each time the screen comes back, including after the pay result or QR screens. If
     * m_actived has become true in the meantime, the struck price and the pay buttons are hidden.
     */
    @Override public void onResume(){
        super.onResume();
        int v;
        if (MainApp.bookInfo.m_actived){
            oldPriceView.setPaintFlags(oldPriceView.getPaintFlags()&(~ Paint.STRIKE_THRU_TEXT_FLAG));
            oldPriceView.setText("本书您已购买");
            // INVISIBLE rather than GONE keeps the buttons' space in the layout.
            v=View.INVISIBLE;
        }else{
            oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.setText(oldPrice);
            v=View.VISIBLE;
        }
        wxBuyButton.setVisibility(v);
        aliBuyButton.setVisibility(v);
        codePayButton.setVisibility(v);
        // Each adjustView call is queued with post, so it runs later on the UI thread, after this
        // callback has returned.
        wxBuyButton.post(new Runnable() {
            @Override
            public void run() {
                AudioConverter.adjustView(wxBuyButton,0);
            }
        });
        aliBuyButton.post(new Runnable() {
            @Override
            public void run() {
                AudioConverter.adjustView(aliBuyButton,0);
            }
        });
        codePayButton.post(new Runnable() {
            @Override
            public void run() {
                AudioConverter.adjustView(codePayButton,0);
            }
        });
    }
}
