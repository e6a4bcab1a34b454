/*
 * Hosts the phone verification flow in the main_layout_fragment container, starting with
 * PhoneVerifyFragment. Callers such as the PIN and forgot-password screens pass the IsPhoneVerif
 * extra, which is copied into the fragment's arguments. A fragment can take over the back key by
 * enabling interception and registering a Refreshable. A RESULT_OK from any activity started here
 * becomes this activity's result, but closing is left to the fragments.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.messaging.fragment.Refreshable;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.password.PhoneVerifyFragment;

public class ModifyAccountPhoneActivity extends EventBusActivity {


    /**
     * When true and a listener is set, the back key calls backListener.refresh instead of the
     * default handling.
     */
    private  boolean  backInterceptEnabled= false;
    private  FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Refreshable backListener;

    public void setBackListener(Refreshable backListener) {
        this.backListener = backListener;
    }

   /**
    * Replaces whatever fragment is shown. Arguments are set only when the intent carries
    * IsPhoneVerif, and setArguments replaces any the fragment already had. commitAllowingStateLoss
    * lets the swap run even after the activity state has been saved, where a plain commit would
    * throw.
    */
   public void  changeFragment(Fragment fragment){
       Logger.debug("ModifyAccountPhone", "changeFragment");
       if (getIntent().hasExtra("IsPhoneVerif")) {
           Bundle args = new Bundle();
           args.putBoolean("IsPhoneVerif", getIntent().getBooleanExtra("IsPhoneVerif", false));
           fragment.setArguments(args);
       }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_activity);
        changeFragment(new PhoneVerifyFragment());
    }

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
