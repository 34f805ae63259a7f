/*
 * Synchronizes every team the logged-in user belongs to, as a five-step action. Step 1 fetches the
 * user's team ids, and step 2 fetches info for all of them into TeamData objects. Step 3 fetches
 * each team's members with parallel requests, and step 4 requests the custom id for members that
 * lack one. Step 5 removes teams that were listed but returned no info, then stores and announces
 * each remaining team. Steps pass data only through the teamIds, teams and missingUids fields, so
 * each step relies on the earlier ones having filled them; each command failure ends the task
 * through failWithError.
 */
package am.imsdk.team;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CmdTeamGetAll;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamSyncTask
        extends BaseAction
{
    /**
     * Counts down as member replies arrive in step 3, and only the reply that brings it to zero
     * advances. This means step 4 starts only after every team has its uid list. Example: three
     * teams set it to 3, and only the third reply calls nextStep.
     */
    private int pendingCount;// 尚未返回的群成员请求数
    private int retryCount;
    /**
     * Boxed Long team ids from step 1, with duplicates left out. removeStaleTeams later removes
     * from this same list every id that got info back, so whatever remains is what gets deleted
     * locally.
     */
    private ArrayList teamIds = new ArrayList();
    /**
     * TeamData objects built in step 2, in the order of "teaminfolist"; step 3 uses their
     * positions to attach each member list to the right team.
     */
    private List teams = new ArrayList();
    /**
     * Uids whose custom id is empty; step 4 clears and rebuilds the list on each run.
     */
    private List missingUids = new ArrayList();

    public TeamSyncTask()
    {
        // Matches the five cases, 1 to 5, handled in executeStep.
        stepCount = 5;
    }

    @Override
    public final void validateParams()
    {
        // Clearing here lets a reused task start from empty lists; missingUids is cleared
        // separately at the start of step 4.
        teamIds.clear();
        teams.clear();

        // 如果未登录成功,就不执行
        if (!IMPrivateMyself.getInstance().isLogined())
        {
            DTLog.w("doneWithIMSDKError!");
            failSdkError();
            return;
        }

        // 如果当前uid=0,就不执行
        if (IMPrivateMyself.getInstance().getUID() == 0L)
        {
            DTLog.w("doneWithIMSDKError!");
            failSdkError();
        }
    }

    @Override
    public final void executeStep(int stepId)
    {
        switch (stepId)
        {
            case 1:// 群组- 获取自己uid下,创建或加入的所有群ID数组
            {
                CmdTeamGetAll cmdTeamGetAll = new CmdTeamGetAll();
                cmdTeamGetAll.failedCallback = new FailedCallback()
                {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                    {
                        failWithError(error);
                        DTLog.w("IMCmdTeamGetAll onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                    }
                };
                cmdTeamGetAll.receiveEndCallback = new ReceiveEndCallback()
                {
                    @Override
                    public final void onRecvEnd(JSONObject jsonObject) throws JSONException
                    {
                        // 当前用户已变化时忽略返回结果
                        if (getUid() != IMPrivateMyself.getInstance().getUID())
                        {
                            // Returning here skips nextStep, so a reply that arrives for a
                            // previous user does not move the task forward.
                            return;
                        }

                        DTLog.d("IMCmdTeamGetAll onRecvEnd jsonObject=" + jsonObject);

                        // getJSONArray throws JSONException when "teamidlist" is missing, so such
                        // a reply never reaches nextStep here.
                        JSONArray jsonArrayTemp = jsonObject.getJSONArray("teamidlist");
                        for (int i = 0; i < jsonArrayTemp.length(); i++)
                        {
                            long teamId = jsonArrayTemp.getLong(i);
                            // The long is boxed to Long for contains and add, so ids are compared
                            // by value. A reply listing [5, 5, 7] leaves teamIds as [5, 7].
                            if (!teamIds.contains(teamId))
                            {
                                teamIds.add(teamId);
                            }
                        }

                        nextStep();
                    }
                };
                cmdTeamGetAll.uid = IMPrivateMyself.getInstance().getUID();
                cmdTeamGetAll.send();
                break;
            }
            case 2:// 获取群组信息
            {
                // With no team ids, teams stays empty, so steps 3 and 4 skip and step 5 finds
                // nothing stale to remove.
                if (this.teamIds.size() == 0)
                {
                    nextStep();
                    return;
                }

                CmdTeamGetInfo cmdTeamGetInfo = new CmdTeamGetInfo();
                // All ids go into one request, so a single reply is parsed for every team.
                for (int i = 0; i < teamIds.size(); i++)
                {
                    cmdTeamGetInfo.addTeamId((Long)this.teamIds.get(i));// 添加群ID
                }// 可以添加多个群的群ID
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
                        JSONArray jsonArrayTeamInfo = jsonObject.getJSONArray("teaminfolist");
                        // An empty info list leaves teams empty, so steps 3 and 4 do nothing and
                        // step 5 only removes the stale teams.
                        if (jsonArrayTeamInfo.length() == 0)
                        {
                            nextStep();
                            return;
                        }

                        // 获取群组信息
                        for (int i = 0; i < jsonArrayTeamInfo.length(); i++)
                        {
                            JSONObject jsonObjectEach = jsonArrayTeamInfo.getJSONObject(i);

                            TeamData teamData = new TeamData();
                            // "uid", "teamid", "teamname" and "maxcount" are read with getters
                            // that throw JSONException when the key is absent, so a missing one
                            // stops parsing before nextStep. The other keys are optional, and
                            // fields left unset keep 0 or null.
                            teamData.setFounderUid(jsonObjectEach.getLong("uid"));
                            teamData.setTeamId(jsonObjectEach.getLong("teamid"));// 群ID
                            teamData.setTeamName(jsonObjectEach.getString("teamname"));// 群名称

                            if (jsonObjectEach.has("teamtype"))
                            {
                                teamData.setTeamType(jsonObjectEach.getInt("teamtype"));
                            }
                            teamData.setMaxCount(jsonObjectEach.getInt("maxcount"));

                            if (jsonObjectEach.has("recvpushmsg"))
                            {
                                teamData.setRecvPushMsg(jsonObjectEach.getInt("recvpushmsg"));
                            }
                            if (jsonObjectEach.has("coreinfo"))
                            {
                                teamData.setCoreInfo(jsonObjectEach.getString("coreinfo"));
                            }
                            if (jsonObjectEach.has("exinfo"))
                            {
                                teamData.setExInfo(jsonObjectEach.getString("exinfo"));
                            }

                            teams.add(teamData);
                        }
                        nextStep();
                    }
                };
                cmdTeamGetInfo.send();
                break;
            }
            case 3:// 获取每个群组的成员列表
                if (teams.size() == 0)
                {
                    nextStep();
                    return;
                }

                // The loop below sends one request per team, and the replies may arrive in any
                // order.
                pendingCount = teams.size();// 每个群各发一次请求
                for (int i = 0; i < teams.size(); i++)
                {
                    // Captured per iteration so each reply writes its list into the team it asked
                    // about, whatever order the replies arrive in.
                    final int teamIndex = i;
                    CmdTeamGetMembers command = new CmdTeamGetMembers();
                    command.failedCallback = new FailedCallback()
                    {
                        @Override
                        public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                        {
                            failWithError(error);
                            DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                        }
                    };
                    command.receiveEndCallback = new ReceiveEndCallback()
                    {
                        @Override
                        public final void onRecvEnd(JSONObject jsonObject) throws JSONException
                        {
                            // 获取特定群群ID下,群成员列表
                            JSONArray jsonArrayUids = jsonObject.getJSONArray("members");
                            ArrayList memberUids = new ArrayList();// 为群ID下,群成员uid列表
                            for (int i = 0; i < jsonArrayUids.length(); i++)
                            {
                                long uid = jsonArrayUids.getLong(i);
                                memberUids.add(uid);// 获取群成员uid列表
                            }
                            // 将群成员uid列表写入对应群的对象
                            ((TeamData)teams.get(teamIndex)).setUidList(memberUids);
                            // The count is decremented only inside the reply handler. A failed
                            // request therefore leaves it above zero, and the failure path ends
                            // the task instead.
                            pendingCount -= 1;
                            if (pendingCount <= 0)// 全部返回后才执行下一步
                            {
                                nextStep();
                            }
                        }
                    };

                    command.teamId = (((TeamData)teams.get(i)).getTeamId());// <-该群ID下的群成员列表
                    command.send();
                }
                break;
            case 4:// 获取缺少cid的群成员用户信息
            {
                // Member lists exist only for teams built in step 2, so with no teams there is
                // nothing to check.
                if (teams.size() == 0)
                {
                    nextStep();
                    return;
                }

                ArrayList eachUidList;
                missingUids.clear();
                for (int i = 0; i < teams.size(); i++)
                {
                    // Non-null here because step 3 advances only after it has set a list on every
                    // team.
                    eachUidList = ((TeamData)teams.get(i)).getUidList();
                    for (int j = 0; j < eachUidList.size(); j++)
                    {
                        long uid = (Long)eachUidList.get(j);// 每个群,每个群成员的uid
                        String cid = IMUsersMgr.getInstance().getCustomUserID(uid);//获取群成员自定义ID.是否为空
                        if (cid.length() == 0)// 如果没有获取到该群成员的cid
                        {
                            // A uid that belongs to several teams is added once per team, so the
                            // request may repeat it.
                            missingUids.add(uid);// 就加入丢失的群成员列表
                        }
                    }
                }

                if (missingUids.size() == 0)
                {
                    nextStep();
                    return;
                }

                UserInfoRequest command = new UserInfoRequest();// 收集缺少cid的uid后,请求获取用户信息
                for (Object missingUid : missingUids)
                {
                    command.addUid((Long)missingUid);
                }
                // Only the "cid" property is requested for these uids.
                command.addProperty("cid");
                command.failedCallback = new FailedCallback()
                {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJsonObject)
                    {
                        failWithError(error);
                        DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
                    }
                };
                command.receiveEndCallback = new ReceiveEndCallback()
                {
                    @Override
                    public final void onRecvEnd(JSONObject jsonObject)
                    {
                        // The reply body is not read here; the step only waits for the request to
                        // complete before moving on.
                        nextStep();
                    }
                };
                command.send();

                break;
            }
            case 5:
                // With no team info, step 5 still deletes locally every id from step 1 and then
                // finishes without storing anything. Example: teamIds [10, 20] with an empty teams
                // list deletes both.
                if (teams.size() == 0)
                {
                    removeStaleTeams();
                    finish();
                    return;
                }

                // Stale removal runs first; after it, teamIds holds only the deleted ids, while
                // the loop below reads teams.
                removeStaleTeams();
                for (int i = 0; i < teams.size(); i++)
                {
                    TeamData eachTeamData = (TeamData)teams.get(i);
                    // The stored info is overwritten field by field. The owner is set from the
                    // founder uid because step 2 parses only that one uid.
                    IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(eachTeamData.getTeamId());
                    teamInfo.mTeamType = IMPrivateTeamInfo.TeamType.fromInt(eachTeamData.getTeamType());
                    teamInfo.mTeamName = eachTeamData.getTeamName();
                    teamInfo.mFounderUID = eachTeamData.getFounderUid();
                    teamInfo.mOwnerUID = eachTeamData.getFounderUid();
                    teamInfo.mCoreInfo = eachTeamData.getCoreInfo();
                    teamInfo.mExInfo = eachTeamData.getExInfo();
                    teamInfo.mMaxCount = eachTeamData.getMaxCount();
                    teamInfo.setUIDList(eachTeamData.getUidList());
                    // For each team, in this order: the file is saved, the id is added to the
                    // user's team list, and a "TeamUpdated:<id>" notification is posted.
                    teamInfo.saveFile();

                    IMPrivateMyself.getInstance().addTeamID(eachTeamData.getTeamId());
                    DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + eachTeamData.getTeamId());
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFinished()
    {
        // Saves the user record once at the end, after step 5 has added the team ids.
        IMPrivateMyself.getInstance().saveFile();
    }

    private void removeStaleTeams()
    {
        // This is the same list object as teamIds, not a copy, so the removals below change
        // teamIds itself.
        ArrayList deleteTeamList = this.teamIds;
        for (int i = 0; i < teams.size(); i++)
        {
            if (deleteTeamList.contains(((TeamData)teams.get(i)).getTeamId()))
            {
                // The long is boxed to Long, so remove(Object) runs and drops the matching id
                // instead of the element at that index. Example: teamIds [10, 20, 30] with info
                // for 10 and 30 leaves [20].
                deleteTeamList.remove(((TeamData)teams.get(i)).getTeamId());
            }
        }

        if (deleteTeamList.size() == 0)return;
        for (int i = 0; i < deleteTeamList.size(); i++)
        {// 在系统中删除该群组
            // The user record is saved after each id that removeTeam reports as removed.
            if (IMPrivateMyself.getInstance().removeTeam((Long)deleteTeamList.get(i)))
            {
                IMPrivateMyself.getInstance().saveFile();
            }

        }
    }
}
