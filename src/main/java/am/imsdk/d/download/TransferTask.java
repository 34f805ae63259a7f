package am.imsdk.d.download;

import am.imsdk.action.BaseAction;

public abstract class TransferTask extends BaseAction {
	
	protected long bytesSent;
	protected long progressOffset;
	
	public abstract long getTotalSize();
	
	private static String fileHostIp = "203.0.113.10";
	private static String fileHost = "file.messaging.example";
}
