/*
 * Wraps one team message from the current user, stamped with the action's start time, in a
 * SendTeamTextTask that uses the action's timeout. When the task is done, the caller's action
 * advances one step; otherwise it fails with the task's reason. So callers send the notice as the
 * last work of a step and do not call nextStep() themselves.
 */
package am.imsdk.action.group;

import am.imsdk.action.BaseAction;
import am.imsdk.action.BaseAction.ActionDoneEndListener;
import am.imsdk.action.BaseAction.ActionFailedListener;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.msgsend.SendTeamTextTask;

/**
 * 群通知消息: 以群消息发给群成员，成功后action进入下一步，失败则action失败
 */
final class TeamNotice
{
	/**
	 * Never instantiated; only the static send is used.
	 */
	private TeamNotice()
	{
	}
	
	static void send(final BaseAction action, long teamID, IMTeamMsg.TeamMsgType type, String content)
	{
		IMTeamMsg teamMsg = new IMTeamMsg();
		teamMsg.mTeamMsgType = type;
		teamMsg.mTeamID = teamID;
		teamMsg.mContent = content;
		teamMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		teamMsg.mClientSendTime = action.startTime;
		
		SendTeamTextTask task = new SendTeamTextTask();
		task.teamMsg = teamMsg;
		task.timeoutSeconds = action.timeoutSeconds;
		task.failedListener = new ActionFailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				action.fail(reason);
			}
		};
		task.doneEndListener = new ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				action.nextStep();
			}
		};
		task.start();
	}
}
