/*
 * Client-side view of one group, bound to a team ID taken at construction from
 * IMTeamsMgr.getCreatingGroupInfoTeamID(). It keeps copies of the name and custom info, which the
 * setters change locally until commitGroupInfo sends them. An observer on "TeamUpdated:<teamID>"
 * refreshes both copies from IMTeamsMgr whenever that notification fires, overwriting uncommitted
 * edits. The three request methods share one pattern. Each returns the current time in seconds at
 * once and rejects through the handler when the group module is not initialized or the team ID is
 * 0. Otherwise it starts a server command or action whose callbacks feed the listener.
 */
package imsdk.data.group;

import am.sdk.core.app.env.AppEnv;
import am.net.socket.SocketCommand;
import am.imsdk.action.BaseAction;
import am.imsdk.action.group.UpdateGroupInfoAction;
import am.imsdk.action.group.UpdateMemberListAction;
import am.imsdk.command.team.CmdTeamGetInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 群ID信息
 */
public final class IMGroupInfo 
{
    /**
     * 群ID信息
     */
    private IMPrivateTeamInfo mTeamInfo;
    
    /**
     * 群ID
     */
    private long mTeamID;
    
    /**
     * 群名称
     */
    private String mGroupName = "";
    
    /**
     * 群自定义信息
     */
    private String mCustomGroupInfo = "";
    
    /**
     * Expects IMTeamsMgr to have set the creating team ID just before this runs. With 0 the object
     * stays unbound: no team info, no observer, and an empty name and custom info.
     */
    public IMGroupInfo()
    {
        this.mTeamID = IMTeamsMgr.getInstance().getCreatingGroupInfoTeamID();
        if (this.mTeamID == 0)
        {
            return;
        }
        
        // mTeamInfo is kept as a reference for the ID, owner, maximum-count and member getters.
        // Name and custom info are copied into fields so they can be edited.
        this.mTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(this.mTeamID);
        this.mGroupName = this.mTeamInfo.mTeamName;
        this.mCustomGroupInfo = this.mTeamInfo.mExInfo;
        
        // update() reads the team info again; the observer registered next keeps the copies
        // current after that.
        this.update();
        DTNotificationCenter.getInstance().addObserver("TeamUpdated:" + this.mTeamID, new Observer(){

            @Override
            public void update(Observable observable, Object data)
            {
                // Each notification re-reads name and custom info, so a setGroupName not yet
                // committed is lost when the team updates.
                IMGroupInfo.this.update();
            }
            
        });
    }
    
    private void update()
    {        
        DTLog.d("GroupInfo update");
        DTLog.d("mTeamID:" + this.mTeamID);
        if (this.mTeamID == 0)
        {
            DTLog.e("mTeamID == 0");
            return;
        }

        // Fetches the team info afresh from IMTeamsMgr instead of using mTeamInfo.
        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(this.mTeamID);
        this.mGroupName = teamInfo.mTeamName;
        this.mCustomGroupInfo = teamInfo.mExInfo;
        // Only logs the member list; members are not copied into this object.
        DTLog.d("teamInfo.getUIDList():" + teamInfo.getUIDList());
    }
    
    /**
     * 群组ID
     */
    public final String getGroupID()
    {
        if (this.mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return "";
        }
        
        // The group ID is the numeric team ID as a decimal string, e.g. team 10023 gives "10023";
        // IMSDKGroup parses it back with Long.parseLong.
        return String.valueOf(this.mTeamInfo.mTeamID);
    }
    
    /**
     * 获取群最大成员数量
     * 
     * @return 群最大成员数量
     */
    public final int getMaxUserCount()
    {
        if (this.mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return 0;
        }

        return (int)this.mTeamInfo.mMaxCount;
    }
    
    /**
     * 群主ID
     */
    public final String getOwnerCustomUserID()
    {
        if (this.mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return "";
        }
        
        // The owner is stored as an internal UID and mapped to a custom user ID through
        // IMUsersMgr; a result that IMParamJudge rejects becomes "".
        String result = IMUsersMgr.getInstance().getCustomUserID(this.mTeamInfo.mOwnerUID);
        if (!IMParamJudge.isCustomUserIDLegal(result))
        {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(result) , result=" + result);
            return "";
        }
        
        return result;
    }
    
    /**
     * 群名称
     */
    public final String getGroupName()
    {
        return this.mGroupName;
    }
    
    /**
     * 设置群名称，此函数只传值，如需提交到服务器使用IMGroupInfo.commitGroupInfo(final OnActionListener listener)
     * 
     * @param newGroupName
     *            新的群名称
     */
    public final void setGroupName(String newGroupName)
    {
        this.mGroupName = newGroupName;
    }
    
    /**
     * 群自定义信息
     */
    public final String getCustomGroupInfo()
    {
        return this.mCustomGroupInfo;
    }
    
    /**
     * 设置群自定义信息，此函数只传值，如需提交到服务器使用IMGroupInfo.commitGroupInfo(final OnActionListener listener)
     * 
     * @param newCustomGroupInfo
     *            新的群自定义信息
     */
    public final void setCustomGroupInfo(String newCustomGroupInfo)
    {
        this.mCustomGroupInfo = newCustomGroupInfo;
    }
    
    /**
     * 群成员列表，要主动请求，或者用IMMyselfGroup里的成员信息变化回调
     * 
     * @return 群成员列表
     */
    public final ArrayList<String> getMemberList()
    {
        if (this.mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return new ArrayList<String>();
        }

        // The list comes from the cached team info and may be empty until members are requested.
        // An empty list after the group module is initialized is logged as an error but still
        // returned.
        ArrayList<String> result = this.mTeamInfo.getCustomUserIDsList();        
        if (IMMyselfGroup.isInitialized() && result.size() == 0)
        {
            DTLog.e("IMMyselfGroup.isInitialized() && result.size() == 0");
        }
        
        return result;
    }
    
    /**
     * 请求刷新群信息，不包含群成员信息
     * 
     * @param listener 异步请求完成回调
     */
    public final long requestUpdateGroupInfo(final IMMyself.OnActionListener listener)
    {
    	// The return value is seconds since the epoch, not milliseconds.
    	long actionID = System.currentTimeMillis()/1000;
        // Readiness is checked through getGroupInfoInitedInFact(). The failure is posted to the
        // handler, so the listener is called after this method returns, never inside it.
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact())
        {
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }
            
            return actionID;
        }
        
        if (this.mTeamID == 0)
        {
            DTLog.e("mTeamID == 0");
            // As in the member-list and commit requests, the listener hears of it.
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable(){

                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                    
                });
            }
            return actionID;
        }

        CmdTeamGetInfo cmd = new CmdTeamGetInfo();
        // Requests info for this team only; the reply JSON is not read here.
        cmd.addTeamId(this.mTeamID);
        
        cmd.failedCallback = new SocketCommand.FailedCallback()
        {
            @Override
            public void onCommonFailed(SocketCommand.ErrorResult type, long errorCode, JSONObject errorJson)
            {
                if (listener != null)
                {
                    // SendFailed and NoRecv report the enum's name. RecvError reports the server's
                    // error JSON, or "Error code:" plus the code when no JSON came. Any other type
                    // is only logged, and the listener gets no callback.
                    switch (type)
                    {
                        case SendFailed:
                        case NoRecv:
                        {
                            listener.onFailure(type.toString());
                            break;
                        }
                        case RecvError:
                        {
                            listener.onFailure(errorJson != null ? errorJson.toString() : ("Error code:" + errorCode));
                            break;                            
                        }
                        default:
                        {
                            DTLog.e("onCommonFailed type=" + type);
                            break;
                        }
                    }
                }                
            }
        };
        
        cmd.receiveEndCallback = new SocketCommand.ReceiveEndCallback()
        {
            @Override
            public void onRecvEnd(JSONObject recvJson)
            {
                // Success only means the command finished; this method does not touch mGroupName
                // or mCustomGroupInfo itself.
                if (listener != null)
                {
                    listener.onSuccess();
                }
            }
        };

        cmd.send();
        
        return actionID;
    }

    /**
     * 请求刷新群成员列表
     * 
     * @param listener 异步请求完成回调
     */
    public final long requestUpdateMemberList(final IMMyself.OnActionListener listener)
    {
    	long actionID = System.currentTimeMillis()/1000;
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact())
        {
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }
            
            return actionID;
        }
        
        if (this.mTeamID == 0)
        {
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable(){

                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                    
                });
            }
            
            DTLog.e("mTeamID=0");            
            return actionID;
        }

        final UpdateMemberListAction updateGroupMemberAction = new UpdateMemberListAction();
        // Member refresh goes through UpdateMemberListAction, which takes the string ID from
        // getGroupID(); its failed and done-end callbacks map to onFailure and onSuccess.
        updateGroupMemberAction.groupID = this.getGroupID();
        updateGroupMemberAction.failedListener = new BaseAction.ActionFailedListener()
        {
            @Override
            public void onActionFailed(String reason)
            {
                if (listener != null)
                {
                    listener.onFailure(reason);
                }
            }
        };
        
        updateGroupMemberAction.doneEndListener = new BaseAction.ActionDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if (listener != null)
                {
                    listener.onSuccess();
                }                
            }            
        };

        updateGroupMemberAction.start();
        
        return actionID;
    }

    /**
     * 将群信息（群名称和群自定义信息）更新到服务器
     * 
     * @param listener 异步请求完成回调
     */
    public final long commitGroupInfo(final IMMyself.OnActionListener listener)
    {
    	long actionID = System.currentTimeMillis()/1000;
        // Until the group module is initialized, commits are refused, so local edits stay only in
        // this object.
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact())
        {
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }
            
            return actionID;
        }
        
        // With mTeamID 0 nothing is sent, and the listener gets "IMSDK Error" via the handler.
        if (this.mTeamID == 0)
        {
            if (listener != null)
            {
            	AppEnv.getHandler().post(new Runnable(){

                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                    
                });
            }
            
            DTLog.e("mTeamID == 0");
            return actionID;
        }
        
        final UpdateGroupInfoAction teamModifyAction = new UpdateGroupInfoAction();
        teamModifyAction.groupID = this.getGroupID();
        // Sends the locally held name and custom info, including any setter edits made since the
        // last update().
        teamModifyAction.groupName = this.mGroupName;
        teamModifyAction.customGroupInfo = this.mCustomGroupInfo;
        teamModifyAction.failedListener = new BaseAction.ActionFailedListener()
        {
            @Override
            public void onActionFailed(String reason)
            {
                if (listener != null)
                {
                    listener.onFailure(reason);
                }
            }
        };
        
        teamModifyAction.doneEndListener = new BaseAction.ActionDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if (listener != null)
                {
                    listener.onSuccess();
                }                
            }            
        };

        // Starting the action leaves the local fields as they are; only update() overwrites them.
        teamModifyAction.start();
        
        return actionID;
    }
}
