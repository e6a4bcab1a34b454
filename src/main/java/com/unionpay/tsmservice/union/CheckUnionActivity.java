/*
 * Offers the client download. The download button logs an analytics event, shows a loading dialog
 * and loads the download page in a WebView that is never placed on screen. When that page first
 * finishes, the URL reported by onPageFinished is fetched on a background thread into a file on
 * external storage. The thread reports to the Handler, which closes the dialog and then either
 * starts the package installer for the file or shows a failure toast. onResume closes the screen
 * once UnionEnvHelper reports the client as installed.
 */
package com.unionpay.tsmservice.union;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckUnionActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageView backInfoView;
    private Button downButtonView;
    private String logTag = "CheckUnionActivity";
    /**
     * The server base comes from the ecard.server system property, with a built-in default; a
     * fixed path and query are appended.
     */
    private final String downloadUrl = System.getProperty("ecard.server", "http://mpay.unionpay.com") + "/getclient?platform=android&type=blewear";
    private final int downloadDoneMsg = 1;
    private final int downloadFailedMsg = 2;
    private LoadingDialog progressDialog = null;
    /**
     * Written by the download thread and read by installApk after the done message arrives.
     */
    private File apkFile;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case downloadDoneMsg:
                    dismissProgress();
                    installApk();
                    break;
                case downloadFailedMsg:
                    dismissProgress();
                    Toast.makeText(context, R.string.union_download_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_union);
        context = this;
        initViews();
    }


    /**
     * The transfer runs on a new thread. Completion and failure reach the screen only through the
     * Handler messages.
     */
    private File downloadApk(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL Url = new URL(url);

                    HttpURLConnection connection = (HttpURLConnection) Url.openConnection();
                    try {
                    connection.setRequestMethod("GET");

                    // Only connecting is bounded, to 5 seconds; no read timeout is set.
                    connection.setConnectTimeout(5 * 1000);
                    // Any status other than 200 becomes an IOException and takes the same failure
                    // path as a network error.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        try {

                        if (inputStream != null) {
                            // The file goes in the external storage root under the URL's last
                            // segment. It is created through FileHelper when absent and otherwise
                            // overwritten.
                            apkFile = buildApkFile(url);
                            FileHelper fileHelper = new FileHelper();
                            if (!fileHelper.fileExists(apkFile.getPath())) {
                                apkFile = fileHelper.createFile(apkFile.getPath());
                            }


                            FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
                            try {
                            int len = -1;
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks until read returns -1, writing only len
                            // bytes each time, because the last chunk is usually short.
                            while (((len = inputStream.read(buffer)) != -1)) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                            fileOutputStream.flush();
                            } finally {
                            // The output file, the input stream and the connection are each closed
                            // in their own finally, innermost first, even when copying throws.
                            fileOutputStream.close();
                            }

                        }
                        } finally {
                        inputStream.close();
                        }
                    } else {
                        throw new IOException("response code " + connection.getResponseCode());
                    }
                    } finally {
                        connection.disconnect();
                    }
                    Log.d("download", "run:  -----------> 已经下载完成");

                    // Sent whenever no exception occurred, including when the input stream was
                    // null and nothing was written.
                    Message msg = handler.obtainMessage();
                    msg.what = downloadDoneMsg;
                    handler.sendMessage(msg);

                } catch (MalformedURLException e) {
                    // A malformed URL posts no message, so the dialog is not closed and no toast
                    // appears.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(downloadFailedMsg);
                }
            }
        }).start();
        return apkFile;
    }

    private void initViews() {
        downButtonView = (Button) findViewById(R.id.btn_download_union);
        downButtonView.setOnClickListener(this);
        backInfoView = (ImageView) findViewById(R.id.imgv_back_check);
        backInfoView.setOnClickListener(this);
    }


    private File buildApkFile(String url) {
        return new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), extractFileName(url));
    }


    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The substring keeps the leading slash: a URL ending in /files/app.apk yields /app.apk, which
     * the File constructor then resolves under the storage directory.
     */
    private String extractFileName(String url) {
        return url.substring(url.lastIndexOf("/"), url.length());
    }

    private void openClientPage() {
        WebView webView = new WebView(this);
        webView.loadUrl(downloadUrl);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Ensures only the first finished page, for example the page after a redirect, is
            // downloaded. Each button press builds a new WebView and client, so the flag resets
            // per press.
            private boolean downloadStarted = false;

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                if (!downloadStarted) {
                    downloadStarted = true;
                    downloadApk(url);
                }


                Log.i("webView", "------------>webView" + "\n");
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }
        });
    }


    /*** 打开APK程序代码****/
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API level 24, a file URI may not be passed to another app, so the file is shared
        // through the app's FileProvider with a read grant. Older levels use the plain file URI
        // with a new-task flag.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFile = FileProvider.getUriForFile(context, "com.telnero.ecard.fileProvider", apkFile);
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgv_back_check:
                finish();
                break;
            case R.id.btn_download_union:
                MobclickAgent.onEvent(this, "OP01_202");
                openClientPage();
                // The loading dialog ignores touches outside it and is closed by the Handler on
                // success or I/O failure.
                progressDialog = new LoadingDialog(context);
                progressDialog.show();
                progressDialog.showLoading();
                progressDialog.setCanceledOnTouchOutside(false);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ending page tracking here pairs with the start in onResume.
        MobclickAgent.onPageEnd("PAY01_2");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check also fires when the user comes back from the installer after installing.
        if (UnionEnvHelper.isUnionPayInstalled(BaseApplication.getAppContext())) {
            finish();
        }
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("PAY01_2");
        Log.d(logTag, "------>onResume: ");
    }
}
