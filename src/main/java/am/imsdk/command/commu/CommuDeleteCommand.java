/*
 * Deletes a target identified by destType and destId, writing them as dest_type and dest_id; the
 * reply is left to the base SocketCommand handling.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除话题
 * 
 */
public final class CommuDeleteCommand extends SocketCommand
{
	/**
	 * 目标ID
	 */
	public long destId;
	/**
	 * 目标类型
	 */
	public int destType;
	
	public CommuDeleteCommand()
	{
		commandCode = CommandType.IM_CMD_COMMU_DELETE.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// Both values are sent as set, with 0 when the caller never assigned them.
		body.put("dest_type", destType);
		body.put("dest_id", destId);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		super.onResult(result);
	}
}
