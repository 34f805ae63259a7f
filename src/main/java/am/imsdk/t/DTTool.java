/*
 * Hashes text or bytes to MD5 hex and converts text to and from Base64, always going through
 * UTF-8. Every helper logs a failure and returns "" instead of throwing.
 */
package am.imsdk.t;

import java.security.MessageDigest;

import android.util.Base64;

/**
 * MD5 and Base64 helpers
 */
public final class DTTool
{
	public static String getMD5String(String text)
	{
		try
		{
			return getMD5String(text.getBytes("UTF8"));
		}
		catch (Exception e)
		{
			DTLog.e(e.toString());
			return "";
		}
	}
	
	/**
	 * Lower-case hex MD5 of the bytes.
	 */
	public static String getMD5String(byte[] bytes)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder builder = new StringBuilder();
			for (byte b : digest)
			{
				// Masking to 0..255 keeps a negative byte from printing as ffffff.., and %02x pads
				// to two digits, so 0x0A gives "0a" and the digest comes out as 32 characters.
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		}
		catch (Exception e)
		{
			DTLog.e(e.toString());
			return "";
		}
	}
	
	public static String getBase64EncodedString(String text)
	{
		try
		{
			return Base64.encodeToString(text.getBytes("UTF8"), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			DTLog.e(e.toString());
			return "";
		}
	}
	
	public static String getBase64DecodedString(String text)
	{
		try
		{
			return new String(Base64.decode(text, Base64.DEFAULT), "UTF8");
		}
		catch (Exception e)
		{
			DTLog.e(e.toString());
			return "";
		}
	}
}
