package am.sdk.core.app.env;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * 应用环境：Context、配置、数据目录与主线程调度
 */
public final class AppEnv
{
	private static Context sContext;
	private static String sConfigName = "IMSDK.im";
	private static Properties sProperties;
	private static Handler sHandler;
	
	public static Context getContext()
	{
		return sContext;
	}
	
	public static void setContext(Context context)
	{
		sContext = context;
	}
	
	/**
	 * The settings file the app ships in its assets, read by getProperties.
	 */
	public static void setConfigName(String configName)
	{
		// A new name drops the cached settings so the next getProperties reads the new file. The
		// same name keeps them.
		if (!configName.equals(sConfigName))
		{
			sConfigName = configName;
			sProperties = null;
		}
	}
	
	/**
	 * The settings from the config file; empty when the app ships none.
	 */
	public static Properties getProperties()
	{
		if (sProperties == null)
		{
			Properties properties = new Properties();
			try
			{
				// A missing asset or a read error leaves the settings empty.
				InputStream in = sContext.getAssets().open(sConfigName);
				properties.load(in);
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Cached even when empty after a failure, until setConfigName changes the name.
			sProperties = properties;
		}
		return sProperties;
	}
	
	/**
	 * The SDK's local data folder, ending in a separator.
	 */
	public static String getDataDir()
	{
		File dir = new File(sContext.getFilesDir(), "IMSDK");
		// An existing folder is fine here, and the result is not checked.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
	
	public static Handler getHandler()
	{
		if (sHandler == null)
		{
			// Bound to the main looper, so posted tasks run on the main thread whichever thread
			// posts them.
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}
	
	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Runs the task on the main thread after the given number of seconds.
	 */
	public static void postDelayed(long seconds, Runnable task)
	{
		// Handler takes milliseconds, so 3 s becomes 3000.
		getHandler().postDelayed(task, seconds * 1000L);
	}
	
	public static void removeCallbacks(Runnable task)
	{
		if (task != null)
		{
			getHandler().removeCallbacks(task);
		}
	}
	
	public static boolean isNetworkAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no active network both count as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
