package com.MiraLor.Camilo_Echeverry.bestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * isAvailable takes no context, so the app hands its application context over once, where its
 * components are created.
 */
public final class ConnectivityUtil {
	private static Context context;

	static void init (Context context) {
		ConnectivityUtil.context = context.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	public static boolean isAvailable () {
		if (context==null)
			return false;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager!=null ? manager.getActiveNetworkInfo() : null;
		return info!=null && info.isConnected();
	}
}
