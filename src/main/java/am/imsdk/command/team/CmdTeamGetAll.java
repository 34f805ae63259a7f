/*
 * Builds the socket request for the ids of all teams of one user, sending uid as "uid"; it is 0 if
 * never set.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 获取用户创建或加入的所有群ID。回复: teamidlist
 */
public final class CmdTeamGetAll extends SocketCommand
{
	/**
	 * 用户uid
	 */
	public long uid;
	
	public CmdTeamGetAll()
	{
		commandCode = CommandType.IM_CMD_TEAM_GET_ALL.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("uid", uid);
	}
}
