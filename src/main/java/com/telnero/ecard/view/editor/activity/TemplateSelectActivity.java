/*
 * Lets the user pick one of 16 card templates for the card passed in under the "card" extra,
 * previews the choice in a large image, and saves it when the title bar's finish action is tapped.
 * onCreate reads the card, takes the starting selection from its stored back code, builds the
 * views and starts LoadEcardTask. That task parses a template JSON in the background, fills it
 * with the card's text, renders the preview, then starts LoadTemplatesTask to fill the
 * TemplateView's list. Picking in the strip or returning from the full-view activity both update
 * selectedIndex and the preview. Previews are rendered off the UI thread by
 * ActivityThumbnailLoader and cached on each PageItem.
 */
package com.telnero.ecard.view.editor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.cards.activity.EditCardBasicInfoActivity;
import com.telnero.ecard.view.editor.bean.PageItem;
import com.telnero.ecard.view.editor.constant.CardJsonUtil;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.editor.render.CardFieldMapper;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.editor.view.OnTemplateSelectedListener;
import com.telnero.ecard.view.editor.view.TemplateView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class TemplateSelectActivity extends EventBusActivity {

    private Context context;
    private CardInfo cardModel;
    private ECardEntity ecard;
    /**
     * Zero-based template position; it is saved on the card as the back code of selectedIndex + 1.
     */
    private int selectedIndex;
    /**
     * The value returned by CardFieldMapper.getTemplatePath for the number of filled card fields;
     * LoadEcardTask reads it as file text.
     */
    private String serializedEcard;
    public TemplateView templateView;
    private ImageView cardView,manualImage;
    private SimpleTitleBar titleBar;
    private TextView tipText;
    private Animation tipAnimation;
    private LinearLayout manualLayout;
    private AnimationDrawable manualAnimation;

    /**
     * Called by TemplateView with the picked position. It shows the item's cached bitmap if there
     * is one; otherwise it renders the item in the background. Clearing the R.string.template tag
     * makes any earlier pending render drop its result instead of overwriting this image.
     */
    private OnTemplateSelectedListener templateChangeListener = new OnTemplateSelectedListener() {

        @Override
        public void onTemplateSelected(int selectedIndex) {

            PageItem item = templateView.templates.get(selectedIndex);
            Bitmap bitmap = item.getBitmap();
            if(bitmap != null){
                cardView.setImageBitmap(bitmap);
                cardView.setTag(R.string.template, null);
            }else{
                ActivityThumbnailLoader thumbnailLoader = new ActivityThumbnailLoader();
                thumbnailLoader.load(cardView,item);
            }
            TemplateSelectActivity.this.selectedIndex = selectedIndex;
        }
    };


    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightText1(R.string.template_select_finish);
        titleBar.setRight1ClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Taken before the insert below, because the insert gives the card a local id and
                // would hide that it was new.
                boolean newCard = cardModel.getLocalId()>0?false:true;

                //save to card
                cardModel.setWeibo(CardCodes.getBackCode(selectedIndex + 1));//edit template selected index

                //save to db
                MyCardModel myCardModel = new MyCardModel(context);
                if(cardModel.getLocalId() <=0 ) {//first save
                    // A primary card cannot be saved for the first time offline: the method
                    // returns with nothing saved and the screen stays open.
                    if(!NetworkUtils.isNetworkAvailable(context) && cardModel.isPrimary()) {
                        ToastUtils.showToast(TemplateSelectActivity.this,
                                getResources().getString(R.string.ora_on_network));
                        return;
                    }
                    cardModel.setDepartment("custom");//set default value
                    // The returned row id is stored on the card, so the result intent below can
                    // carry it.
                    long cardId = myCardModel.insertCard(cardModel);
                    cardModel.setLocalId(cardId);
                } else { //update card
                    // A card whose department is "scan" becomes a custom card. Its flag is set to
                    // 1, and a non-empty linked nickname is passed to FileUtils.deleteRecursively
                    // and then blanked.
                    if(cardModel.getDepartment().equals("scan")){
                        cardModel.setDepartment("custom");//set default value
                        cardModel.setFlag(1);
                        if(!TextUtils.isEmpty(cardModel.getLinkedCardNickname())){
                            FileUtils.deleteRecursively(cardModel.getLinkedCardNickname());
                            cardModel.setLinkedCardNickname("");
                        }

                    }
                    // Existing cards get the "vcard" tag and are saved through saveCardWithSync.
                    cardModel.addTag("vcard");
                    myCardModel.saveCardWithSync(cardModel);
                }

                if (newCard) { //is a new card
                    // A new card returns its local id as "card_id" so the caller can continue
                    // editing it; an existing card returns only RESULT_OK.
                    Intent intent = new Intent(context, EditCardBasicInfoActivity.class);
                    intent.putExtra("card_id", cardModel.getLocalId());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }

                // finish() only schedules closing, so this analytics event is still sent on both
                // paths.
                com.umeng.analytics.MobclickAgent.onEvent(context , "AM0902");
            }
        });

        tipText = (TextView) findViewById(R.id.template_tip);
        templateView = (TemplateView) findViewById(R.id.TemplateView);
        cardView = (ImageView) findViewById(R.id.card_view);
        // Opens the full-card view at the current index; the index chosen there comes back through
        // onActivityResult.
        cardView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ViewBusinessCardActivity.class);
                intent.putExtra("card", ecard);
                intent.putExtra("index", selectedIndex);
                startActivityForResult(intent,0);
            }
        });

        manualLayout = (LinearLayout) findViewById(R.id.manual_layout);
        manualImage = (ImageView)findViewById(R.id.image_manual);
        // The tip animation is loaded with a linear interpolator. The manual image's drawable is
        // cast to AnimationDrawable and played until hideManualTip runs after the templates load.
        tipAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_settings_tip);
        LinearInterpolator lir = new LinearInterpolator();
        tipAnimation.setInterpolator(lir);
        manualAnimation = (AnimationDrawable) manualImage.getDrawable();
        if(!manualAnimation.isRunning()) {
            manualAnimation.start(); //start the animation
        }
    }

    private void registerTemplateListener() {
        templateView.setOnChangeTemplate(templateChangeListener);
    }

    /**
     * Hides the animated guide and stops its frames once the template list is shown.
     */
    private void hideManualTip(){
        manualLayout.setVisibility(View.GONE);
        if(manualAnimation.isRunning()){
            manualAnimation.stop();
        }
    }

    /**
     * Applies the index chosen in the full-view activity. It shows that template's cached or
     * freshly rendered preview, then tells TemplateView to select and redraw it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = data.getIntExtra("index",0);
        Logger.error("TemplateSelectActivity", "onActivityResult   " + index);
        PageItem item = templateView.templates.get(index);
        Bitmap bitmap = item.getBitmap();
        if(bitmap != null){
            cardView.setImageBitmap(bitmap);
            cardView.setTag(R.string.template, null);
        }else{
            ActivityThumbnailLoader thumbnailLoader = new ActivityThumbnailLoader();
            thumbnailLoader.load(cardView,item);
        }
        selectedIndex = index;
        templateView.setOnSelectItem(selectedIndex);
        templateView.refresh();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.error("TemplateSelectActivity", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_editor_card_layout);
        // The stored back code maps back to a 1-based key, so key 3 selects position 2. Keys of 0
        // or less keep the default 0, and any failure while reading or parsing resets to 0.
        cardModel = (CardInfo) getIntent().getSerializableExtra("card");
        try{
            int tmpWeibo = Integer.parseInt(CardCodes.getBackKey(cardModel.getWeibo()));
            if(tmpWeibo>0) {
                tmpWeibo -= 1;
                selectedIndex = tmpWeibo;
            }
        }catch (Exception e){
            selectedIndex = 0;
        }

        // Runs before LoadEcardTask starts, because the task's callbacks use cardView and
        // templateView.
        initViews();

        new LoadEcardTask().execute();
    }

    /**
     *
     *async load
     */
    class ActivityThumbnailLoader {
        /**
         * Each loader serves one load call. It holds the view weakly so a pending render does not
         * keep it alive, and tags the view with itself so that only the latest loader for that
         * view sets its image.
         */
        private WeakReference<ImageView> imageViewRef;
        private String picPath;
        private PageItem item;

        /**
         * Renders the page from the shared ecard and caches it on the item. An OutOfMemoryError
         * gives null and clears the cache, so the next pick of that item renders again.
         */
        public Bitmap renderBitmap(int pageIndex) {
            Bitmap result;
            try{
                int screenWidth = DeviceUtil.getScreenWidth(getApplicationContext());
                int screenHight = DeviceUtil.getScreenHeight(getApplicationContext());
                int minSide = screenWidth > screenHight ? screenHight : screenWidth;
                Logger.error("TemplateSelectActivity","activity  "+ minSide + "   " + minSide*720/1200);
                result = com.telnero.ecard.view.editor.render.CardRenderer.renderEntityCard(ecard, pageIndex);
                item.setBitmap(result);
            }catch (OutOfMemoryError e){
                result = null;
                item.setBitmap(null);
            }
            return result;
        }

        /**
         * A null view is only logged. Otherwise the view is tagged with the item's label and,
         * under R.string.template, with this loader before rendering starts.
         */
        public void load(ImageView v,final PageItem item){
            if(v != null){
                imageViewRef = new WeakReference<>(v);
                picPath = item.getLabel();
                this.item = item;
                final ImageView imageView = imageViewRef.get();
                imageView.setTag(picPath);
                Logger.verbose("TemplateSelectActivity","picPath:" + picPath);
                imageView.setTag(R.string.template,this);
                // Rendering runs on a new thread, and the result is posted back to the view's
                // thread before it touches the ImageView.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        final Bitmap bitmap = renderBitmap(item.getIndex());
                        final ImageView imageView1 = imageViewRef.get();
                        if (imageView1 != null) {
                            imageView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.verbose("TemplateSelectActivity","tag:" + imageView1.getTag());
                                    // Drops the result if another loader or a cached bitmap took
                                    // this view since the render began.
                                    if (imageView1.getTag(R.string.template) != ActivityThumbnailLoader.this) {
                                        return;
                                    }
                                    imageView1.setImageBitmap(bitmap);
                                    imageView1.setTag(R.string.template,null);

                                }
                            });
                        }
                    }
                }.start();
            }else {
                Logger.verbose("TemplateSelectActivity","imageView is null");
            }
        }
    }

    /**
     * Frees each cached template bitmap and the preview bitmap, then swaps in an empty layout and
     * nulls the fields. The nulled templateView is what makes later task callbacks return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (manualImage != null) {
            manualImage.clearAnimation();
        }
        for(PageItem item:templateView.templates) {
            Bitmap bitmap = item.getBitmap();
            if(bitmap != null && ! bitmap.isRecycled()){
                bitmap.recycle();
            }
        }

        // The preview's drawable callback is detached before its bitmap is recycled, so the
        // drawable no longer calls back into the view.
        if (cardView != null && cardView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) cardView.getDrawable();
            cardView.setBackgroundResource(0);
            if (bitmapDrawable != null) {
                bitmapDrawable.setCallback(null);
                if(bitmapDrawable.getBitmap() !=null){
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }
        setContentView(R.layout.activity_null_view);
        cardView =null;
        templateView =null;
        ecard =null;
        cardModel =null;
        titleBar = null;
        tipText =null;
        tipAnimation =null;
        manualImage =null;
        manualLayout = null;
        manualAnimation = null;
        System.gc();
        Logger.error("TemplateSelectActivity", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page session that onResume starts.
        com.umeng.analytics.MobclickAgent.onPageEnd("AM09");
        com.umeng.analytics.MobclickAgent.onPause(this);
        Logger.error("TemplateSelectActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("AM09");
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    private class LoadEcardTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return loadEcard(params);
        }

        protected Void loadEcard(Void... params) {
            // The number of filled card fields picks which template JSON is read.
            int itemNum = CardFieldMapper.countFilledFields(cardModel);
            serializedEcard = CardFieldMapper.getTemplatePath(itemNum);
            String        strOld = CardJsonUtil.readFileText(serializedEcard);
            ecard = CardJsonUtil.parseCard(strOld);
            // Writes the card's own text into the parsed template, so every rendered thumbnail
            // shows this card's data.
            com.telnero.ecard.view.editor.render.CardRenderer.fillTextEntities(context, ecard, cardModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showEcard(aVoid);
        }
        protected void showEcard(Void aVoid) {
            // The activity may have been destroyed while the background work ran.
            if (templateView == null) {
                return;
            }
            templateView.setEcard(ecard);
            // The listener is registered only after the ecard is set, so a pick can never render
            // without card data.
            registerTemplateListener();
            String bgDir = CardFileUtil.getSelfBgDir()+"/";
            String unselBg = String.valueOf(selectedIndex+1)+".png";
            PageItem item = new PageItem();
            item.setLabel(bgDir + unselBg);
            // Template items are 1-based, so position p uses image "p+1.png" and page p + 1; for
            // example, selectedIndex 2 gives "3.png" and page 3.
            item.setIndex(selectedIndex+1);
            ActivityThumbnailLoader thumbnailLoader = new ActivityThumbnailLoader();
            thumbnailLoader.load(cardView,item);
            // The template list loads only after the preview has started, in a second task.
            new LoadTemplatesTask().execute();
        }
    }

    private class LoadTemplatesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return loadTemplateItems(params);
        }

        /**
         * Adds items 1 to 16 to the view's list, each labelled with its background image path, so
         * list position i - 1 holds template i and matches selectedIndex. Nothing is added if the
         * activity is already gone.
         */
        protected Void loadTemplateItems(Void... params) {
            TemplateView view = templateView;
            if (view == null) {
                return null;
            }
            String bgDir = CardFileUtil.getSelfBgDir()+"/";
            int count = 16;
            for(int i = 1; i <= count; i++){
                String family = String.valueOf(i);
                String unselBg = family+".png";

                PageItem item = new PageItem();
                item.setLabel(bgDir + unselBg);
                item.setIndex(i);

                view.templates.add(item);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            applyTemplates(aVoid);
        }
        /**
         * On the UI thread, it marks the saved selection, redraws the list, replaces the animated
         * guide with the tip text, and skips all of this after onDestroy.
         */
        protected void applyTemplates(Void aVoid) {
            super.onPostExecute(aVoid);
            if (templateView == null) {
                return;
            }
            templateView.setOnSelectItem(selectedIndex);
            templateView.refresh();
            hideManualTip();
            tipText.setVisibility(View.VISIBLE);

        }
    }

}
