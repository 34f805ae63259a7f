package am.imsdk.http.cache;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * HTTP helpers: form encoding and HTTP dates
 */
public final class HttpUtils
{
	/**
	 * key=value pairs joined by '&', URL-encoded as UTF-8; "" for no params.
	 */
	public static String encodeParams(Map params)
	{
		StringBuilder builder = new StringBuilder();
		// A null map gives the same "" as an empty one.
		if (params == null)
		{
			return "";
		}
		try
		{
			for (Object key : params.keySet())
			{
				// The '&' goes before every pair but the first, so no separator leads or trails.
				if (builder.length() > 0)
				{
					builder.append('&');
				}
				builder.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		catch (Exception e)
		{
			// Any encoding failure returns "" rather than a partial string.
			return "";
		}
		return builder.toString();
	}
	
	/**
	 * An HTTP date (RFC 1123) in epoch milliseconds, or 0 when it can't be read.
	 */
	public static long parseDate(String date)
	{
		try
		{
			// Locale.US keeps day and month names English whatever the device locale. A new format
			// per call avoids sharing a SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.parse(date).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
