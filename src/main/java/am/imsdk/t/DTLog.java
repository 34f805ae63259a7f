/*
 * Sends debug, warning and error messages to the Android log, all under one IMSDK tag.
 */
package am.imsdk.t;

import android.util.Log;

/**
 * SDK日志
 */
public final class DTLog
{
	private static final String TAG = "IMSDK";
	
	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}
	
	public static void w(String msg)
	{
		Log.w(TAG, msg);
	}
	
	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}
}
