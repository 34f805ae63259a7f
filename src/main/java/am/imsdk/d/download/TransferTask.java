/*
 * Base for file transfers: subclasses supply getTotalSize and share the bytesSent and
 * progressOffset counters. fileServer builds the server address from the file_host setting, with a
 * default on port 8889.
 */
package am.imsdk.d.download;

import am.imsdk.action.BaseAction;
import am.sdk.core.app.env.AppEnv;

public abstract class TransferTask extends BaseAction {
	
	protected long bytesSent;
	protected long progressOffset;
	
	public abstract long getTotalSize();
	
	private static String fileHostIp = "203.0.113.10";
	private static String fileHost = "file.messaging.example";

	/**
	 * 文件服务器的协议、主机与端口：设置项 file_host（例如 http://127.0.0.1:9180），
	 * 默认 http://file.messaging.example:8889
	 */
	protected static String fileServer() {
		return AppEnv.getProperties().getProperty("file_host", "http://" + fileHost + ":8889");
	}
}
