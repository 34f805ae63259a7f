package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 修改群名称和群自定义信息，仅群主可用。为null的一项不修改
 */
public final class CmdTeamSetInfo extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamId;
	/**
	 * 群名称
	 */
	public String teamName;
	/**
	 * 群自定义信息
	 */
	public String exInfo;
	
	public CmdTeamSetInfo()
	{
		commandCode = CommandType.IM_CMD_TEAM_SET_INFO.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamId);
		// put with a null value leaves the key out
		body.put("teamname", teamName);
		// With both null, the body carries only teamid.
		body.put("exinfo", exInfo);
	}
}
