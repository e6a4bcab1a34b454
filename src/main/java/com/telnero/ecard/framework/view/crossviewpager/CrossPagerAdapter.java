/*
 * Keeps a keyed set of pages for a pager that moves in two dimensions. Each page record holds a
 * fragment, a transformer callback, the keys of its left, right, up and down neighbours, and a
 * selection state. instantiateItem and destroyItem put adds, attaches, removes and detaches into
 * one FragmentTransaction, which finishUpdate commits and runs at once. setPrimaryItem moves the
 * menu visibility and user-visible hint from the old primary fragment to the new one. The string
 * "invalid" stands for "no page" both in neighbour fields and in the values that lookups return.
 */
package com.telnero.ecard.framework.view.crossviewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class CrossPagerAdapter {

    /**
     * For container id 2131 and key "home" this gives "android:switcher:2131:home", so
     * instantiateItem can find a fragment that an earlier pass added to the same container.
     */
    private static String makeFragmentTag(int viewId, String key){
        return "android:switcher:" + viewId + ":" + key;
    }

    /**
     * Null, empty and the literal "invalid" all count as no key, so neighbour fields that were
     * never set never match a real page.
     */
    static boolean isInvalidKey(String key){
        if(TextUtils.isEmpty(key) || key.equals("invalid")){
            return true;
        }
        return false;
    }

    /**
     * Per-page record; each of the four neighbour keys stays "invalid" when there is no page in
     * that direction.
     */
    private static class PageInfo{
        private String key = "invalid";
        private Fragment fragment = null;
        private CrossViewPager.OnPageTransformer callback = null;
        private String leftKey = "invalid";
        private String rightKey = "invalid";
        private String upKey = "invalid";
        private String downKey = "invalid";
        private boolean ready = false;
        private int state = 0; // 0: idle, 1: pending, 2: selected
        private boolean inUse = false; // false: destroyItem(flip to invisible) ; true: instantiateItem(flip to visible)
    }

    private FragmentManager fragmentManager;
    /**
     * Opened lazily by instantiateItem or destroyItem and set back to null by finishUpdate, so all
     * item changes between two finishUpdate calls go into one commit.
     */
    private FragmentTransaction transaction;
    private HashMap<String, PageInfo> pages = new HashMap<String, PageInfo>();
    /**
     * Page whose fragment was last given menu visibility, or null after setPrimaryItem gets an
     * unknown key.
     */
    private PageInfo primaryPage;
    private DataSetObservable observable = new DataSetObservable();
    private String primaryKey;

    public CrossPagerAdapter(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    /**
     * Throws for unknown or sentinel keys, so callers must check hasPage first unless the key is
     * known to exist.
     */
    private Fragment getFragment(String key){
        if(!hasPage(key)){
            throw new InvalidParameterException("CrossPagerAdapter get fragment with invalid parameters");
        }
        return pages.get(key).fragment;
    }

    public String getPrimaryKey(){
        return primaryKey;
    }

    public void registerDataSetObserver(DataSetObserver observer){
        observable.registerObserver(observer);
    }

    public void restoreState(Parcelable state, ClassLoader loader){

    }

    /**
     * The container id goes into every fragment tag and is the target of transaction.add, so a
     * container without an id cannot be used.
     */
    public void startUpdate(ViewGroup container){
        if(container.getId() == View.NO_ID){
            throw new IllegalStateException("CrossViewPager with adapter " + this + " requires a view id");
        }
    }

    /**
     * Returns null for an unknown key, but only after it opens the transaction, so finishUpdate
     * still commits. When the FragmentManager already holds this page's own fragment under its
     * tag, the fragment is reattached. A different fragment under that tag is removed, and the
     * page's fragment is added under the same tag.
     */
    public Object instantiateItem(ViewGroup container, String key){
        Fragment fragment = null;
        if(transaction == null){
            transaction = fragmentManager.beginTransaction();
        }
        if(!hasPage(key)){
            return fragment;
        }
        PageInfo info = pages.get(key);
        info.inUse = true;
        String fragmentTag = makeFragmentTag(container.getId(), key);
        fragment = fragmentManager.findFragmentByTag(fragmentTag);
        Fragment serialFragment = getFragment(key);
        if (fragment != null && fragment == serialFragment) {
            Log.v("CrossPagerAdapter", "Attaching item #" + key + ": f=" + fragment);
            transaction.attach(fragment);
        } else {
            if(fragment != null){
                Log.e("CrossPagerAdapter", "ERROR HACK, instantiateItem fragment in-conformity : " + key);
                transaction.remove(fragment);
            }
            fragment = getFragment(key);
            Log.v("CrossPagerAdapter", "Adding item #" + key + ": f=" + fragment);
            transaction.add(container.getId(), fragment,
                    makeFragmentTag(container.getId(), key));
        }
        // Only the primary fragment keeps its visible flags; any other fragment starts hidden from
        // the menu and marked not visible to the user.
        if (primaryPage != null && primaryPage.fragment == fragment) {
            // do nothing
        } else {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    /**
     * Detach keeps the fragment in the FragmentManager, so a later instantiateItem finds it by tag
     * and attaches it again. object must be a Fragment, and it is detached even when the key is
     * unknown.
     */
    public void destroyItem(ViewGroup container, String key, Object object){
        if(transaction == null){
            transaction = fragmentManager.beginTransaction();
        }
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            info.inUse = false;
        }
        Log.v("CrossPagerAdapter", "Detaching item #" + key + ": f=" + object + " v=" + ((Fragment)object).getView());
        transaction.detach((Fragment)object);
    }

    /**
     * Matches by identity against the fragment's current root view.
     */
    public boolean isViewFromObject(View view, Object object){
        return ((Fragment)object).getView() == view;
    }

    public Parcelable saveState(){
        return null;
    }

    /**
     * Counts every stored page, whether or not it is currently attached.
     */
    public int getCount(){
        return pages.size();
    }

    public void unregisterDataSetObserver(DataSetObserver observer){
        observable.unregisterObserver(observer);
    }

    public boolean hasPage(String key){
        if(TextUtils.isEmpty(key) || key.equals("invalid")){
            return false;
        }
        if(pages.containsKey(key)){
            return true;
        }
        return false;
    }

    /**
     * commitAllowingStateLoss does not throw if state was already saved, and
     * executePendingTransactions applies the batch before this returns.
     */
    public void finishUpdate(ViewGroup container){
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    CrossViewPager.OnPageTransformer getCallback(String key){
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            return info.callback;
        }
        return null;
    }

    boolean isReady(String key){
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            return info.ready;
        }
        return false;
    }

    /**
     * A selected page (state 2) stays selected; only a pending or idle page goes back to idle.
     */
    void markIdle(String key){
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            if(info.state != 2){
                info.state = 0;
            }
        }
    }

    boolean isSelected(String key){
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            if(info.state == 2){
                return true;
            }
        }
        return false;
    }

    /**
     * HashMap order is not fixed, so if more than one page were selected, any of them could be
     * returned; "invalid" means none is selected.
     */
    String findSelectedKey(){
        for(Map.Entry<String, PageInfo> entry : pages.entrySet()){
            if(entry.getValue().state == 2){
                return entry.getValue().key;
            }
        }
        return "invalid";
    }

    String findPendingKey(){
        for(Map.Entry<String, PageInfo> entry : pages.entrySet()){
            if(entry.getValue().state == 1){
                return entry.getValue().key;
            }
        }
        return "invalid";
    }

    /**
     * Throws for an unknown key; an invalid neighbour is rejected first, so the "invalid" stored
     * in unset directions never counts as a match.
     */
    boolean isNeighbor(String key, String neighbor){
        if(!hasPage(key)){
            throw new InvalidParameterException("CrossPagerAdapter call isDirectlyItem on nonexistence item");
        }
        PageInfo info = pages.get(key);
        if(isInvalidKey(neighbor)){
            return false;
        }
        if(info.leftKey.equals(neighbor) || info.rightKey.equals(neighbor) || info.upKey.equals(neighbor) || info.downKey.equals(neighbor)){
            return true;
        }
        return false;
    }

    /**
     * The page is removed only if it is detached and in state 2; otherwise the call does nothing.
     */
    void removePage(String key){
        if(hasPage(key)){
            PageInfo info = pages.get(key);
            if(!info.inUse && info.state == 2){
                pages.remove(key);
            }
        }
    }

    /**
     * Throws IllegalStateException for an unknown key; returns "invalid" when there is no page on
     * that side.
     */
    public String getLeftKey(String key){
        if(!hasPage(key)){
            throw new IllegalStateException("CrossPagerAdapter get left page from nonexistent page : " + key);
        }
        PageInfo info = pages.get(key);
        return info.leftKey;
    }

    public String getRightKey(String key){
        if(!hasPage(key)){
            throw new IllegalStateException("CrossPagerAdapter get right page from nonexistent page : " + key);
        }
        PageInfo info = pages.get(key);
        return info.rightKey;
    }

    public String getUpKey(String key){
        if(!hasPage(key)){
            throw new IllegalStateException("CrossPagerAdapter get up page from nonexistent page : " + key);
        }
        PageInfo info = pages.get(key);
        return info.upKey;
    }

    public String getDownKey(String key){
        if(!hasPage(key)){
            throw new IllegalStateException("CrossPagerAdapter get down page from nonexistent page : " + key);
        }
        PageInfo info = pages.get(key);
        return info.downKey;
    }

    /**
     * An unknown key hides the current primary fragment and clears primaryPage. The same page
     * twice in a row changes nothing. A fragment with no FragmentManager is logged and not shown,
     * but it still becomes primaryPage.
     */
    public void setPrimaryItem(String key){
        if(!hasPage(key)){
            Log.v("CrossPagerAdapter", "setPrimaryItem null");
            if (primaryPage != null) {
                primaryPage.fragment.setMenuVisibility(false);
                primaryPage.fragment.setUserVisibleHint(false);
            }
            primaryPage = null;
            return;
        }
        PageInfo info = pages.get(key);
        if (primaryPage != info) {
            if (primaryPage != null) {
                primaryPage.fragment.setMenuVisibility(false);
                primaryPage.fragment.setUserVisibleHint(false);
            }
            if (info != null) {
                if(info.fragment.getFragmentManager() != null ){
                    info.fragment.setMenuVisibility(true);
                    info.fragment.setUserVisibleHint(true);
                }
                else{
                    Log.e("CrossPagerAdapter", "ERROR HACK, Some Module use CrossViewPager in a wrong way, Fragment : " + key);
                }
            }
            primaryPage = info;
        }
    }
}
