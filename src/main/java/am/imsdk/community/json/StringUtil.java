/*
 * Provides one static check that treats null and zero-length strings the same.
 */
package am.imsdk.community.json;

/**
 * 字符串工具
 */
public final class StringUtil
{
	/**
	 * null或长度为0
	 */
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}
}
