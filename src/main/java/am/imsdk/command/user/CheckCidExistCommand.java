package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 查询自定义ID是否存在指令。The reply's "infolist" holds {cid} for the cids that exist; the
 * caller reads it.
 */
public final class CheckCidExistCommand extends SocketCommand
{
	public List<String> cids;
	public String appKey;
	
	public CheckCidExistCommand()
	{
		commandCode = CommandType.IM_CMD_USER_CHECK_CID_EXIST.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// cids must be assigned before building; entries go out in list order.
		body.put("cidlist", new JSONArray(cids));
		body.put("appkey", appKey);
	}
}
