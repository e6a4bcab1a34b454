/*
 * Builds the view tree of one card inside an AbsoluteLayout. The constructor sizes the shared
 * CardLayoutConfig from the template and the target position, but only when it is not already laid
 * out. It then scales the card entity to that size and creates the layout. Loading runs
 * synchronously: it applies the template ratio, makes one view per text and image control, sorts
 * the controls by ORDER, and queues a message. That message's handler fills the layout in order
 * and notifies listeners, while the background bitmap is loaded and set through a separate
 * handler.
 */
package com.telnero.ecard.view.editor.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.editor.constant.CardJsonUtil;
import com.telnero.ecard.view.editor.entity.CardPositionEntity;
import com.telnero.ecard.view.editor.entity.ControlsEntity;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.entity.ImageEntity;
import com.telnero.ecard.view.editor.entity.TempEntity;
import com.telnero.ecard.view.editor.entity.TextEntity;
import com.telnero.ecard.view.editor.layout.LabelTextView;
import com.telnero.ecard.view.editor.layout.LinkImageView;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.editor.render.CardLayoutConfig;
import com.telnero.ecard.view.editor.render.EntityViews;
import com.telnero.ecard.view.editor.render.LayoutParamsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CardEditor {
    private Context context;

    private ECardEntity ecard;
    private TempEntity template;
    public AbsoluteLayout layout;
    /**
     * -1 means the orientation has not been read yet; initLayout fills it once.
     */
    private int orientation = -1;
    private HashMap<String, View> viewsById;
    private HashMap<String, ControlsEntity> controlsById;
    /**
     * Holds the controls in ascending ORDER, which is the order their views are added to the
     * layout.
     */
    private ArrayList<ControlsEntity> sortedControls;
    /**
     * A shared singleton; its computed size and offset outlive this editor and are reused by later
     * editors until refresh resets them.
     */
    private CardLayoutConfig screenHelper;
    private String version;

    public CardEditor(Context context, ECardEntity card,
                           CardPositionEntity position,String version) {
        this.context = context;
        screenHelper = CardLayoutConfig.getInstance();
        TempEntity template = card.getTEMP();

        // Only the first editor after a reset computes the layout, from the position's width,
        // height and start point and the template's width and height.
        if (!screenHelper.isLaidOut()) {
            float w = template.WIDTH;
            float h = template.HEIGHT;
            int sw = position.mWidth;
            int sh = position.mHeight;
            screenHelper.setSize(sw, sh);
            screenHelper.setRatio(w, h);
            screenHelper.setOffset(position.mStart_x, position.mStart_y);
            screenHelper.computeLayout();
        }

        // All later steps work on the entity returned by scaleToSize, so the views are built at
        // the computed card size.
        this.ecard = CardJsonUtil.scaleToSize(card, screenHelper.getWidth(),
                screenHelper.getHeight());
        this.version = version;
        initLayout();
    }

    private void initLayout() {
        Configuration configuration = context.getResources()
                .getConfiguration();
        // Landscape is stored as 0; any other configuration is stored as ORIENTATION_PORTRAIT.
        if (orientation == -1) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = 0;
            }
        }
        layout = new AbsoluteLayout(context);

        WindowManager wm = (WindowManager) BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height =wm.getDefaultDisplay().getHeight();
        // The layout spans the whole default display, placed at the offset computed by the shared
        // config.
        LayoutParamsUtil.setBounds(layout, width,
                height, screenHelper.getOffsetX(),
                screenHelper.getOffsetY());

        // runs the task body directly on the calling thread
        new LoadCardTask().doInBackground();
    }

    private void applyTemplate() {
        this.template = this.ecard.TEMP;
        // Sets the ratio again from the template of the scaled entity.
        screenHelper.setRatio(template.WIDTH, template.HEIGHT);
    }

    private void loadControls() {
        this.viewsById = new HashMap<String, View>();
        this.controlsById = new HashMap<String, ControlsEntity>();
        this.sortedControls = new ArrayList<ControlsEntity>();
        // Clears any earlier background before the bitmap for this version is loaded.
        this.layout.setBackgroundDrawable(null);
        // The handler is bound to the calling thread's looper. The posted runnable runs later on
        // that thread, loads the bitmap, and sends it back to the same handler, which sets it as
        // the background.
        final BitmapHandler bitmapHandler = new BitmapHandler(this.layout);
        bitmapHandler.post(new Runnable() {
            public void run() {
                String ver = version;
                Bitmap cardBmp = CardFileUtil.loadBitmap(CardFileUtil.getSelfBgDir(), ver);
                Message msg = bitmapHandler.obtainMessage();
                msg.obj = cardBmp;
                bitmapHandler.sendMessage(msg);
            }
        });

        layout.getLayoutParams();
        ArrayList<TextEntity> texts = ecard.TEXT;
        if (texts != null && texts.size() > 0) {
            String defaultColor = "#ffffff";
            // The version's major number picks the text color: "6.2" gives 6, so black; "7.0"
            // gives white; a null version keeps white.
            if (null != version && Integer.parseInt(version.split("\\.")[0]) <= 6) {
                defaultColor = "#000000";
            }
            for (TextEntity text : texts) {
                // Every text's COLOR is overwritten with this default, whatever value it had
                // before.
                text.COLOR = defaultColor;
                // Maps are keyed by control ID, so a later control with the same ID replaces the
                // earlier one, and images, added last, win over texts.
                controlsById.put(text.ID, text);
                LabelTextView view = EntityViews.createTextView(context, text);
                viewsById.put(text.ID, view);
            }
        }
        ArrayList<ImageEntity> images = ecard.IMAGE;
        if (images != null && images.size() > 0) {
            for (ImageEntity image : images) {
                controlsById.put(image.ID, image);
                LinkImageView imageView = EntityViews.createImageView(context,
                        image, screenHelper);
                viewsById.put(image.ID, imageView);
                // An empty URL hides the link badge; any other URL shows it.
                if (image.URL.equals("")) {
                    imageView.setShowLink(false);
                } else {
                    imageView.setShowLink(true);
                }
                imageView.setAlpha(image.ALPHA);
            }
        }

        // Ties in ORDER keep the HashMap's iteration order, because Collections.sort is stable.
        this.sortedControls.addAll(controlsById.values());
        Collections.sort(sortedControls, new Comparator<ControlsEntity>() {
            @Override
            public int compare(ControlsEntity cont1, ControlsEntity cont2) {
                return compareOrder(cont1, cont2);
            }

            private int compareOrder(ControlsEntity cont1, ControlsEntity cont2) {
                // Ascending ORDER; for example, ORDER 1 sorts before ORDER 3, so it is added first
                // and drawn beneath.
                return cont1.ORDER - cont2.ORDER;
            }
        });
    }

    static class BitmapHandler extends Handler {
        AbsoluteLayout layout;// card view

        BitmapHandler(AbsoluteLayout activity) {
            layout = activity;


        }

        @Override
        public void handleMessage(Message msg) {// fetch the bitmap data
            Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                BitmapDrawable background = new BitmapDrawable(bitmap);
                layout.setBackgroundDrawable(background);
            }
        }
    }

    private class LoadCardTask extends
            AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... s) {
            Logger.error("BusinessCardView", "InitViewDataTask doInBackground");
            // With no entity, nothing is loaded and no message is queued, so the layout stays
            // empty.
            if (ecard == null) {
                return false;
            }
            applyTemplate();
            loadControls();
            // The message is only queued here, and it is handled after the constructor returns, so
            // a view-ready listener set right after construction still receives the call.
            if(context!=null) handler.sendEmptyMessage(0);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if(isSuccess && context!=null){
                handler.sendEmptyMessage(0);
            }
        }
    }
    public void refresh(){
        // Only the shared layout config is reset, so the next CardEditor recomputes size and
        // offset; this editor's views are not rebuilt.
        this.screenHelper.reset();

    }
    /**
     * Created in a field initializer, before the constructor body runs, on the looper of the
     * thread that builds the editor.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The layout is cleared first, so handling the message again does not add views twice.
            layout.removeAllViews();
            if(null != refreshListener) {
                refreshListener.onRefresh();
            }
            for (ControlsEntity controlsEntity : sortedControls) {
                // Controls without a view are skipped.
                View view = viewsById.get(controlsEntity.ID);
                if (view != null) {
                    layout.addView(view);
                }
            }
            if(null != viewReadyListener) {
                viewReadyListener.onViewReady(layout);
            }
            return false;
        }
    });

    private OnRefreshListener refreshListener = null;
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnViewReadyListener {
        void onViewReady(View view);
    }
    private OnViewReadyListener viewReadyListener = null;
    /**
     * Takes effect for the next message this editor's handler processes.
     */
    public void setOnViewReadyListener(OnViewReadyListener listener) {
        this.viewReadyListener = listener;
    }

}
