package am.imsdk.command.send;

import am.imsdk.command.CommandType;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 发送群消息指令
 * 
 * The reply carries the server's msgid and sendtime (epoch seconds); the other members get the
 * message as a team-msg push.
 */
public final class SendTeamMsgCommand extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamID;
	/**
	 * 内容
	 */
	public String content;
	/**
	 * 消息类型
	 */
	public TeamMsgType type;
	/**
	 * 服务器是否保存此消息
	 */
	public boolean storeMsg;
	
	public SendTeamMsgCommand()
	{
		commandCode = CommandType.IM_CMD_IM_SEND_TEAM_MSG.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamID);
		body.put("content", content);
		// type must be set; its getValue() is what is sent, so it is read while building.
		body.put("type", type.getValue());
		// storeMsg is false unless set, as a boolean field default.
		body.put("store", storeMsg);
	}
}
