/*
 * validateParams turns the text group ID into teamID. Step 1 sends the new name and custom info;
 * on reply, the non-null values are copied into the local team info, saved and announced, and the
 * action advances. Step 2 sends an IMSDKGroupInfoUpdate notice, whose receivers refresh the team
 * and compare old and new values to choose their notifications.
 */
package am.imsdk.action.group;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamSetInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 修改群名称和群自定义信息，保存到本地并发出"TeamUpdated:<id>"，再通知群成员(IMSDKGroupInfoUpdate)
 */
public final class UpdateGroupInfoAction extends BaseAction
{
	public String groupID;
	public String groupName;
	public String customGroupInfo;
	
	private long teamID;
	
	public UpdateGroupInfoAction()
	{
		stepCount = 2;
	}
	
	@Override
	public final void validateParams()
	{
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		// Parsed only after isGroupIDLegal accepts the ID; after a rejection, teamID stays 0.
		teamID = Long.parseLong(groupID);
	}
	
	@Override
	public final void executeStep(int step)
	{
		switch (step)
		{
			case 1:
			{
				CmdTeamSetInfo cmd = new CmdTeamSetInfo();
				cmd.teamId = teamID;
				cmd.teamName = groupName;
				cmd.exInfo = customGroupInfo;
				cmd.failedCallback = new FailedCallback()
				{
					@Override
					public void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJson)
					{
						failWithError(error);
					}
				};
				cmd.receiveEndCallback = new ReceiveEndCallback()
				{
					@Override
					public void onRecvEnd(JSONObject json)
					{
						IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
						// Null means leave unchanged. An empty string is not null, so it
						// overwrites the stored value; customGroupInfo below works the same way.
						if (groupName != null)
						{
							teamInfo.mTeamName = groupName;
						}
						if (customGroupInfo != null)
						{
							teamInfo.mExInfo = customGroupInfo;
						}
						teamInfo.saveFile();
						// For team 42 the key is "TeamUpdated:42", so observers listen per team.
						// It is posted before the notice step, so local observers hear of the
						// change even if the notice then fails.
						DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamID);
						nextStep();
					}
				};
				cmd.send();
				break;
			}
			case 2:
				TeamNotice.send(this, teamID, IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate, "");
				break;
			default:
				break;
		}
	}
}
