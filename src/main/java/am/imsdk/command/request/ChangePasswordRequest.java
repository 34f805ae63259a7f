/*
 * Builds the password-change socket request, putting both passwords into the body unchecked as
 * "oldpassword" and "newpassword".
 */
package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 修改密码指令。The server answers error 100 when oldPassword is wrong.
 */
public final class ChangePasswordRequest extends SocketCommand
{
	public String oldPassword;
	public String newPassword;
	
	public ChangePasswordRequest()
	{
		commandCode = CommandType.IM_CMD_USER_CHANGE_PASSWORD.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// org.json's put removes the key when given null, so an unset password is left out, not
		// sent empty.
		body.put("oldpassword", oldPassword);
		body.put("newpassword", newPassword);
	}
}
