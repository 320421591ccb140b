/*
 * Reads one integer from a package's application meta-data through the PackageManager. The version
 * and priority getters differ only in the key.
 */
package com.baidu.push.detecttoolsfordeveloper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The push SDK version and priority that a package declares in its application meta-data; 0 if none. */
final class PushInfoUtils {

	static final String VERSION_KEY = "push_sdk_version";
	static final String PRIORITY_KEY = "push_sdk_priority";

	static int getVersion(Context context, String packageName) {
		return getDeclared(context, packageName, VERSION_KEY);
	}

	static long getPriority(Context context, String packageName) {
		return getDeclared(context, packageName, PRIORITY_KEY);
	}

	private static int getDeclared(Context context, String packageName, String key) {
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			// Bundle.getInt gives 0 when the key is absent or not an int, so a missing declaration
			// and a declared 0 both read as 0.
			return metaData == null ? 0 : metaData.getInt(key);
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
