/*
 * Requests info for one or more teams and updates the local cache from the reply. Callers queue
 * ids with addTeamId, the body sends them as "teamidlist", and onResult parses each returned entry
 * into that team's IMPrivateTeamInfo from IMTeamsMgr, saves it to file and posts a notification
 * for that team.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群信息。回复: teaminfolist，每项 {uid, teamid, teamname, maxcount, teamtype, coreinfo, exinfo}
 */
public final class CmdTeamGetInfo extends SocketCommand
{
	private ArrayList<Long> teamIds = new ArrayList<Long>();
	
	public CmdTeamGetInfo()
	{
		commandCode = CommandType.IM_CMD_TEAM_GET_INFO.getValue();
	}
	
	/**
	 * 添加群ID，一次可请求多个群
	 */
	public final void addTeamId(long teamId)
	{
		teamIds.add(teamId);
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// Ids go out in the order they were added; duplicates are sent as they are.
		body.put("teamidlist", new JSONArray(teamIds));
	}
	
	/**
	 * Stores each returned team's info and posts "TeamUpdated:<id>", before the caller's
	 * receiveEndCallback runs.
	 */
	@Override
	public final void onResult(JSONObject result)
	{
		try
		{
			JSONArray teamInfoList = result.getJSONArray("teaminfolist");
			for (int i = 0; i < teamInfoList.length(); i++)
			{
				JSONObject each = teamInfoList.getJSONObject(i);
				long teamId = each.getLong("teamid");
				IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamId);
				// Saving comes before the notification, so listeners of "TeamUpdated:<id>" read
				// the updated info.
				teamInfo.parseServerData(each);
				teamInfo.saveFile();
				DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamId);
			}
		}
		catch (JSONException e)
		{
			// A missing list or a malformed entry ends the loop here: teams before it stay saved
			// and notified, the rest are skipped.
			DTLog.e("IMCmdTeamGetInfo onResult " + e);
		}
	}
}
