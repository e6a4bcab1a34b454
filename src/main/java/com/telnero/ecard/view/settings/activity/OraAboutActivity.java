/*
 * Shows the about screen: a version label built from the installed package's versionName, three
 * rows that open OraSettingsAboutH5Activity with different document keys, a QR share entry, and a
 * contact row that offers to dial the support number. onCreate loads the version before initViews
 * builds the views and registers the screen with the shared ActivityStack, which onDestroy undoes.
 * onResume and onPause bracket the page with MobclickAgent page and session calls.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class OraAboutActivity extends SettingsBaseActivity implements View.OnClickListener{

	private TextView versionText;
	private RelativeLayout userNotLayout;
	private RelativeLayout copyrightLayout;
	private RelativeLayout privacyPolicyLayout;
	private LinearLayout customTitleLayout;
	/**
	 * Filled by loadVersionName. If the package lookup fails it keeps its initial value, and the
	 * label then shows only the app name and a trailing space.
	 */
	private String versionName = "";
	/**
	 * Shared ActivityStack instance: this screen adds itself in initViews and removes itself in
	 * onDestroy.
	 */
	private ActivityStack activityMonitor;
    private OraDialog.Builder phoneDialog;
	private SimpleTitleBar titleBar = null;
	
	private void initViews() {
		activityMonitor = ActivityStack.getInstance(this);
		activityMonitor.addActivity(this);
		
		userNotLayout = (RelativeLayout) findViewById(R.id.user_not);
		userNotLayout.setOnClickListener(this);
		
		copyrightLayout = (RelativeLayout) findViewById(R.id.copyright_infor);
		copyrightLayout.setOnClickListener(this);
		
		privacyPolicyLayout = (RelativeLayout) findViewById(R.id.privacy_policy);
		privacyPolicyLayout.setOnClickListener(this);
		findViewById(R.id.about_qr).setOnClickListener(this);
		
		versionText = (TextView) findViewById(R.id.version_code);
		// Relies on versionName already being set, which is why onCreate calls loadVersionName
		// first; for example, versionName "2.1" gives the app name label followed by " 2.1".
		String versionStr=getResources().getString(R.string.ora_app) + " " +versionName;
	    versionText.setText(versionStr);
	    
	    customTitleLayout = (LinearLayout) findViewById(R.id.custom_title);
		customTitleLayout.setOnClickListener(this);
	}
	
	
	/**
	 * Looks up this app's own PackageInfo with no flags and stores its versionName in the field.
	 * On NameNotFoundException the field keeps its previous value, and onCreate ignores the
	 * returned copy.
	 */
	private String loadVersionName() {
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
	
	private void showCallDialog(){
		
		// A new builder is made on each tap of the contact row, and the dialog title is the
		// support number string itself.
		phoneDialog = new OraDialog.Builder(this,R.style.OraDialogDefault);
		phoneDialog.setTitle(getResources().getString(R.string.custom_phone)); 
	    String cancel_text = getResources().getString(R.string.ora_cancel);
	    String call_text = getResources().getString(R.string.call);
	    
		phoneDialog.setNegativeButton(cancel_text,new DialogInterface.OnClickListener() {
	         @Override
	          public void onClick(DialogInterface dialog, int which) {
	            }
	    });
		
		phoneDialog.setPositiveButton(call_text,new DialogInterface.OnClickListener() {
	         @Override
	          public void onClick(DialogInterface dialog, int which) {
	        	 // Reuses the same number string with dashes removed for the tel: URI; for
	        	 // example, "400-123-4567" becomes "tel:4001234567".
	        	 String phoneNum = getResources().getString(R.string.custom_phone).replace("-","");
	        	 // ACTION_DIAL opens the dialer with the number filled in and does not place the
	        	 // call itself.
	        	 Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phoneNum));
	        	 startActivity(intent);
	        	 // Logged only after the user confirms dialing, in addition to the event logged
	        	 // when the dialog was opened.
	        	 MobclickAgent.onEvent(OraAboutActivity.this,"ST14041");
	            }
	    });
		phoneDialog.create(true).show();
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the QR row is the only case that logs no analytics
		// event.
		switch (v.getId()) {
		   case R.id.user_not:
			   // The three document rows start the same screen. They differ only in the
			   // "AboutHtmlType" extra and the code passed to MobclickAgent.a.
			   Intent intent = new Intent(this,OraSettingsAboutH5Activity.class);
			   intent.putExtra("AboutHtmlType","user_not");
			   startActivity(intent);
			   MobclickAgent.onEvent(OraAboutActivity.this,"ST1401");
			   break;
		   case R.id.copyright_infor:
			   Intent copyrightIntent = new Intent(this,OraSettingsAboutH5Activity.class);
			   copyrightIntent.putExtra("AboutHtmlType","copyright_infor");
			   startActivity(copyrightIntent);
			   MobclickAgent.onEvent(OraAboutActivity.this,"ST1402");
			   break;
		   case R.id.privacy_policy:
			   Intent policyIntent = new Intent(this,OraSettingsAboutH5Activity.class);
			   policyIntent.putExtra("AboutHtmlType","privacy_policy");
			   startActivity(policyIntent);
			   MobclickAgent.onEvent(OraAboutActivity.this,"ST1403");
			   break;
		   case R.id.about_qr:
			   startActivity(new Intent(this, OraQRShareActivity.class));
			   break;
		   case R.id.custom_title:
			   showCallDialog();
			   // Logged as soon as the dialog is shown, whatever the user then chooses.
			   MobclickAgent.onEvent(OraAboutActivity.this,"ST1404");
			   break;
		   default:
			   break;
		}

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
        titleBar.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Must run before initViews, which reads versionName to build the label.
        loadVersionName();
        initViews();
	}
	
	@Override
	public void onDestroy() {
		// Undoes the addActivity from initViews so the shared stack does not keep this finished
		// activity.
		activityMonitor.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("OraAboutActivity","onPause");
		// onPageEnd pairs with onPageStart in onResume under the same page name, so both names
		// must stay identical.
		MobclickAgent.onPageEnd("ST14");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		Logger.debug("OraAboutActivity","onResume");
		super.onResume();
		MobclickAgent.onPageStart("ST14");
		MobclickAgent.onResume(this);
	}
	
}
