/*
 * Holds one team's server-side fields while TeamSyncTask builds it. Step 2 fills the scalar fields
 * from one entry of "teaminfolist", step 3 attaches the member uid list, and step 5 copies
 * everything into the stored team info. The fields are not shared with other objects, and the
 * setters store values without checking them.
 */
package am.imsdk.team;

import java.util.ArrayList;

/**
 * 每个群组的数据,包含群成员uid列表
 */
public final class TeamData
{
    private long founderUid;
    private long teamId;
    /**
     * Stays 0 when the server entry has no "teamtype" key, because TeamSyncTask sets it only when
     * that key is present.
     */
    private int teamType;
    private String teamName;
    private int maxCount;
    private int recvPushMsg;
    private String coreInfo;
    private String exInfo;
    /**
     * Raw list of boxed Long member uids; it stays null until TeamSyncTask step 3 sets it from the
     * "members" array.
     */
    private ArrayList uidList;

    public final long getFounderUid()
    {
        return founderUid;
    }

    public final void setFounderUid(long founderUid)
    {
        this.founderUid = founderUid;
    }

    public final long getTeamId()
    {
        return teamId;
    }

    public final void setTeamId(long teamId)
    {
        this.teamId = teamId;
    }

    public final int getTeamType()
    {
        return teamType;
    }

    public final void setTeamType(int teamType)
    {
        this.teamType = teamType;
    }

    public final String getTeamName()
    {
        return teamName;
    }

    public final void setTeamName(String teamName)
    {
        this.teamName = teamName;
    }

    public final int getMaxCount()
    {
        return maxCount;
    }

    public final void setMaxCount(int maxCount)
    {
        this.maxCount = maxCount;
    }

    private int getRecvPushMsg()
    {
        return recvPushMsg;
    }

    public final void setRecvPushMsg(int recvPushMsg)
    {
        this.recvPushMsg = recvPushMsg;
    }

    public final String getCoreInfo()
    {
        return coreInfo;
    }

    public final void setCoreInfo(String coreInfo)
    {
        this.coreInfo = coreInfo;
    }

    public final String getExInfo()
    {
        return exInfo;
    }

    public final void setExInfo(String exInfo)
    {
        this.exInfo = exInfo;
    }

    public final ArrayList getUidList()
    {
        return uidList;
    }

    public final void setUidList(ArrayList uidList)
    {
        this.uidList = uidList;
    }
}
