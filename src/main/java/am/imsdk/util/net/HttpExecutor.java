/*
 * Sends one blocking HTTP/1.1 POST built from an AppDataStore: its URL, any headers as a
 * string-to-string map, and any content as a UTF-8 body. A new client is made for each call, and
 * its connection manager is shut down in finally, so no connection is reused between calls. The
 * status code and body text come back as an HttpResult; an IOException is logged and gives null.
 */
package am.imsdk.util.net;

import am.a.a.b.io.AppDataStore;
import am.imsdk.t.DTLog;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * 同步执行HTTP请求，须在后台线程调用
 */
public final class HttpExecutor
{
	/**
	 * POST请求：发送request的内容与请求头，等待应答
	 * 
	 * @return 应答；请求失败时为null
	 */
	public static HttpResult post(AppDataStore request)
	{
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// Only the connect timeout is set, at 5 seconds; no socket read timeout is set here.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);

		try
		{
			HttpPost post = new HttpPost(request.getUrl());
			if (request.getHeaders() != null)
			{
				for (Object entry : request.getHeaders().entrySet())
				{
					Map.Entry header = (Map.Entry) entry;
					post.addHeader((String) header.getKey(), (String) header.getValue());
				}
			}
			if (request.getContent() != null)
			{
				post.setEntity(new StringEntity(request.getContent(), "UTF-8"));
			}

			HttpResponse response = httpClient.execute(post);
			HttpEntity entity = response.getEntity();
			String content = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			return new HttpResult(response.getStatusLine().getStatusCode(), content);
		}
		catch (IOException e)
		{
			DTLog.e("http post error! url=" + request.getUrl() + " " + e);
			return null;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
