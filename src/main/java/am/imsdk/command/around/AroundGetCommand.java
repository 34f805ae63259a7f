/*
 * Builds a nearby-users request: callers set page and the x/y position, and buildBody writes them
 * with a fixed level into the JSON body. The reply is ignored, errors are only logged as warnings,
 * and the start and end hooks do nothing.
 */
package am.imsdk.command.around;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索附近的人指令
 * 
 * 
 */
public final class AroundGetCommand extends SocketCommand
{
	public int page;
	public double xPos;
	public double yPos;
	/**
	 * Nothing in this class changes it, so every request sends level 1.
	 */
	private int level = 1;
	private long timestamp;
	
	public AroundGetCommand()
	{
		commandCode = CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("xpos", xPos);
		body.put("ypos", yPos);
		body.put("level", level);
		body.put("page", page);
	}
	
	@Override
	public final void onResult(JSONObject jsonObject)
	{

	}

	@Override
	public final void onError(long resultCode, JSONObject errorJsonObject)
	{
		DTLog.w("IMCmdAroundGet, errorCode=" + resultCode + " errorJsonObject=" + errorJsonObject);
	}
	
	@Override
	public final void onStart()
	{
	}
	
	@Override
	public final void onEnd()
	{
	}
	
}
