/*
 * Wraps the group message that IMTeamMsg.sCreatingTeamMsg points to when the constructor runs and
 * exposes its sender, group ID, text, timestamps, status and direction as read-only values. If
 * that static is null at construction, mTeamMsg stays null, and each getter logs an error and
 * returns "", 0 or false. Unlike the one-to-one chat message, the text is returned for every
 * message type without any substitution.
 */
package imsdk.data.recentgroups;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;

/**
 * 群聊消息对象
 * */
public final class IMGroupChatMessage
{
  /**
   * 状态码：聊天消息发送或接收成功
   * */
  public static final int SUCCESS = 0;
  
  /**
   * 状态码：聊天消息发送或接收中
   * */
  public static final int SENDING_OR_RECVING = 1;
  
  /**
   * 状态码：聊天消息发送或接收失败
   * */
  public static final int FAILURE = -1;
  
  private IMTeamMsg mTeamMsg;
  
  public IMGroupChatMessage()
  {
      // The static is checked once at construction. A null here leaves the instance permanently
      // unbound.
      if (null == IMTeamMsg.sCreatingTeamMsg)
      {
          DTLog.e("IMTeamMsg.sCreatingTeamMsg == null");
          return;
      }
      
      mTeamMsg = IMTeamMsg.sCreatingTeamMsg;
  }
  
  // Public =============================================================
  
  /**
   * 获取发送方的账号ID
   * @return 发送方账号ID
   * */
  public final String getFromCustomUserID()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return "";
      }
      
      return mTeamMsg.mFromCustomUserID;
  }
  
  /**
   * 获取群ID
   * @return 群ID
   * */
  public final String getGroupID()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return "";
      }
      
      // The stored team ID is turned into text with String.valueOf, so a team ID of 1024 is
      // returned as "1024".
      return String.valueOf(mTeamMsg.mTeamID);
  }
  
  /**
   * 获取该聊天消息的文本信息
   * @return 文本信息
   * */
  public final String getText()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return "";
      }
      
      return mTeamMsg.mContent;
  }
  
  /**
   * 获取该聊天消息发送者客户端发送时间
   * @return 返回时间戳
   * */
  public final long getClientSendTime()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return 0;
      }
      
      return mTeamMsg.mClientSendTime;
  }
  
  /**
   * 获取该聊天消息经过服务器的发送时间
   * @return 返回时间戳
   * */
  public final long getServerSendTime()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return 0;
      }
      
      return mTeamMsg.mServerSendTime;
  }
  
  /**
   * 获取该聊天消息的状态
   * @return {@link #SENDING_OR_RECVING} 正在发送或接收中 <br>
   *         {@link #SUCCESS} 发送或接收成功 <br>
   *         {@link #FAILURE} 发送或接收失败
   * */
  public final int getStatus()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          // The fallback 0 is the same value as SUCCESS, so an unbound message reads as
          // successful.
          return 0;
      }
      
      return mTeamMsg.mStatus;
  }
  
  /**
   * 判断这个消息是否由自己以外的人员发送
   * @return true 当前聊天消息由群其他人员发送 <br>
   *         false 当前消息由用户自己发送
   * */
  public final boolean isReceivedMessage()
  {
      if (null == mTeamMsg)
      {
          DTLog.e("mTeamMsg == null");
          return false;
      }
      
      return mTeamMsg.mIsRecv;
  }
}
