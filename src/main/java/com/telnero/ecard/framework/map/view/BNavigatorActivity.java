/*
 * Full-screen host for turn-by-turn route guidance: onCreate embeds the guide's view under a title
 * bar, and lifecycle, configuration and back events are forwarded to the shared
 * BNRouteGuideManager instance. When guidance ends, the activity finishes.
 */
package com.telnero.ecard.framework.map.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.NaviEngine;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class BNavigatorActivity extends Activity {

	private LinearLayout container;
	private SimpleTitleBar titleBar;

	/**
	 * 初始化顶部标题栏
	 */
	private void initTitleBar() {
		titleBar.setTitleText(R.string.navigation);
		titleBar.setLeftImage(R.drawable.ic_control_title_back);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is handed entirely to the route guide and super is not called, so the back key
		// alone does not close the activity; the title button and the end of guidance do.
		BNRouteGuideManager.getInstance().onBackPressed(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BNRouteGuideManager.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_gnavigator_baidu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}

		// The guide builds its own view; if it returns null, the container stays empty but the
		// title bar still works.
		View view = BNRouteGuideManager.getInstance().onCreate(this,
				new BNRouteGuideManager.OnNavigationListener() {

					@Override
					public void onNaviGuideEnd() {
						finish();
					}

					@Override
					public void notifyOtherAction(int actionType, int arg1, int arg2,
												  Object obj) {

					}
				});

		container = (LinearLayout) this.findViewById(R.id.linearlayout);
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);

		initTitleBar();

		if (view != null) {
			container.addView(view);
		}

		BNRouteGuideManager.getInstance().setVoiceModeInNavi(1);


	}

	@Override
	public void onDestroy() {
		// keepAlive on NaviEngine runs before the guide manager is destroyed, and both run before
		// super.
		NaviEngine.getInstance().keepAlive(this);
		BNRouteGuideManager.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BNRouteGuideManager.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		// The guide resumes before the activity's own resume handling and pauses after its pause
		// handling, so the two calls mirror each other.
		BNRouteGuideManager.getInstance().onResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		BNRouteGuideManager.getInstance().onStop();
		super.onStop();
	}

}
