/*
 * Runs as a single step: a team-create command carrying the name and the Group type goes out, and
 * its reply supplies the new team ID. The reply's team info is parsed into the local record, and
 * its member list is then set to just the creator's UID. The team ID joins the creator's own team
 * list, and both are saved before finish(). The static sCurrent slot holds the action from
 * createCurrent() until it ends; onFinished and onFailed both clear it.
 */
package am.imsdk.action.group;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamCreate;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群。同一时间只有一个创建中的群(getCurrent)，结束后清空
 */
public final class CreateGroupAction extends BaseAction
{
	/**
	 * createCurrent() replaces any action already here without ending it, so only one creation can
	 * be tracked at a time.
	 */
	private static CreateGroupAction sCurrent;
	
	public String mGroupName;
	/**
	 * 创建成功后的群ID
	 */
	public long mTeamID;
	
	public CreateGroupAction()
	{
		stepCount = 1;
	}
	
	public static void createCurrent()
	{
		sCurrent = new CreateGroupAction();
	}
	
	public static CreateGroupAction getCurrent()
	{
		return sCurrent;
	}
	
	@Override
	public final void validateParams()
	{
		// Only null is rejected; an empty name passes on to the server.
		if (mGroupName == null)
		{
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
		}
	}
	
	@Override
	public final void executeStep(int step)
	{
		if (step != 1)
		{
			return;
		}
		
		CmdTeamCreate cmd = new CmdTeamCreate();
		cmd.teamName = mGroupName;
		cmd.teamType = IMPrivateTeamInfo.TeamType.Group.getValue();
		cmd.failedCallback = new FailedCallback()
		{
			@Override
			public void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJson)
			{
				failWithErrorDetail(error, errorCode, errorJson);
			}
		};
		cmd.receiveEndCallback = new ReceiveEndCallback()
		{
			@Override
			public void onRecvEnd(JSONObject json) throws JSONException
			{
				// getLong throws JSONException when the reply has no "teamid". A value of 0 is
				// treated as a server error, and nothing is stored.
				mTeamID = json.getLong("teamid");
				if (mTeamID == 0)
				{
					failServerError();
					return;
				}
				
				// The creator is the owner and the only member.
				IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
				teamInfo.parseServerData(json);
				ArrayList uids = new ArrayList();
				uids.add(IMPrivateMyself.getInstance().getUID());
				// Set after parseServerData, so this one-entry list is what gets saved.
				teamInfo.setUIDList(uids);
				teamInfo.saveFile();
				
				IMPrivateMyself.getInstance().addTeamID(mTeamID);
				IMPrivateMyself.getInstance().saveFile();
				finish();
			}
		};
		cmd.send();
	}
	
	@Override
	public final void onFinished()
	{
		sCurrent = null;
	}
	
	@Override
	public final void onFailed(String msg)
	{
		sCurrent = null;
	}
}
