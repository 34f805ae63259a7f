/*
 * Sends a comment: callers set topicId, commId and text, and buildBody writes them under comm_id,
 * topic_id and txt. The reply is passed unchanged to the base SocketCommand handler.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送评论
 * 
 */
public final class CommuCreateCommCommand extends SocketCommand
{
	/**
	 * 评论的话题ID
	 */
	public long topicId;
	/**
	 * 回复对象的评论ID
	 */
	public long commId;
	/**
	 * 内容
	 */
	public String text;
	
	public CommuCreateCommCommand()
	{
		commandCode = CommandType.IM_CMD_COMMU_CREAT_COMM.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// commId is always written, so an unset value goes out as 0 rather than being omitted.
		body.put("comm_id", commId);
		body.put("topic_id", topicId);
		body.put("txt", text);
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		super.onResult(result);
	}
}
