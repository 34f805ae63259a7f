/*
 * Holds one response's status code and body text, fixed when HttpExecutor builds it.
 */
package am.imsdk.util.net;

/**
 * HTTP应答：状态码与内容
 */
public final class HttpResult
{
	private final int statusCode;
	private final String content;

	HttpResult(int statusCode, String content)
	{
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * 应答内容（UTF-8文本），没有内容时为""
	 */
	public String getContent()
	{
		return content;
	}
}
