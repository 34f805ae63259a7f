package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 登录或注册指令。The reply carries uid, sid and httptoken, which the caller reads.
 */
public final class LoginRequest extends SocketCommand
{
	/**
	 * true: log in; false: register the cid and log in
	 */
	public boolean isLogin;
	public String customUserID;
	public String password;
	public String appKey;
	public int userType;
	/**
	 * 用户扩展信息（可为null）
	 */
	public String extraInfo;
	
	public LoginRequest()
	{
		commandCode = CommandType.IM_CMD_USER_LOGIN.getValue();
	}
	
	/**
	 * isLogin picks the command type, so it is read when the body is built.
	 */
	@Override
	public final void buildBody() throws JSONException
	{
		// The code is set here rather than only in the constructor, so isLogin may change after
		// construction. false sends the register code with the same body.
		commandCode = isLogin ? CommandType.IM_CMD_USER_LOGIN.getValue()
				: CommandType.IM_CMD_USER_REGISTER.getValue();
		body.put("cid", customUserID);
		body.put("password", password);
		body.put("appkey", appKey);
		body.put("usertype", userType);
		// a null extraInfo leaves the key out
		body.put("exinfo", extraInfo);
	}
}
