package am.imsdk.command.service;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取服务号信息指令
 * 
 * The reply's "snlist" holds {uid, cid, snname, desc, fid} per service number; error 115 means
 * a uid is not a service number.
 */
public final class GetServiceInfoCommand extends SocketCommand
{
	public String appKey;
	private ArrayList<Long> uids = new ArrayList<Long>();
	
	public GetServiceInfoCommand()
	{
		commandCode = CommandType.IM_CMD_GET_SERVICE_INFO.getValue();
	}
	
	/**
	 * Unlike the other uid lists this takes a boxed Long; uids keep the order they were added in.
	 */
	public final void addUid(Long uid)
	{
		uids.add(uid);
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("uidlist", new JSONArray(uids));
		body.put("appkey", appKey);
	}
}
