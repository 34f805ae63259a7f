package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新自己的用户信息指令。Sends the base info (plain JSON text {"n", "p"}) and/or the custom
 * user info (the server's "exinfo"); a null field is left unchanged. On success the local copy
 * (IMPrivateMyself) is updated too.
 */
public final class UserInfoUpdateRequest extends SocketCommand
{
	public String baseInfo;
	public String customUserInfo;
	
	public UserInfoUpdateRequest()
	{
		commandCode = CommandType.IM_CMD_USER_SET_INFO.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("baseinfo", baseInfo);
		body.put("exinfo", customUserInfo);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		// Local values are the ones sent in the request, not values read from the reply.
		IMPrivateMyself myself = IMPrivateMyself.getInstance();
		if (baseInfo != null)
		{
			myself.setBaseInfo(baseInfo);
		}
		if (customUserInfo != null)
		{
			myself.setCustomUserInfo(customUserInfo);
		}
		// Saved even when both fields are null.
		myself.saveFile();
		
		// Posted with the own cid after saving; UserInfoRequest posts the same notification for
		// other users.
		if (customUserInfo != null)
		{
			DTNotificationCenter.getInstance().postNotification("CustomUserInfoUpdated",
					myself.getCustomUserID());
		}
	}
}
