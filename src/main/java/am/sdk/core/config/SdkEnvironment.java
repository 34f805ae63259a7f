/*
 * Holds the app's server addresses in one shared instance. getInstance creates it on first use by
 * calling initialize, which loads a properties file named SdkEnvironment from the app's files
 * folder, and saveFile writes it back. The IP list is stored as one comma-joined property and
 * split again on load, so an entry that contains a comma would come back as two.
 */
package am.sdk.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import am.imsdk.t.DTLog;
import am.sdk.core.app.env.AppEnv;

/**
 * 服务器地址环境：SIS地址、IM地址和IM地址列表，保存在本地文件中
 */
public final class SdkEnvironment
{
	private static SdkEnvironment sSingleton;
	
	public String defaultAddress = "";
	public String sisAddress = "";
	public String imAddress = "";
	public ArrayList ipList = new ArrayList();
	
	public static SdkEnvironment getInstance()
	{
		if (sSingleton == null)
		{
			initialize();
		}
		return sSingleton;
	}
	
	/**
	 * Loads the addresses saved by an earlier run, or starts empty.
	 */
	public static synchronized void initialize()
	{
		SdkEnvironment environment = new SdkEnvironment();
		File file = getFile();
		if (file.exists())
		{
			try
			{
				Properties properties = new Properties();
				FileInputStream in = new FileInputStream(file);
				properties.load(in);
				in.close();
				environment.defaultAddress = properties.getProperty("defaultAddress", "");
				environment.sisAddress = properties.getProperty("sisAddress", "");
				environment.imAddress = properties.getProperty("imAddress", "");
				String ips = properties.getProperty("ipList", "");
				if (ips.length() > 0)
				{
					// Empty text is skipped because splitting "" would give one empty entry; for
					// example, "a:1,b:2" gives two entries.
					environment.ipList.addAll(Arrays.asList(ips.split(",")));
				}
			}
			catch (Exception e)
			{
				// A failed load leaves the new instance with empty addresses and an empty list.
				DTLog.e("SdkEnvironment read error: " + e);
			}
		}
		// The instance is replaced even when the file is missing, so calling initialize again
		// drops any changes that were not saved.
		sSingleton = environment;
	}
	
	public synchronized void saveFile()
	{
		Properties properties = new Properties();
		properties.setProperty("defaultAddress", defaultAddress);
		properties.setProperty("sisAddress", sisAddress);
		properties.setProperty("imAddress", imAddress);
		StringBuilder ips = new StringBuilder();
		for (Object ip : ipList)
		{
			ips.append(ips.length() > 0 ? "," : "").append(ip);
		}
		properties.setProperty("ipList", ips.toString());
		try
		{
			FileOutputStream out = new FileOutputStream(getFile());
			properties.store(out, null);
			out.close();
		}
		catch (Exception e)
		{
			DTLog.e("SdkEnvironment save error: " + e);
		}
	}
	
	private static File getFile()
	{
		return new File(AppEnv.getContext().getFilesDir(), "SdkEnvironment");
	}
}
