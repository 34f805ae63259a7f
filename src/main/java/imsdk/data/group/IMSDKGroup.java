/*
 * Looks up a group wrapper by its string ID and remembers why the last lookup failed. getGroupInfo
 * validates the ID, parses it to a numeric team ID and asks IMTeamsMgr for the IMGroupInfo. Each
 * failure returns null and sets sLastError, which getLastError returns.
 */
package imsdk.data.group;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;

/**
 * 与指定群相关，若想对群操作，需要先通过getGroupInfo来获取群操作对象。
 */
public final class IMSDKGroup
{
    /**
    * 上一步操作的内部错误
    */
   private static String sLastError = "";

    /**
     * 通过群ID，获取对应的群信息，通过该类可以获取群名称、群自定义信息进行读写操作。如需提交群信息（群名称、群自定义信息）到服务器，可以使用IMGroupInfo.commitGroupInfo(final OnActionListener listener)同步到服务器
     * 
     * @param groupID 群ID
     * @return 群信息
     */
    public static IMGroupInfo getGroupInfo(String groupID)
    {
         if (!IMParamJudge.isGroupIDLegal(groupID))
         {
             sLastError = IMParamJudge.getLastError();
             return null;
         }
        
         // A parsed value of 0 is rejected separately from the legality check.
         long teamID = Long.parseLong(groupID);
         if (teamID == 0)
         {
             sLastError = "IMSDK Error";
             DTLog.e("teamID == 0");
             return null;
         }
         
         IMGroupInfo result = IMTeamsMgr.getInstance().getGroupInfo(teamID);         
         // A successful lookup leaves sLastError unchanged, so it can still hold an earlier
         // failure.
         if (result == null)
         {
             sLastError = "IMSDK Error";
         }

        return result;
    }
    
    /**
     * 获取上一步操作的内部错误
     * 
     * @return 错误信息
     */
    public static String getLastError()
    {
        return sLastError;
    }
}
