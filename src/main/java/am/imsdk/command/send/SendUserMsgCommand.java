package am.imsdk.command.send;

import am.imsdk.command.CommandType;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 发送用户消息指令
 * 
 * The reply carries the server's msgid and sendtime (epoch seconds); the recipient gets the
 * message as a user-msg push.
 */
public final class SendUserMsgCommand extends SocketCommand
{
	/**
	 * 接收者uid
	 */
	public long toUid;
	/**
	 * 内容
	 */
	public String content;
	/**
	 * 消息类型
	 */
	public UserMsgType type;
	/**
	 * 服务器是否保存此消息
	 */
	public boolean storeMsg;
	
	public SendUserMsgCommand()
	{
		commandCode = CommandType.IM_CMD_IM_SEND_USER_MSG.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("touid", toUid);
		body.put("content", content);
		// type must be set; its getValue() is what is sent, so it is read while building.
		body.put("type", type.getValue());
		// storeMsg is false unless set, as a boolean field default.
		body.put("store", storeMsg);
	}
}
