/*
 * Cancels an operation on a target: destType, destId and notificationType go into the body as
 * dest_type, dest_id and ntype. The reply is left to the base SocketCommand handling.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消话题操作
 * 
 */
public final class CommuOptCancelCommand extends SocketCommand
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
	 * 通知类型
	 */
	public int notificationType;
	
	public CommuOptCancelCommand()
	{
		commandCode = CommandType.IM_CMD_COMMU_OPT_CANCEL.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("dest_type", destType);
		body.put("dest_id", destId);
		// notificationType travels under the short key ntype.
		body.put("ntype", notificationType);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		super.onResult(result);
	}
}
