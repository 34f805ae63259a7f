/*
 * The member is named by custom user ID: step 1 resolves it, and step 2 reads the UID from
 * IMUsersMgr, failing when none was found. Steps 2 and 3 send the team notice and the add or
 * remove command, in an order set by mRemove. Each moves on only when its reply or task completes,
 * so a failure at any point fails the action, and the later steps do not run. Step 4 tells the
 * member directly, unless they are the one quitting. Step 5 either refreshes the team from the
 * server, which finishes the action, or, on quitting, only drops the team from the local list.
 */
package am.imsdk.action.group;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamAddMember;
import am.imsdk.command.team.CmdTeamRemoveMember;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.t.DTLog;
import am.imsdk.team.TeamUpdateTask;
import am.net.socket.SocketCommand;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 添加或移除群成员(mRemove)，移除自己即退群。步骤: 取成员uid; 群通知与成员命令(移除时先通知，
 * 使被移除者仍在群中); 通知该成员(IMSDKGroupNoticeBeAdded/BeRemoved，内容为群ID); 刷新群信息，
 * 退群则从本地群列表移除
 */
public final class GroupMemberAction extends BaseAction
{
	public long mTeamID;
	/**
	 * Compared with the current user's custom ID: removing that ID is a quit.
	 */
	public String mCustomUserID;
	/**
	 * false为添加，true为移除
	 */
	public boolean mRemove;
	
	/**
	 * Filled in step 2 and read by sendMemberCommand, which runs in step 2 when adding and in step
	 * 3 when removing.
	 */
	private long memberUid;
	
	public GroupMemberAction()
	{
		stepCount = 5;
	}
	
	private boolean isQuit()
	{
		// Calls equals on mCustomUserID, so it relies on validateParams having accepted a legal
		// ID.
		return mRemove && mCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID());
	}
	
	@Override
	public final void validateParams()
	{
		if (!IMParamJudge.isTeamIDLegal(mTeamID))
		{
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isCustomUserIDLegal(mCustomUserID))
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
				fetchByCustomUserId(mCustomUserID);
				break;
			case 2:
				memberUid = IMUsersMgr.getInstance().getUID(mCustomUserID);
				if (memberUid == 0)
				{
					DTLog.w("doneWithIMSDKError!");
					failSdkError();
					return;
				}
				// Adding runs the command, then the notice, so IMSDKGroupNewUser goes out once the
				// member is in. Removing runs the notice, then the command, so the removed member
				// still receives it.
				if (mRemove)
				{
					sendTeamNotice();
				}
				else
				{
					sendMemberCommand();
				}
				break;
			case 3:
				if (mRemove)
				{
					sendMemberCommand();
				}
				else
				{
					sendTeamNotice();
				}
				break;
			case 4:
				// A quitter needs no notice to themselves, so nextStep() jumps straight to step 5.
				if (isQuit())
				{
					nextStep();
					return;
				}
				sendUserNotice();
				break;
			case 5:
				// After quitting, the team is not refreshed from the server; it is only removed
				// from the local list.
				if (isQuit())
				{
					if (IMPrivateMyself.getInstance().removeTeam(mTeamID))
					{
						IMPrivateMyself.getInstance().saveFile();
					}
					finish();
					return;
				}
				refreshTeam();
				break;
			default:
				break;
		}
	}
	
	private void sendTeamNotice()
	{
		IMTeamMsg.TeamMsgType type;
		// Adding gives IMSDKGroupNewUser, removing one's own ID gives IMSDKGroupQuit, and removing
		// anyone else gives IMSDKGroupUserRemoved. The content is the member's custom ID, which
		// receivers turn into a UID to drop from their member list.
		if (!mRemove)
		{
			type = IMTeamMsg.TeamMsgType.IMSDKGroupNewUser;
		}
		else if (isQuit())
		{
			type = IMTeamMsg.TeamMsgType.IMSDKGroupQuit;
		}
		else
		{
			type = IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved;
		}
		TeamNotice.send(this, mTeamID, type, mCustomUserID);
	}
	
	private void sendMemberCommand()
	{
		// Both commands share these callbacks, so a reply to either advances exactly one step.
		FailedCallback failedCallback = new FailedCallback()
		{
			@Override
			public void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJson)
			{
				failWithError(error);
			}
		};
		ReceiveEndCallback receiveEndCallback = new ReceiveEndCallback()
		{
			@Override
			public void onRecvEnd(JSONObject json)
			{
				nextStep();
			}
		};
		
		SocketCommand cmd;
		if (mRemove)
		{
			CmdTeamRemoveMember removeCmd = new CmdTeamRemoveMember();
			removeCmd.teamId = mTeamID;
			removeCmd.uid = memberUid;
			cmd = removeCmd;
		}
		else
		{
			CmdTeamAddMember addCmd = new CmdTeamAddMember();
			addCmd.teamId = mTeamID;
			addCmd.uid = memberUid;
			cmd = addCmd;
		}
		cmd.failedCallback = failedCallback;
		cmd.receiveEndCallback = receiveEndCallback;
		cmd.send();
	}
	
	private void sendUserNotice()
	{
		IMUserMsg msg = new IMUserMsg();
		msg.mUserMsgType = mRemove ? IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved
				: IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded;
		msg.mToCustomUserID = mCustomUserID;
		// The team ID goes as decimal text, e.g. team 42 becomes "42"; receivers use it as the
		// group ID.
		msg.mContent = String.valueOf(mTeamID);
		msg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		// Uses the action's start time, as the team notice does, so both messages carry the same
		// client send time.
		msg.mClientSendTime = startTime;
		
		UserMsgUploadTask uploadTask = new UserMsgUploadTask();
		uploadTask.failedListener = new ActionFailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				fail(reason);
			}
		};
		uploadTask.doneEndListener = new ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				nextStep();
			}
		};
		uploadTask.userMsg = msg;
		uploadTask.timeoutSeconds = timeoutSeconds;
		uploadTask.start();
	}
	
	/**
	 * TeamUpdateTask refetches the info and members and posts "TeamUpdated:<id>".
	 */
	private void refreshTeam()
	{
		TeamUpdateTask task = new TeamUpdateTask();
		task.teamId = mTeamID;
		task.timeoutSeconds = timeoutSeconds;
		task.failedListener = new ActionFailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				fail(reason);
			}
		};
		task.doneEndListener = new ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				finish();
			}
		};
		task.start();
	}
}
