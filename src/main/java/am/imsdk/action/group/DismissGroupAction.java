/*
 * Step 1 hands the IMSDKGroupDeleted notice to TeamNotice, which moves the action to step 2 only
 * once the notice is sent. A failed notice fails the action, and step 2 never runs, so the team
 * stays. Step 2 sends the delete command and, on its reply, drops the team from the local list.
 */
package am.imsdk.action.group;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamDelete;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 解散群: 先通知群成员(IMSDKGroupDeleted)，再删除群，最后从本地群列表移除
 */
public final class DismissGroupAction extends BaseAction
{
	public long mTeamID;
	
	public DismissGroupAction()
	{
		stepCount = 2;
	}
	
	@Override
	public final void validateParams()
	{
		// Checked before any step, so no notice goes out for an illegal ID.
		if (!IMParamJudge.isTeamIDLegal(mTeamID))
		{
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
		}
	}
	
	@Override
	public final void executeStep(int step)
	{
		switch (step)
		{
			case 1:
				// Sent while the team still exists, so the members get it.
				TeamNotice.send(this, mTeamID, IMTeamMsg.TeamMsgType.IMSDKGroupDeleted, "");
				break;
			case 2:
			{
				CmdTeamDelete cmd = new CmdTeamDelete();
				cmd.teamId = mTeamID;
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
						// The file is saved only when removeTeam reports a change, but finish()
						// runs either way. So dismissing a team missing from the local list still
						// succeeds.
						if (IMPrivateMyself.getInstance().removeTeam(mTeamID))
						{
							IMPrivateMyself.getInstance().saveFile();
						}
						finish();
					}
				};
				cmd.send();
				break;
			}
			default:
				break;
		}
	}
}
