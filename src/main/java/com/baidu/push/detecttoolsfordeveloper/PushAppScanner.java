/*
 * Finds installed packages that declare a receiver for the push BIND_SYNC broadcast and reports on
 * them. getPushPackages supplies the de-duplicated package list that getPushVersions annotates and
 * getRunningPushServices filters. Versions come from PushInfoUtils and, when that yields zero,
 * from the other package's "<package>.push_sync" shared preferences, read through a package
 * context. showPushAppList hands the version strings to UsingPushAppList, and uploadLogs only
 * starts a LogUploadThread. Every method is static and no mutable state is shared.
 */
package com.baidu.push.detecttoolsfordeveloper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 这个类负责用来扫描应用程序，获取其中集成了Push的应用,以便开发者快速进行比对
 * 主要功能如下:
 * 1. 上传日志文件
 * 2. 获取已安装且集成了Push SDK的应用列表
 * 3. 获取当前正在运行的集成了Push SDK的应用列表
 */

public final class PushAppScanner {

	static final String TAG = FindBugsMainActivity.TAG;

	/**
	 * Returns one ResolveInfo per matching receiver, so a package with several receivers appears
	 * more than once; getPushPackages removes the repeats.
	 */
	public static List queryBindSyncReceivers(Context context) {
		Intent bindIntent = new Intent("com.baidu.android.pushservice.action.BIND_SYNC");
		PackageManager pm = context.getPackageManager();
		return pm.queryBroadcastReceivers(bindIntent, 0);
	}

	/**
	 * Returns at once and results arrive later on uploadHandler. If creating or starting the
	 * thread throws, the caller gets no message at all.
	 */
	public static void uploadLogs(String logFilePath, Handler uploadHandler) {
		try {
			new LogUploadThread(logFilePath, uploadHandler).start();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Only the first matching service in the package is checked, and it counts only if it is both
	 * enabled and exported; a package with no such service yields false.
	 */
	static boolean isPushServiceEnabled(Context context, String packageName) {
		
	    Intent serviceAction = new Intent("com.baidu.android.pushservice.action.PUSH_SERVICE");
	    serviceAction.setPackage(packageName);
	    PackageManager pm = context.getPackageManager();
	    List services = pm.queryIntentServices(serviceAction, 0);

	    if (services.size() > 0) {
	    	if(((ResolveInfo)services.get(0)).serviceInfo.enabled && ((ResolveInfo)services.get(0)).serviceInfo.exported){
	    		return true;
	    	}
	    }
	    
	    return false;
	}

	/**
	 * 获取集成Push SDK的版本
	 *
	 * @param context Activity或其它Context
	 * @return 集成了Push SDK的应用版本信息列表
	 */

	public static ArrayList getPushVersions(Context context) {

		ArrayList appList = getPushPackages(context);

		ArrayList allVersions = new ArrayList();
		int version = 0;
		String packageName;
		long priority = 0;
		boolean enabled =  false;
		Iterator iterator = appList.iterator();

		while (iterator.hasNext()) {
			packageName = (String) iterator.next();
			// Each entry starts as the package name, a newline and two tabs, then gets one status
			// suffix.
			String log = packageName + "\n" + "\t\t";
			// Stays 0 unless the version came from the older "version" key, which selects the
			// "version1" wording below.
			int version1 = 0;

			try {
				version = PushInfoUtils.getVersion(context, packageName);
				priority = PushInfoUtils.getPriority(context,packageName);
				enabled = isPushServiceEnabled(context, packageName);
				// Falls back to the other app's preferences when either value is 0.
				if (version == 0 || priority ==0) {
					Context otherContext = context.createPackageContext(packageName,
									Context.CONTEXT_IGNORE_SECURITY);
					SharedPreferences other = otherContext.getSharedPreferences(
							packageName + ".push_sync", Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);

					if (other != null) {
						Log.d(TAG,
								packageName + "  priority = "
										+ other.getLong("priority2", 0L));
						// The defaults 3 and 4 make this true only when both keys are stored as 0;
						// such a package is skipped and gets no entry in the result.
						if (other.getInt("version2", 3) == 0 && other.getInt("version", 4) == 0) {
							log+=" version = 3";
							continue;
						}
						priority = other.getLong("priority2", 0L);
						version = other.getInt("version2", 0);
						// Example: version2 = 0 and version = 12 set both version and version1 to
						// 12, so the entry reads "version1= 12".
						if (version == 0)
							version = version1 = other.getInt("version", 0);
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			Log.d(TAG, packageName + " version: " + version);
			if (version > 0 && version1 == 0) {
				// Versions of 21 and above also report isPushServiceEnabled, e.g. "version2=25
				// priority=100   enable=true".
				if (version >= 21)
					log += "version2=" + version+"   priority="+priority+"   enable="+enabled;
				else
					log += "version2=" + version+"   priority="+priority;
			}
			else if (version > 0)
				log += "version1= " + version;
			else
				log += "version 1 or version 2 = 0, no bind";

			allVersions.add(log);
		}

		return allVersions;

	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
	 */
	public static void showPushAppList(Context context) {

		ArrayList versions = PushAppScanner.getPushVersions(context);

		Intent intent = new Intent();
		intent.putStringArrayListExtra("allVersions", versions);
		intent.putExtra("listTitle","\u96c6\u6210\u4e86PushSDK\u7684\u5e94\u7528");
		intent.setClass(context, UsingPushAppList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}



	/**
	 * Only the first 1000 running services reported by ActivityManager are considered.
	 */
	public static ArrayList getRunningPushServices(Context context) {

		ArrayList appList = getPushPackages(context);

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List runningServiceList = manager
				.getRunningServices(1000);

		ArrayList pushServiceList = new ArrayList();
		ArrayList packages = new ArrayList();

		ActivityManager.RunningServiceInfo serviceInfo;
		String name;
		int version = 0;
		for (Iterator iterator = runningServiceList.iterator(); iterator
				.hasNext();) {
			serviceInfo = (ActivityManager.RunningServiceInfo) iterator.next();

			name = serviceInfo.service.getPackageName();
			// packages records names already handled, so a package running several matching
			// services is reported once.
			if (packages.contains(name) || !appList.contains(name))
				continue;
			if (!serviceInfo.service.getClassName()
					.contains("com.baidu.android.pushservice.PushService"))
				continue;
			packages.add(name);

			try {
				version = PushInfoUtils.getVersion(context, name);

				// The preference fallback is used only on a legacy platform; elsewhere a zero
				// version leaves the service unlisted.
				if (version == 0 && isLegacyPlatform(context)) {

					Context otherContext = context
							.createPackageContext(name,
									Context.CONTEXT_IGNORE_SECURITY);
					SharedPreferences other = otherContext
							.getSharedPreferences(
									name + ".push_sync",
									Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);

					if (other != null) {
						version = other.getInt(
								"version2", 0);
						if (version == 0)
							version = other.getInt("version", 0);
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			if (version > 0)
				pushServiceList.add(serviceInfo.service.getPackageName()
						+ ", version = " + version);
		}
		return pushServiceList;
	}





	// 是否是老平台
	public static boolean isLegacyPlatform(Context context) {
		// Example: targetSdkVersion 23 on an API 26 device is legacy, while targetSdkVersion 24 on
		// API 24 is not.
		boolean result = false;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			// 只有当targetSdkVersion >= 24 并且运行环境为7.0或更高时，才不用判定为老平台 
			if (info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.N || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				result = true;
			} 
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			// A failed lookup of this app's own package info also counts as legacy.
			result = true;
		}
		return result;
	}

	/**
	 * Keeps receiver package names in query order, each name once.
	 */
	public static ArrayList getPushPackages(Context context)
	{
		List bindReceivers = queryBindSyncReceivers(context.getApplicationContext());

		ArrayList packages = new ArrayList();

		for (Iterator iterator = bindReceivers.iterator(); iterator.hasNext();) {
			ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
			String packageName = resolveInfo.activityInfo.packageName;
			if (!packages.contains(packageName)) {
				packages.add(packageName);
			}
		}
		return packages;
	}
}
