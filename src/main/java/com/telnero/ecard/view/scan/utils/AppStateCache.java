/*
 * Holds scan and card-capture screen state in one process-wide in-memory LruCache, keyed by
 * private string constants. Each setter stores a value under its own key, and each getter reads it
 * back, casts it to the setter's type and returns a fixed default when the key is absent. Nothing
 * is persisted, so values last only while the process lives or until clear is called. Callers
 * share this state by going through getInstance.
 */
package com.telnero.ecard.view.scan.utils;

import android.content.Context;
import android.util.LruCache;

import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.scan.ScanResult2;

import java.util.ArrayList;
import java.util.List;

public class AppStateCache {
    
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static AppStateCache instance = null;

    /**
     * Holds mixed values: boxed primitives, lists, beans and byte arrays.
     */
    private LruCache<String, Object> cache = null;

    /**
     * The keys are private and each is written by exactly one setter, so the value type under a
     * key always matches the cast in its getter.
     */
    private static final String card_data = "card_data";

    private static final String card_sorting = "card_sorting";

    private static final String start_from_homepage = "start_from_homepage";

    private static final String gallery_image_urls = "gallery_image_urls";

    private static final String is_save_function_card = "is_save_function_card";

    private static final String ECardBean_data = "ECardBean_data";

    private static final String Front_Card_data = "Front_Card_data";

    private static final String BasicInfoBean_data = "BasicInfoBean_data";

    private static final String reset_state = "reset_state";

    private static final String back_state = "back_state";

    private static final String temp_image_path = "temp_image_path";

    private static final String temp_image = "temp_image";

    private static final String start_from_myself = "start_from_myself";

    private static final String start_mode = "start_mode";

    private static final String take_pic_max_num = "take_pic_max_num";

    private static final String take_pic_latitude = "take_pic_latitude";

    private static final String take_pic_longitude = "take_pic_longitude";

    private static final String function_card_type = "function_card_type";

    private static final String function_card = "function_card";

    private static final String take_custom_mode = "take_custom_mode";

    private static final String cancel_state = "cancel_state";

    private static final String take_pic_back = "take_pic_back";

    private static final String id_card_type = "id_card_type";

    //缓存大小
    private static final int LRU_CACHE_SIZE = 30 * 1024 * 1024;

    /**
     * The context is not used. An LruCache without a sizeOf override counts each entry as 1, so
     * LRU_CACHE_SIZE is an entry limit far above the number of keys here, and no entry is evicted.
     * Calling this constructor directly gives a separate, empty cache that getInstance callers
     * never see.
     */
    public AppStateCache(Context context) {
        cache = new LruCache<String, Object>(LRU_CACHE_SIZE);
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static AppStateCache getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateCache(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        // After this every getter returns its default: false, 0, -1, 9, null or an empty list.
        cache.evictAll();
    }

    public void setTakePicLatitude(double takePicLatitude) {
        // Stored as a boxed Double; getTakePicLatitude returns 0 when unset, so a real 0 cannot be
        // told apart from no value.
        cache.put(take_pic_latitude, takePicLatitude);
    }

    public void setFunctionCardType(int functionCardType) {
        cache.put(function_card_type, functionCardType);
    }

    public void setECardBean(CardInfo cardInfo) {
        cache.put(ECardBean_data, cardInfo);
    }

    public void setFunctionCard(FunctionCardBean functionCard) {
        cache.put(function_card, functionCard);
    }

    public void setTempImagePath(String temp_image_path) {
        // The parameter shadows the key constant, so the key is named through the class; without
        // the prefix the path itself would become the key. The same applies to the other setters
        // that qualify their key.
        cache.put(AppStateCache.temp_image_path, temp_image_path);
    }

    public void setCardData(List<ScanResult2> data){
        // The list is stored by reference, so later changes made by the caller show up in
        // getCardData.
        cache.put(card_data, data);
    }

    public void setSaveFunctionCard(boolean isSaveFunctionCard) {
        cache.put(is_save_function_card, isSaveFunctionCard);
    }

    public void setTempImage(byte[] temp_image) {
        // The array is stored by reference, not copied.
        cache.put(AppStateCache.temp_image, temp_image);
    }

    public void setTakePicLongitude(double takePicLongitude) {
        cache.put(take_pic_longitude, takePicLongitude);
    }

    public void setIdCardType(int id_card_type) {
        cache.put(AppStateCache.id_card_type, id_card_type);
    }

    public void setFrontCardData(CardInfo cardInfo) {
        cache.put(Front_Card_data, cardInfo);
    }

    public void setBasicInfoData(List<CardInfo> cardInfo) {
        cache.put(BasicInfoBean_data, cardInfo);
    }

    public void setStartFromMyself(boolean start_from_myself) {
        cache.put(AppStateCache.start_from_myself, start_from_myself);
    }

    public boolean isSaveFunctionCard(){
        Object data = cache.get(is_save_function_card);
        if(data != null){
            // Unboxes the stored Boolean; an absent key yields false.
            return (boolean)data;
        }
        return false;
    }

    public int getFunctionCardType(){
        Object data = cache.get(function_card_type);
        if(data != null){
            return (int)data;
        }
        return 0;
    }

    public void setStartMode(int start_mode) {
        cache.put(AppStateCache.start_mode, start_mode);
    }

    public void setGalleryImageUrls(List<String> image_list) {
        cache.put(gallery_image_urls, image_list);
    }

    public void setStartFromHomepage(boolean start_from_homepage) {
        cache.put(AppStateCache.start_from_homepage, start_from_homepage);
    }

    public FunctionCardBean getFunctionCard(){
        Object data = cache.get(function_card);
        if(data != null){
            // Returns null when no card was stored or after clear.
            return (FunctionCardBean) data;
        }
        return null;
    }

    public void setTakeCustomMode(int take_custom_mode) {
        cache.put(AppStateCache.take_custom_mode, take_custom_mode);
    }

    public void setTakePicBack(boolean take_pic_back) {
        cache.put(AppStateCache.take_pic_back, take_pic_back);
    }

    public int getStartMode(){
        Object data = cache.get(start_mode);
        if(data != null){
            return (int) data;
        }
        return 0;
    }

    public void setTakePicMaxNum(int max_num) {
        cache.put(take_pic_max_num, max_num);
    }

    public void setResetState(boolean resetState) {
        cache.put(reset_state, resetState);
    }

    public int getTakeCustomMode(){
        Object data = cache.get(take_custom_mode);
        if(data != null){
            return (int) data;
        }
        // -1 means the mode was never set, unlike getStartMode, which returns 0 in that case.
        return -1;
    }

    public void setCardSorting(int sorting) {
        cache.put(card_sorting, sorting);
    }

    public void setBackState(boolean backState) {
        cache.put(back_state, backState);
    }

    public List<ScanResult2> getCardData(){
        Object data = cache.get(card_data);
        if(data != null){
            return (List<ScanResult2>)data;
        }
        // A new empty list is returned on each call and is not stored, so adding to it leaves the
        // cache unchanged; setCardData must be called to keep the list.
        return new ArrayList<>();
    }


    public void setCancelState(boolean cancel_state) {
        cache.put(AppStateCache.cancel_state, cancel_state);
    }

    public List<CardInfo> getBasicInfoData(){
        Object data = cache.get(BasicInfoBean_data);
        if(data != null){
            return (List<CardInfo>) data;
        }
        // As in getCardData, the empty fallback list is not cached.
        return new ArrayList<>();
    }

    public CardInfo getECardBean(){
        Object data = cache.get(ECardBean_data);
        if(data != null){
            return (CardInfo) data;
        }
        return null;
    }

    public CardInfo getFrontCardData(){
        Object data = cache.get(Front_Card_data);
        if(data != null){
            return (CardInfo) data;
        }
        return null;
    }

    public boolean isStartFromMyself(){
        Object data = cache.get(start_from_myself);
        if(data != null){
            return (boolean) data;
        }
        return false;
    }

    public boolean isStartFromHomepage(){
        Object data = cache.get(start_from_homepage);
        if(data != null){
            return (boolean) data;
        }
        return false;
    }

    public boolean isTakePicBack(){
        Object data = cache.get(take_pic_back);
        if(data != null){
            return (boolean) data;
        }
        return false;
    }

    public boolean isResetState(){
        Object data = cache.get(reset_state);
        if(data != null){
            return (boolean) data;
        }
        return false;
    }

    public boolean isBackState(){
        Object data = cache.get(back_state);
        if(data != null){
            return (boolean) data;
        }
        return false;
    }

    public byte[] getTempImage(){
        Object data = cache.get(temp_image);
        if(data != null){
            return (byte[]) data;
        }
        // Returns null when no image bytes were cached.
        return null;
    }

    public int getTakePicMaxNum(){
        Object data = cache.get(take_pic_max_num);
        if(data != null){
            return (int) data;
        }
        // Defaults to a limit of 9 pictures when none was set.
        return 9;
    }

    public double getTakePicLatitude(){
        Object data = cache.get(take_pic_latitude);
        if(data != null){
            return (double) data;
        }
        // Returns 0 when unset, as getTakePicLongitude does.
        return 0;
    }

    public double getTakePicLongitude(){
        Object data = cache.get(take_pic_longitude);
        if(data != null){
            return (double) data;
        }
        return 0;
    }

    public String getTempImagePath(){
        Object data = cache.get(temp_image_path);
        if(data != null){
            return (String) data;
        }
        return null;
    }

    public int getCardSorting(){
        Object data = cache.get(card_sorting);
        if(data != null){
            return (int) data;
        }
        // Returns -1 when no sorting was chosen.
        return -1;
    }

}
