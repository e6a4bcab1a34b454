/*
 * Base activity for the card screens that adds swipe-back behaviour, creates layout views itself
 * and tracks whether the app has come back from the background. onCreate makes the activity its
 * own LayoutInflater factory, so every layout tag passes through onCreateView, createViewFromTag
 * and createView, which load the view class by reflection and cache its constructor. The static
 * isActive flag is shared by every instance and subclass. onStop clears it when the card-bag
 * gesture lock is on and no allowed package is in the foreground, and the next onResume sets it
 * again.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.util.LockPatternUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SwipeBackBaseActivity extends SwipeBackActivity implements LayoutInflaterFactory {

    /**
     * Shared across all instances; false means an onStop saw the app leave the foreground, so the
     * next onResume is treated as a return from the background.
     */
    static boolean isActive = false;

    static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class<?>[] { Context.class, AttributeSet.class };

    private static final Map<String, Constructor<? extends View>> CONSTRUCTOR_CACHE = new HashMap<String, Constructor<? extends View>>();

    /**
     * Reused argument array for newInstance; createViewFromTag fills it before creating a view and
     * nulls it afterwards so it does not keep the Context.
     */
    private final Object[] constructorArgs = new Object[2];

    private String cameraPackageName = null;

    /**
     * Finds the package that handles the image-capture intent, so isAppOnForeground can count the
     * camera being in front as still being inside this app. If nothing resolves, cameraPackageName
     * stays null and never matches a process name.
     */
    private void initIntentData() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = this.getPackageManager();

        ResolveInfo resolve = packageManager.resolveActivity(intent, 0);
        if (resolve != null) {
            Logger.error("sqq", resolve.activityInfo.packageName);
            cameraPackageName = resolve.activityInfo.packageName.toString();
        }
    }

    /**
     * 当前应用是否在前台运行
     */
    public boolean isAppOnForeground() {
        // Returns true as soon as a running process is in the foreground and its name is this
        // app's package, the resolved camera package, or one of the listed map, contacts and email
        // packages. Otherwise it returns false, and also when the system gives no process list; a
        // false result lets onStop clear isActive.
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        Logger.error("sqq", "isAppOnFreground   curPackageName = " + packageName);

        for (ActivityManager.RunningAppProcessInfo a : appProcesses) {
            Logger.error("sqq", "isAppOnFreground   a.processName = " + a.processName);
            Logger.error("sqq", "isAppOnFreground   a.importance = " + a.importance);

            if (a.processName.equals(packageName) && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

            if (a.processName.equals(cameraPackageName) && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

            // 百度地图不算从后台进入程序
            if (a.processName.equals("com.baidu.BaiduMap") && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
            // 高德地图也不算
            if (a.processName.equals("com.autonavi.minimap") && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

            // google地图也不算
            if (a.processName.equals("com.google.android.apps.maps") && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

            // 联系人不算从后台进入
            if (a.processName.equals("com.android.contacts") && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
            // 发邮件不算从后台进入
            if (a.processName.equals("com.android.email") && a.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
    *拦截布局文件中创建所有view的请求
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attributes) {
        // Returning null, which createViewFromTag does on any failure, makes the LayoutInflater
        // fall back to its own view creation for that tag.
        return createViewFromTag(context, name, attributes);
    }

    private View createViewFromTag(Context context, String name, AttributeSet attrs) {
        // A tag literally named view carries its real class name in the class attribute.
        if (name.equals("view")) {
            name = attrs.getAttributeValue(null, "class");
        }

        View view = null;
        try {
            constructorArgs[0] = context;
            constructorArgs[1] = attrs;

            // names without a package are framework widgets
            if (-1 == name.indexOf('.')) {
                // Example: TextView is loaded as android.widget.TextView, while com.example.MyView
                // is loaded as written.
                view = createView(context, name, "android.widget.");
            } else {
                view = createView(context, name, null);
            }
        } catch (Exception e) {

        } finally {
            // Cleared in finally so the shared array drops its Context and AttributeSet even when
            // creation throws.
            constructorArgs[0] = null;
            constructorArgs[1] = null;
        }

        return view;
    }

    private View createView(Context context, String name, String prefix) throws ClassNotFoundException, InflateException {
        // Looks up the cache first. On a miss it loads the class through the context's class
        // loader, requires it to be a View subclass, and stores its two-argument constructor under
        // the tag name as written. Any exception, such as a missing class or constructor, is
        // swallowed and yields null.
        Constructor<? extends View> constructor = CONSTRUCTOR_CACHE.get(name);
        Class<? extends View> clazz = null;

        try {
            if (constructor == null) {
                clazz = context.getClassLoader().loadClass(
                        prefix != null ? (prefix + name) : name).asSubclass(View.class);
                constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
                CONSTRUCTOR_CACHE.put(name, constructor);
            }
            constructor.setAccessible(true);
            View view = constructor.newInstance(constructorArgs);

            return view;
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the factory is in place before any layout is
        // inflated; a LayoutInflater accepts a factory only once.
        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), this);
        super.onCreate(savedInstanceState);
        // Resolves the camera package, then marks the card bag as entered; onDestroy clears that
        // mark.
        initIntentData();

        //  卡包
        LockPatternUtils.getInstance(this).setInCardbag(true);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        LockPatternUtils.getInstance(this).setInCardbag(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("TelneroSwipeBackActivity","onResume  isActive = " + isActive);
        // Only the first resume after isActive was cleared passes this check; it sets the flag
        // again so later resumes skip it.
        if(!isActive){
            isActive = true;
            if(!TextUtils.isEmpty(UserInfoHelper.getUserId(this))) {
                Logger.info("TelneroSwipeBackActivity从后台唤醒","onResume  LockPatternUtils.getInstance(activity).isSuccess() = ");
            }

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The background check runs only while the card-bag gesture lock is enabled, so with the
        // lock off isActive is never cleared here.
        if( LockPatternUtils.getInstance(this).isCardbagOpenGesture()){
            Logger.info("CardBagTelneroBaseActivity", "back");
            if(!isAppOnForeground()){
                isActive = false;
            }

        }

    }

}
