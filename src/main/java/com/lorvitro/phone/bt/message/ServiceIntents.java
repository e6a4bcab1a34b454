package com.lorvitro.phone.bt.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lorvitro.phone.bt.log.Logger;

import java.util.List;

public class ServiceIntents {
	/**
	 * Resolve the target service of an implicit intent. And pick up one service
	 * if there are more than one service could be resolved
	 * 
	 * @return core service intent
	 */
	public static Intent resolveCoreService(Context context,
			Intent implicitCoreIntent) {
		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> matching = packageManager.queryIntentServices(
				implicitCoreIntent, 0);

		// A count other than one is only logged. The first match is still used, and no match at
		// all returns the intent limited to this app's package, which binds or starts nothing.
		if (matching == null || matching.size() != 1)
			Logger.debug(
					"ServiceActions",
					"find core server intent count: "
							+ (matching == null ? 0 : matching.size()) + "["
							+ implicitCoreIntent.getAction() + "]");

		if (matching == null || matching.isEmpty())
			return new Intent(implicitCoreIntent).setPackage(context.getPackageName());

		ResolveInfo serviceInfo = matching.get(0);
		String coreServicePkgName = serviceInfo.serviceInfo.packageName;
		String coreServiceClsName = serviceInfo.serviceInfo.name;
		Logger.debug("ServiceActions", "lunch core service package: "
				+ coreServicePkgName);
		ComponentName cn = new ComponentName(coreServicePkgName,
				coreServiceClsName);
		// The copy keeps the action, data and extras and gains a component, which makes it
		// explicit.
		Intent explicitCoreIntent = new Intent(implicitCoreIntent);
		explicitCoreIntent.setComponent(cn);
		return explicitCoreIntent;
	}
}
