/*
 * Base AppCompat activity that registers itself with the shared event bus for its created lifetime
 * and installs itself as its layout inflater's view factory. Every tag this activity's inflater
 * reads passes through onCreateView, which builds the view by reflection from a constructor cache
 * shared by all instances. A null result lets the inflater fall back to its own view creation.
 * paused tracks the window between onPause and onResume and blocks back presses inside it.
 * registered mirrors the bus registration.
 */
package com.telnero.ecard.framework.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.telnero.ecard.model.event.BusProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class EventBusActivity extends AppCompatActivity implements LayoutInflaterFactory {
    protected boolean active = true;
    protected boolean paused = false;
    protected boolean registered = false;

    /**
     * The two-argument constructor that every inflatable View exposes.
     */
    static final Class<?>[] VIEW_CONSTRUCTOR_SIGNATURE = new Class[]{
            Context.class, AttributeSet.class };

    /**
     * Keyed by the tag name as written, before any prefix, so "TextView" and "a.b.MyView" never
     * collide. Only successful lookups are stored, so a failing name is retried on every
     * inflation.
     */
    private static final Map<String, Constructor<? extends View>> CONSTRUCTOR_CACHE =
            new HashMap<String, Constructor<? extends View>>();

    /** 创建View的参数 */
    private final Object[] constructorArgs = new Object[2];


    /**
     * A "view" tag is resolved to its class attribute. Names without a dot get the android.widget.
     * prefix: "Button" loads android.widget.Button, while "View" tries android.widget.View, fails,
     * and returns null so the inflater creates it. Any exception, including a missing class
     * attribute, yields null.
     */
    private View createView(Context context, String name, AttributeSet attrs) {
        if (name.equals("view")) {
            name = attrs.getAttributeValue(null, "class");
        }

        try {
            // 设置构造方法的参数
            this.constructorArgs[0] = context;
            this.constructorArgs[1] = attrs;
            View view;
            // 判断类名中是否包含"."
            if (-1 == name.indexOf('.')) {
                // 系统View没有包名，添加系统View的包名
                view = this.createViewByName(context, name, "android.widget.");
            } else {
                view = this.createViewByName(context, name, null);
            }
            return view;
        } catch (Exception e) {
            return null;
        } finally {
            /** 重置生成View的参数 */
            this.constructorArgs[0] = null;
            // Cleared in finally so the shared array does not keep a context or attribute set
            // alive after inflation.
            this.constructorArgs[1] = null;
        }
    }

    /**
     * 生成View
     */
    private View createViewByName(Context context, String clazz, String prefix) throws ClassNotFoundException, InflateException {

        // Reflection is done once per name. asSubclass rejects classes that are not Views, and
        // getConstructor rejects classes without a public (Context, AttributeSet) constructor.
        // Both cases end in null.
        Constructor<? extends View> constructor = CONSTRUCTOR_CACHE.get(clazz);

            try {
                if (constructor == null) {
                    // 如果指定了前缀，那么是反射系统类生成View，类名为：prefix+name
                    Class<? extends View> clazzCls = context.getClassLoader().loadClass(
                            prefix != null ? (prefix + clazz) : clazz).asSubclass(View.class);
                    // 获取指定的构造方法
                    constructor = clazzCls.getConstructor(VIEW_CONSTRUCTOR_SIGNATURE);
                    // 缓存起来
                    CONSTRUCTOR_CACHE.put(clazz, constructor);
                }
                // 设置可以从外部访问
                constructor.setAccessible(true);
                // 反射生成View
                View view = constructor.newInstance(this.constructorArgs);

                return view;
            } catch (Exception e) {
            }

        return null;
    }


    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored between onPause and onResume.
        if (!paused) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate. An inflater accepts only one factory, and AppCompat's
        // setup would otherwise install its own.
        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), this);
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and undone in onDestroy. The registered flag reports
        // which side of that window the activity is on.
        BusProvider.getBus().register(this);
        registered = true;

        // On API 19 and above the status bar is made translucent.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return this.createView(context, name, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered only after super.onDestroy, so bus subscriptions stay live through the
        // framework's teardown.
        BusProvider.getBus().unregister(this);
        registered = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
