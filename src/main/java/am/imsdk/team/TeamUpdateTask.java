/*
 * Refreshes one team as a two-step action; the team id must be set in the public teamId field
 * before the task runs. Step 1 sends the team-info and member-list requests together. Each reply
 * sets its own done flag, and whichever reply arrives second advances, so either arrival order
 * works. Step 2 requests custom ids for members that lack one. On finish, the saved info JSON and
 * uid list are written into the stored team, which is then saved, added to the user's teams and
 * announced with a "TeamUpdated:<id>" notification.
 */
package am.imsdk.team;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamGetInfo;
import am.imsdk.command.team.CmdTeamGetMembers;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组信息及成员列表的更新
 */

public class TeamUpdateTask
        extends BaseAction
{
    /**
     * Must be positive; validateParams fails the task for 0 or a negative id.
     */
    public long teamId;
    /**
     * Holds the single entry from "teaminfolist" until onFinished parses it into the stored team
     * info.
     */
    private JSONObject teamInfoJson;
    private ArrayList uidList = new ArrayList();
    /**
     * Together with membersDone, this lets the two step 1 replies arrive in either order. Each
     * reply sets its own flag and calls nextStep only if the other flag is already set.
     */
    private boolean infoDone = false;
    private boolean membersDone = false;

    public TeamUpdateTask()
    {
        stepCount = 2;
    }

    @Override
    public final void validateParams()
    {
        if (teamId <= 0L)
        {
            DTLog.w("doneWithIMSDKError!");
            failSdkError();
            return;
        }
    }

    @Override
    public final void executeStep(int step)
    {
        switch (step)
        {
            case 1:
            {// 同步此群组
                CmdTeamGetInfo cmdTeamGetInfo = new CmdTeamGetInfo();
                cmdTeamGetInfo.failedCallback = new FailedCallback()
                {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                    {
                        failWithError(error);
                        DTLog.w("IMCmdTeamGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                    }
                };
                cmdTeamGetInfo.receiveEndCallback = new ReceiveEndCallback()
                {
                    @Override
                    public final void onRecvEnd(JSONObject jsonObject) throws JSONException
                    {
                        JSONArray jsonArrayTeamInfo = jsonObject.getJSONArray("teaminfolist");// json数组
                        // An empty list means the team was not found, so it is removed locally and
                        // the task fails.
                        if (jsonArrayTeamInfo.length() == 0)// "获取不到返回则为0"
                        {
                            // 群组不存在
                            if (IMPrivateMyself.getInstance().removeTeam(teamId))
                            {
                                IMPrivateMyself.getInstance().saveFile();
                            }
                            failSdkError();
                            return;
                        }
                        // Only one id was requested, so any count other than one is treated as an
                        // SDK error.
                        if (jsonArrayTeamInfo.length() != 1)// 应只返回一个群组
                        {
                            DTLog.w("doneWithIMSDKError!");
                            failSdkError();
                            return;
                        }

                        // 获取群组信息成功
                        teamInfoJson = (JSONObject)jsonArrayTeamInfo.get(0);
                        if (!(teamInfoJson instanceof JSONObject))// 判断合法性
                        {
                            DTLog.w("doneWithIMSDKError!");
                            failSdkError();
                            return;
                        }

                        // This local shadows the field, so the check below uses
                        // TeamUpdateTask.this.teamId to compare against the requested id.
                        long teamId = teamInfoJson.getLong("teamid");
                        if (teamId == 0L)
                        {
                            // A zero id in the reply counts as a server error, while the mismatch
                            // checked below counts as an SDK error.
                            failServerError();
                            return;
                        }

                        if (teamId != TeamUpdateTask.this.teamId)
                        {
                            DTLog.w("doneWithIMSDKError!");
                            failSdkError();
                            return;
                        }

                        infoDone = true;
                        if (membersDone)
                        {// 返回群组信息和群成员信息都获取后,才进行下一个任务
                            nextStep();
                        }
                    }
                };
                cmdTeamGetInfo.addTeamId(teamId);
                cmdTeamGetInfo.send();

                // 同步群组成员列表
                CmdTeamGetMembers cmdTeamGetMembers = new CmdTeamGetMembers();
                cmdTeamGetMembers.failedCallback = new FailedCallback()
                {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                    {
                        failWithError(error);
                        DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                    }
                };
                cmdTeamGetMembers.receiveEndCallback = new ReceiveEndCallback()
                {
                    @Override
                    public final void onRecvEnd(JSONObject jsonObject) throws JSONException
                    {
                        // Cleared first so a repeated reply does not append to an earlier list.
                        uidList.clear();
                        JSONArray jsonArrayUids = jsonObject.getJSONArray("members");// 群成员列表
                        for (int i = 0; i < jsonArrayUids.length(); i++)
                        {
                            long uid = jsonArrayUids.getLong(i);// 群中的某个群成员的uid
                            // A zero uid returns without setting membersDone, so this reply never
                            // triggers nextStep; uids read before it stay in uidList.
                            if (uid == 0L)// 0为错误
                            {
                                DTLog.e("uid == 0");
                                return;
                            }
                            uidList.add(uid);
                        }

                        membersDone = true;
                        if (infoDone)
                        {
                            nextStep();
                        }
                    }
                };
                cmdTeamGetMembers.teamId = teamId;
                cmdTeamGetMembers.send();
                break;
            }
            case 2:
                // With no members the task finishes directly; onFinished then parses the info but
                // returns before storing the list.
                if (this.uidList.size() == 0)
                {
                    finish();
                    DTLog.e("IMActionTeamUpdate mAryUIDs.size()=0  return done()");
                    return;
                }

                UserInfoRequest cmdUserGetInfo = new UserInfoRequest();
                // Set once any member lacks a custom id, so the request is sent only when it holds
                // at least one uid. Example: members [7, 8], where only 8 has an empty cid, send a
                // request for 8 alone.
                boolean needsUpdate = false;
                for (Object theUid : this.uidList)
                {
                    long uid = (Long)theUid;
                    if (0L == uid)
                    {
                        DTLog.e("uid == 0");
                    }
                    else
                    {
                        String cid = IMUsersMgr.getInstance().getCustomUserID(uid);
                        if (cid.length() == 0)
                        {// 群成员中的自定义cid为空
                            needsUpdate = true;
                            cmdUserGetInfo.addUid(uid);// 添加待查询的群成员
                        }
                    }
                }

                if (!needsUpdate)
                {
                    DTLog.d("IMActionTeamUpdate mAryUIDs already exist and done()");
                    finish();
                    return;
                }

                cmdUserGetInfo.addProperty("cid");
                cmdUserGetInfo.failedCallback = new FailedCallback()
                {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                    {
                        failWithError(error);
                        DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                    }
                };
                cmdUserGetInfo.receiveEndCallback = new ReceiveEndCallback()
                {
                    @Override
                    public final void onRecvEnd(JSONObject jsonObject)
                    {
                        // The reply body is not read; completion alone finishes the task.
                        finish();// 获取用户信息成功
                    }
                };
                cmdUserGetInfo.send();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFinished()
    {
        // Looked up by the task's own teamId, which step 1 checked against the id in the reply.
        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamId);
        DTLog.d("IMActionTeamUpdate onActionDone mJsonObjectTeamInfo=" + teamInfoJson + " \n mAryUIDs.size=" + uidList.size());
        try
        {
            // A JSONException here returns before the list is stored, so this method saves and
            // announces nothing.
            teamInfo.parseServerData(teamInfoJson);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            DTLog.e("teamInfo.parseServerData , mJsonObjectTeamInfo=" + teamInfoJson);
            return;
        }

        // With an empty member list, this method neither calls saveFile nor posts the
        // notification.
        if (uidList.size() == 0)
        {
            DTLog.e("mAryUIDs.size() == 0");
            return;
        }
        teamInfo.setUIDList(this.uidList);
        teamInfo.saveFile();

        // The team file is saved first, then the id is registered with the user and the update is
        // announced.
        IMPrivateMyself.getInstance().addTeamID(teamId);
        DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamId);
    }
}
