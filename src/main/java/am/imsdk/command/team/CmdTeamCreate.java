/*
 * Builds the create-team socket request from teamName and teamType; a null teamName leaves
 * "teamname" out, since org.json's put removes a key given null.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 创建群，创建者为群主。回复: 新群的信息 {uid, teamid, teamname, maxcount, teamtype, coreinfo, exinfo}
 */
public final class CmdTeamCreate extends SocketCommand
{
	/**
	 * 群名称
	 */
	public String teamName;
	/**
	 * 群类型，TeamType的值
	 */
	public int teamType;
	
	public CmdTeamCreate()
	{
		commandCode = CommandType.IM_CMD_TEAM_CREATE.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamname", teamName);
		body.put("teamtype", teamType);
	}
}
