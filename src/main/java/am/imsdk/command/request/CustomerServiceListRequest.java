package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 获取客服列表指令
 * 
 * The reply's "csidverlist" holds {csid, v} for each agent whose version is newer than version.
 */
public final class CustomerServiceListRequest extends SocketCommand
{
	/**
	 * 本地客服列表版本
	 */
	public long version;
	public String appKey;
	
	public CustomerServiceListRequest()
	{
		commandCode = CommandType.IM_CMD_CS_GET_LIST.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// Unless set, version goes out as 0, the long field default.
		body.put("version", version);
		body.put("appkey", appKey);
	}
}
