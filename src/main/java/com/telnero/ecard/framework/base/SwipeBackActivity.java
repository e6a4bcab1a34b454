/*
 * Activity base built on the swipe-back library's activity. It has the same reflective view
 * factory as EventBusActivity but no event bus registration and no pause check on back presses. It
 * installs itself as the inflater factory before the parent's onCreate, so every inflated tag goes
 * through createView. createView resolves short names under android.widget. and caches
 * constructors in a static map of its own. Null results leave creation to the inflater. On API 19
 * and above the status bar is also made translucent.
 */
package com.telnero.ecard.framework.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class SwipeBackActivity extends me.imid.swipebacklayout.lib.app.SwipeBackActivity implements LayoutInflaterFactory {

    static final Class<?>[] VIEW_CONSTRUCTOR_SIGNATURE = new Class[]{
            Context.class, AttributeSet.class };

    /**
     * Separate from EventBusActivity's cache. It is keyed by the unprefixed name and filled only
     * on success.
     */
    private static final Map<String, Constructor<? extends View>> CONSTRUCTOR_CACHE =
            new HashMap<String, Constructor<? extends View>>();

    /** 创建View的参数 */
    private final Object[] constructorArgs = new Object[2];


    /**
     * Follows the same rules as EventBusActivity: "view" tags take their class attribute, and
     * dotless names such as "ImageView" become android.widget.ImageView. Any failure returns null
     * for the inflater to handle, and the shared argument array is emptied in finally.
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
            this.constructorArgs[1] = null;
        }
    }

    /**
     * 生成View
     */
    private View createViewByName(Context context, String clazz, String prefix) throws ClassNotFoundException, InflateException {

        // Any reflection failure is swallowed and gives null: an unknown class, a non-View class,
        // a missing (Context, AttributeSet) constructor, or a constructor that throws.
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


    @Override
    public void onBackPressed() {
        // Unlike EventBusActivity, back is passed on even while paused.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so this factory claims the inflater first.
        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), this);
        super.onCreate(savedInstanceState);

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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
