package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据自定义ID获取UID指令。The reply holds "uidlist" (in request order, filled into uids) and
 * "uid", the first of them. Error 102: a cid does not exist.
 */
public final class CustomUserIdRequest extends SocketCommand
{
	private final List<String> customUserIDs = new ArrayList<String>();
	/**
	 * 返回的UID列表
	 */
	public List<Long> uids = new ArrayList<Long>();
	
	public CustomUserIdRequest()
	{
		commandCode = CommandType.IM_CMD_USER_GET_UID.getValue();
	}
	
	public final void addCustomUserId(String customUserID)
	{
		customUserIDs.add(customUserID);
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("cidlist", new JSONArray(customUserIDs));
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		try
		{
			// Results are appended without clearing uids, so reusing one request object adds to
			// the earlier results.
			JSONArray uidlist = result.getJSONArray("uidlist");
			for (int i = 0; i < uidlist.length(); i++)
			{
				uids.add(uidlist.getLong(i));
			}
		}
		catch (JSONException e)
		{
			// A missing list or a non-numeric entry stops the loop; uids keeps the entries read
			// before it.
			DTLog.e("IMCmdUserGetUID result=" + result);
		}
	}
}
