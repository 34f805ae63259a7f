package am.imsdk.command.login;

import am.imsdk.t.DTNotificationCenter;
import am.net.socket.CmdPush;

import org.json.JSONObject;

/**
 * 登录冲突推送：the same account logged in elsewhere. IMLoginManager's "LoginConflict"
 * observer ends this session.
 */
public final class LoginConflictPush extends CmdPush
{
	@Override
	public final void onRecv(JSONObject json)
	{
		// The push body is not read; the notification carries no object.
		DTNotificationCenter.getInstance().postNotification("LoginConflict");
	}
}
