/*
 * Asks the server for a setup id and, when the reply arrives, stores its "setupid" in the
 * IMAppSettings singleton and persists it with saveFile.
 */
package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设置ID指令。The id the server hands out is stored in IMAppSettings.mSetupID.
 */
public final class FetchSetupIdRequest extends SocketCommand
{
	public FetchSetupIdRequest()
	{
		commandCode = CommandType.IM_CMD_APP_GET_SETUP_ID.getValue();
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		try
		{
			// If "setupid" is missing or not a number, getLong throws; the reply is logged and
			// nothing is saved, so the previous mSetupID stays.
			IMAppSettings.getInstance().mSetupID = result.getLong("setupid");
		}
		catch (JSONException e)
		{
			DTLog.e("FetchSetupIdRequest result=" + result);
			return;
		}
		IMAppSettings.getInstance().saveFile();
	}
}
