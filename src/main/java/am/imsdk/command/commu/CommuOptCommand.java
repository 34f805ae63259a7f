/*
 * Performs an operation on a target: destType, destId and optType are written as dest_type,
 * dest_id and opt_type. The reply goes to the base SocketCommand handler unchanged.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作话题
 * 
 */
public final class CommuOptCommand extends SocketCommand
{
	/**
	 * 目标ID
	 */
	public long destId;
	/**
	 * 目标类型
	 */
	public int destType;
	/**
	 * 操作类型
	 */
	public int optType;
	
	public CommuOptCommand()
	{
		commandCode = CommandType.IM_CMD_COMMU_OPT.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("dest_type", destType);
		body.put("dest_id", destId);
		// Unlike the cancel command, this sends opt_type rather than a notification type.
		body.put("opt_type", optType);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		super.onResult(result);
	}
}
