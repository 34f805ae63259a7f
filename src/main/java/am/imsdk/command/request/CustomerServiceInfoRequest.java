package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.net.socket.SocketCommand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取客服信息指令
 * 
 * The reply's "csinfolist" holds {csid, cid, nickname, email, v} per agent, which is stored in
 * IMCustomerServiceMgr before the callbacks run; "uid" is the first agent's uid.
 */
public final class CustomerServiceInfoRequest extends SocketCommand
{
	public String appKey;
	private ArrayList<Long> uids = new ArrayList<Long>();
	
	public CustomerServiceInfoRequest()
	{
		commandCode = CommandType.IM_CMD_CS_GET_INFO.getValue();
	}
	
	public final void addUid(long uid)
	{
		uids.add(uid);
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// Uids go out in the order addUid was called; with none added an empty array is sent.
		body.put("uidlist", new JSONArray(uids));
		body.put("appkey", appKey);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		JSONArray infoList = result.optJSONArray("csinfolist");
		if (infoList == null)
		{
			return;
		}
		
		for (int i = 0; i < infoList.length(); i++)
		{
			JSONObject info = infoList.optJSONObject(i);
			// Missing fields fall back to 0 or an empty string through the opt getters.
			IMCustomerServiceMgr.getInstance().setCSInfo(info.optLong("csid"),
					info.optString("cid"), info.optString("nickname"),
					info.optString("email"), info.optLong("v"));
		}
	}
}
