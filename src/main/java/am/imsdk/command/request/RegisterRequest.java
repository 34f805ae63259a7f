package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 注册指令。An empty customUserID asks the server to generate one, which the reply returns as
 * "cid" next to uid, sid and httptoken.
 */
public final class RegisterRequest extends SocketCommand
{
	public String customUserID;
	public String password;
	public String appKey;
	/**
	 * 用户扩展信息（可为null）
	 */
	public String extraInfo;
	
	public RegisterRequest()
	{
		commandCode = CommandType.IM_CMD_USER_REGISTER.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// A null customUserID or password leaves its key out of the body.
		body.put("cid", customUserID);
		body.put("password", password);
		body.put("appkey", appKey);
		// a null extraInfo leaves the key out
		body.put("exinfo", extraInfo);
	}
}
