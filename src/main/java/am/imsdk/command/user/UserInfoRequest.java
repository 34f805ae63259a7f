package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;
import am.net.socket.SocketCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息指令。Asks for the given keys ("uid", "cid", "baseinfo", "exinfo") of the given
 * uids. The reply {infolist: [{uid, cid, baseinfo, exinfo}]} goes into the IMUsersMgr cache,
 * which callers read once the reply has arrived.
 */
public final class UserInfoRequest extends SocketCommand
{
	private final List<Long> uids = new ArrayList<Long>();
	private final List<String> keys = new ArrayList<String>();
	
	public UserInfoRequest()
	{
		commandCode = CommandType.IM_CMD_USER_GET_INFO.getValue();
	}
	
	public final void addUid(long uid)
	{
		uids.add(uid);
	}
	
	/**
	 * Adds one info key to fetch.
	 */
	public final void addProperty(String key)
	{
		keys.add(key);
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("uidlist", new JSONArray(uids));
		body.put("keys", new JSONArray(keys));
	}
	
	/**
	 * baseinfo arrives as Base64 of the JSON text {"n": nickname, "p": photo file id}. A new
	 * exinfo posts "CustomUserInfoUpdated" with the user's cid.
	 */
	@Override
	public final void onResult(JSONObject result)
	{
		try
		{
			JSONArray infolist = result.getJSONArray("infolist");
			for (int i = 0; i < infolist.length(); i++)
			{
				JSONObject item = infolist.getJSONObject(i);
				long uid = item.getLong("uid");
				String customUserID = item.getString("cid");
				// The cid-to-uid mapping is recorded before the info fields, so it stays even if a
				// later field throws.
				IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
				
				IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
				if (item.has("baseinfo"))
				{
					// Decoded from Base64 before it is stored; UserInfoUpdateRequest stores its
					// baseInfo text as sent.
					userInfo.setBaseInfo(DTTool.getBase64DecodedString(item.getString("baseinfo")));
				}
				if (item.has("exinfo"))
				{
					userInfo.setCustomUserInfo(item.getString("exinfo"));
				}
				// Saved for every returned user, even when neither field came back.
				userInfo.saveFile();
				
				// Posted after saveFile, so listeners read the stored custom info.
				if (item.has("exinfo"))
				{
					DTNotificationCenter.getInstance().postNotification("CustomUserInfoUpdated",
							customUserID);
				}
			}
		}
		catch (JSONException e)
		{
			DTLog.e("IMCmdUserGetInfo result=" + result);
		}
		// Runs after the catch as well, so the manager is saved even when parsing stopped part
		// way.
		IMUsersMgr.getInstance().saveFile();
	}
}
