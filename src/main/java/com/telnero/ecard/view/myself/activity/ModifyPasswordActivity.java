/*
 * Hosts the password change flow in main_layout_fragment, starting with ModifyPasswordFragment2.
 * Fragments move to the next step through changeFragment or showFragmentWithArgs. Back-key
 * interception works as in ModifyAccountPhoneActivity: a fragment enables it and registers a
 * Refreshable that is called instead of the default back handling.
 */
package com.telnero.ecard.view.myself.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.messaging.fragment.Refreshable;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.password.ModifyPasswordFragment2;

public class ModifyPasswordActivity extends EventBusActivity {

    private  boolean  backInterceptEnabled= false;
    private  FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Refreshable backListener;


   /**
    * Passes the strings to the new fragment as a string array under UserInfo, in the order given.
    * Calling it with no strings stores an empty array. Any arguments the fragment had are
    * replaced, and the commit allows state loss as in changeFragment.
    */
   public  void   showFragmentWithArgs(Fragment fragment,String...str){
        Bundle bundle = new Bundle();
        bundle.putStringArray("UserInfo", str);
        fragment.setArguments(bundle);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_layout_fragment, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setBackListener(Refreshable backListener) {
        this.backListener = backListener;
    }

    /**
     * Replaces the shown fragment without touching its arguments. commitAllowingStateLoss avoids
     * the exception a plain commit throws once state has been saved.
     */
    public   void  changeFragment(Fragment fragment){
        Logger.debug("ModifyPasswordActivity", "changeFragment");
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_layout_fragment, fragment );
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setBackInterceptEnabled(boolean backInterceptEnabled) {
        this.backInterceptEnabled = backInterceptEnabled;
    }

    public boolean isBackInterceptEnabled() {
        return backInterceptEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_activity);
        changeFragment(new ModifyPasswordFragment2());


    }


    //当按下退回键

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An intercepted back press returns false without calling super, so the activity stays
        // open and the listener decides what happens.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if(isBackInterceptEnabled()){
                if(null != backListener){
                    backListener.refresh();
                    return  false;
                }

            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
