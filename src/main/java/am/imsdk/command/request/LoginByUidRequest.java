/*
 * Builds the login-by-uid socket request from the public fields: uid, password, app key, user type
 * and optional extra info, plus the setup id in setup-id mode.
 */
package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 通过UID登录指令。The reply carries uid, sid and httptoken.
 */
public final class LoginByUidRequest extends SocketCommand
{
	public long uid;
	public String password;
	public String appKey;
	public int userType;
	/**
	 * 用户扩展信息（可为null）
	 */
	public String extraInfo;
	/**
	 * 通过设置ID方式登录，此时发送setupID
	 */
	public boolean bySetupID;
	public long setupID;
	
	public LoginByUidRequest()
	{
		commandCode = CommandType.IM_CMD_USER_LOGIN_BY_UID.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("uid", uid);
		body.put("password", password);
		body.put("appkey", appKey);
		body.put("usertype", userType);
		// a null extraInfo leaves the key out
		body.put("exinfo", extraInfo);
		// setupID is sent only when bySetupID is true; otherwise "setupid" is absent even if
		// setupID holds a value.
		if (bySetupID)
		{
			body.put("setupid", setupID);
		}
	}
}
