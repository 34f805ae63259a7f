/*
 * Builds the socket request for the settings under one setup id, sending setupID as "setupid"; it
 * is 0 if never set.
 */
package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 获取设置指令，按设置ID。Nothing reads the reply.
 */
public final class FetchSettingsRequest extends SocketCommand
{
	public long setupID;
	
	public FetchSettingsRequest()
	{
		commandCode = CommandType.IM_CMD_APP_GET_SETTINGS.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("setupid", setupID);
	}
}
