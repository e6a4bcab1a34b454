/*
 * A full-width popup with three buttons that send one file: to a WeChat chat through the WeChat
 * SDK, by email through an ACTION_SEND chooser, or to any app through a ShareCompat chooser. The
 * constructor builds the view and registers with WeChat using the WX_APPID meta-data from the
 * app's manifest. Each click records an analytics event and then runs the matching share, always
 * using the file path given at construction.
 */
package com.telnero.ecard.view.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    private String filePath;
    private IWXAPI wxApi;

    public SharePopupWindow(Activity acti, String path) {
        super(acti);
        activity = acti;
        filePath = path;
        initView();
    }

    private Uri getFileUri(String filePath){
        File shareFile = new File(filePath);
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT < 24) {
            fileUri = Uri.fromFile(shareFile);
        } else {
            fileUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                    "com.telnero.ecard.fileProvider", shareFile);
        }
        return fileUri;
    }

    /**
     * Sends the file as a file message to a WeChat chat session, titled with the file name. The
     * current time in ms serves as the transaction id, so each request gets its own. If WeChat is
     * not installed, only a toast is shown.
     */
    private void shareToWeChat() {
        if (!wxApi.isWXAppInstalled()) {
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.weixin_install));
        } else {
            WXFileObject fileObject = new WXFileObject();
            // The whole file is read into memory to fill fileData.
            byte[] data = FileUtils.readBytes(filePath);
            fileObject.fileData = data;
            fileObject.filePath = filePath;
            WXMediaMessage message = new WXMediaMessage(fileObject);
            message.title = FileUtils.getFileName(filePath);
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = message;
            request.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(request);
        }
    }

    private void shareByEmail() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setData(Uri.parse("mailto:"));
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         // 必须要设置这个 flag
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.export_email_title));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.export_email_content));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(filePath));
        sharingIntent.setType("plain/text");
        final Intent chooserIntent = Intent.createChooser(sharingIntent, FileUtils.getFileName(filePath));
        // The chooser is started from the application context, not the activity, so it also needs
        // FLAG_ACTIVITY_NEW_TASK; starting an activity from a non-activity context without that
        // flag throws.
        activity.getApplicationContext().startActivity(chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    public void initView() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) activity.getApplicationContext().getSystemService(infService);
        View pop = li.inflate(R.layout.card_patch_manager_share, null);
        setContentView(pop);				// 设置弹出窗体的View
        setFocusable(true);					//设置弹出窗体可点击
        setOutsideTouchable(true); 			// 设置能够点击别的地方取消掉
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // All three buttons go to onClick below, which picks the action by view id.
        pop.findViewById(R.id.iv_share_wechat).setOnClickListener(this);
        pop.findViewById(R.id.iv_share_email).setOnClickListener(this);
        pop.findViewById(R.id.iv_share_more).setOnClickListener(this);

        //send to wx
        ApplicationInfo appInfo = null;
        try {
            // WX_APPID is read from the application's manifest meta-data and registered with the
            // WeChat client before any sendReq call.
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("WX_APPID");
            wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
            wxApi.registerApp(appId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_share_wechat:
                com.umeng.analytics.MobclickAgent.onEvent(activity.getApplicationContext(), "BM0107");
                shareToWeChat();
                break;
            case R.id.iv_share_email:
                com.umeng.analytics.MobclickAgent.onEvent(activity.getApplicationContext(), "BM0108");
                shareByEmail();
                break;
            case R.id.iv_share_more:
                com.umeng.analytics.MobclickAgent.onEvent(activity.getApplicationContext(), "BM0109");
                ShareCompat.IntentBuilder.from(activity).setChooserTitle((CharSequence) FileUtils.getFileName(filePath)).setType("*/*").setStream(getFileUri(filePath)).startChooser();
                break;
        }
    }
}
