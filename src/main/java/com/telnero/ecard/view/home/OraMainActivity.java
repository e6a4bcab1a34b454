/*
 * Start-up activity that initializes the MagicWindow SDK and its link callbacks, then after a
 * short delay routes the user by stored login data: to the login screen, to a phone login, or to
 * the main tabs. targetType is the state shared between the delayed routing runnables and the
 * MLink callbacks, with 0 meaning login and 1 meaning main tabs; a callback that runs before any
 * runnable sets it sees 0. Routing goes through routeToTarget, which hands an incoming link URI to
 * the MLink router or otherwise calls checkYYB and opens the chosen screen when that fails.
 * Bundled templates are copied on background threads once per stored flag, and each resume records
 * the app version and asks for fine location at most once per instance.
 */
package com.telnero.ecard.view.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cn.magicwindow.MLinkAPIFactory;
import cn.magicwindow.MWConfiguration;
import cn.magicwindow.MagicWindowSDK;
import cn.magicwindow.mlink.MLinkCallback;
import cn.magicwindow.mlink.MLinkIntentBuilder;
import cn.magicwindow.mlink.YYBCallback;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.editor.render.PresetPreferences;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.util.SpUtils;

import java.util.Iterator;
import java.util.Map;

public class OraMainActivity extends AppCompatActivity {

    private AspectVideoView videoView;
    /**
     * Playback position saved in onPause and sought back to in onResume.
     */
    private int savedPosition = 0;
    /**
     * Makes the fine location request at most once per activity instance, even when it is denied
     * and onResume runs again.
     */
    private boolean locationRequested = false;

    /**
     * 0 sends to login and 1 to MainTabActivity; set by the delayed runnables just before routing
     * and read by both MLink callbacks.
     */
    private int targetType = 0;

    /**
     * Runs the delayed routing on the main thread; onDestroy clears it so a splash closed early
     * routes nowhere.
     */
    private final Handler routeHandler = new Handler();

    /**
     * Registers two callbacks on MLink APIs made from the application context: a default one that
     * builds an intent for this activity, and one for the "youkong_mLinkKey_AwakeApp" key that
     * opens login or the main tabs by targetType.
     */
    private void registerMLink(Context context) {
        MLinkAPIFactory.createAPI(context.getApplicationContext()).registerDefault(new MLinkCallback() {
            @Override
            public void execute(Map<String, String> keys, Uri keyPath, Context context) {
                Logger.info("OraMainActivity", "registerDefault execute");
                MLinkIntentBuilder.buildIntent(context, OraMainActivity.class);
            }
        });

        MLinkAPIFactory.createAPI(context.getApplicationContext()).register("youkong_mLinkKey_AwakeApp", new MLinkCallback() {
            @Override
            public void execute(Map<String, String> keys, Uri uri, Context context) {
                Logger.info("OraMainActivity", "register execute mType = " + targetType);
                if (targetType == 0) {
                    Intent intent = new Intent(context, OraRegLoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if (targetType == 1) {
                    Intent intent = new Intent(context, MainTabActivity.class);
                    // Every key and value from the link is copied as a string extra on the
                    // main-tab intent.
                    if (keys != null) {
                        Iterator iter = keys.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String key = (String) entry.getKey();
                            String val = (String) entry.getValue();
                            intent.putExtra(key, val);
                            Logger.info("OraMainActivity", "MainTa execute : " + key + " = " + val);
                        }
                    }
                    // The callback context need not be an activity, so NEW_TASK is added to start
                    // from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * onCreate calls this before checkLoginState, so the SDK is set up and the callbacks are
     * registered before any routing reaches MLinkAPIFactory.
     */
    private void initMagicWindow() {
        MWConfiguration configuration = new MWConfiguration(this);
        configuration.setLogEnable(true).setSharePlatform(0);
        MagicWindowSDK.initSDK(configuration);
        registerMLink(this);
    }

    /**
     * Stores the installed versionName under "CurrentVersion" in the "ORA_SystemUpdate"
     * preferences, asynchronously through apply.
     */
    private void saveCurrentVersion() {
        SharedPreferences sp = getSharedPreferences("ORA_SystemUpdate", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String version = getCurrentVersion();
        editor.putString("CurrentVersion", version);
        editor.apply();
    }

    /**
     * Returns "" when no version has been stored yet, which onResume treats as a first run.
     */
    private String getSavedVersion() {
        SharedPreferences sp = getSharedPreferences("ORA_SystemUpdate", MODE_PRIVATE);
        String version = sp.getString("CurrentVersion", "");

        return version;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    private String getCurrentVersion() {
        String version = "";

        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);

            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error("OraMainActivity", "init get system version failed");
        }

        return version;
    }

    /**
     * With no stored user name it routes to login after 2.5 s. With a user, it goes to phone login
     * after 1 s when the per-user "is_register" flag is false and no own card is stored, and to
     * the main tabs after 1 s otherwise; the contacts cache is started at once for any logged-in
     * user.
     */
    private void checkLoginState() {
        ItemEntity itemEntity = LoginDataReader.loadLoginData(this);
        String loginClientid = itemEntity.getMUserName();

        Logger.debug("OraMainActivity", "init loginClientid = " + loginClientid);

        if (TextUtils.isEmpty(loginClientid)) {
            routeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    targetType = 0;
                    finishToLogin();
                }
            }, 2500);

        } else {
            // Reads from a preferences store named "UserInfo_" plus the user name, so each account
            // has its own flags.
            PreferencesHelper helper = new PreferencesHelper(BaseApplication.getAppContext(), "UserInfo_" + loginClientid);
            boolean userRegisteredEver = helper.getBoolean("is_register", false);

            MyCardModel homeCardManager = new MyCardModel(this);
            boolean hasHomeECard = homeCardManager.hasMyCard();

            Logger.debug("OraMainActivity", " isRegister = " + userRegisteredEver + ", hasHomeECard = " + hasHomeECard);

            if (!userRegisteredEver && !homeCardManager.hasMyCard()) {
                final String password = itemEntity.getPassWord();
                // This branch passes the stored password to the phone login and finishes without
                // going through routeToTarget.
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.startLoginWithPhone(BaseApplication.getAppContext(), password);
                        finish();
                    }
                }, 1000);
            } else {
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        targetType = 1;
                        finishToMain();
                    }
                }, 1000);
            }
            ContactCardsCache.getInstance().init(BaseApplication.getAppContext());
        }
    }

    /**
     * Routes, then finishes without a transition animation; finishToMain does the same, and the
     * two differ only in the targetType set before each call.
     */
    private void finishToLogin() {
        routeToTarget();
        finish();
        overridePendingTransition(0, 0);
    }

    private void finishToMain() {
        routeToTarget();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs once per stored flag; the flag is set only after the copy, so a copy cut short repeats
     * on the next launch.
     */
    private void syncDataInBackground() {
        if (!SpUtils.getInstance().getPresetFunctionCards(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils2.createDefaultFunctionTemplateDir();
                    FileUtils2.copyDefaultFunctionTemplates();
                    SpUtils.getInstance().setPresetFunctionCards(BaseApplication.getAppContext(), true);
                }
            }).start();
        }
    }

    /**
     * With a link URI in the launch intent, the MLink router handles it and this activity
     * finishes. Without one, checkYYB decides: onSuccess only finishes, while onFailed opens the
     * screen for targetType from the callback context and then finishes.
     */
    public void routeToTarget() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            MLinkAPIFactory.createAPI(this).router(OraMainActivity.this, getIntent().getData());
            finish();
        } else {
            MLinkAPIFactory.createAPI(this).checkYYB(OraMainActivity.this, new YYBCallback() {
                @Override
                public void onFailed(Context context) {
                    Logger.info("OraMainActivity", "onFailed");
                    if (targetType == 0) {
                        Intent intent = new Intent(context, OraRegLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } else if (targetType == 1) {
                        Intent intent = new Intent(context, MainTabActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                    finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onSuccess() {
                    Logger.info("OraMainActivity", "onSuccess");
                    finish();
                }
            });
        }
    }

    /**
     * Checks the "preset" flag before starting the thread and again inside it, then copies the
     * bundled "editor/template" assets into the card base directory and sets the flag only after
     * the copy.
     */
    public void preloadTemplates() {
        final PresetPreferences presetPreferences = PresetPreferences.getInstance("preset");
        if (!presetPreferences.isPreset()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!presetPreferences.isPreset()) {
                        FileUtils.copyAssetsToDir("editor/template", CardFileUtil.getBaseDir());
                        presetPreferences.setPreset(true);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initMagicWindow();

        checkLoginState();

        preloadTemplates();

        syncDataInBackground();
    }

    /**
     * Removing the pending routing runnables keeps a destroyed splash from starting screens later.
     */
    @Override
    protected void onDestroy() {
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Saves the position only while playing, so a paused video keeps its earlier saved position.
     */
    @Override
    public void onPause() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        }

        super.onPause();
    }

    /**
     * Records the installed version and requests fine location before super.onResume.
     */
    @Override
    public void onResume() {
        String savedVersion = getSavedVersion();
        String currentVersion = getCurrentVersion();

        Logger.error("OraMainActivity", "currentVersion:" + currentVersion);

        // SDK_INT above 22 means API 23 or later, where location must be granted at run time; the
        // request code is 8.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            boolean fineLocationAllowed = (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!fineLocationAllowed && !locationRequested) {
                locationRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
            }
        }

        // First run stores the current version; later an empty current version never overwrites,
        // and a stored one is replaced only when String.compareTo ranks the current one higher,
        // character by character: "2.1" replaces "2.0", but "1.10" does not replace "1.9" because
        // '1' ranks below '9'.
        if (TextUtils.isEmpty(savedVersion)) {
            saveCurrentVersion();

        } else {
            if (!TextUtils.isEmpty(currentVersion)) {
                if (currentVersion.compareTo(savedVersion) > 0) {
                    saveCurrentVersion();
                }
            }
        }

        // Resumes from savedPosition only when not already playing.
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        }

        super.onResume();
    }
}
