/*
 * Publishes a topic: topicId and text are always written, while title and images are added only
 * when provided. The reply goes to the base SocketCommand handler unchanged.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布话题指令
 * 
 */
public final class CommuCreateTopicCommand extends SocketCommand
{
	/**
	 * 话题ID
	 */
	public long topicId;
	/**
	 * 内容
	 */
	public String text;
	/**
	 * 图片
	 * 
	 * (非必填)
	 * 
	 */
	public String[] images;
	/**
	 * 标题
	 * 
	 * (非必填)
	 * 
	 */
	public String title;
	
	public CommuCreateTopicCommand()
	{
		commandCode = CommandType.IM_CMD_COMMU_CREAT_TOPIC.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("topic_id", topicId);
		body.put("txt", text);
		// A null title leaves the key out of the body entirely.
		if (title != null)
		{
			body.put("title", title);
		}
		
		// Null and empty arrays both skip the key, so the body never carries an empty images list.
		if (images != null && images.length > 0)
		{
			JSONArray jArray = new JSONArray();
			// Copies the strings in array order, so images keep the caller's ordering.
			for (int i = 0; i < images.length; i++)
			{
				jArray.put(images[i]);
			}
			body.put("images", jArray);
		}
	}
	
	@Override
	public final void onResult(JSONObject result)
	{
		super.onResult(result);
	}
}
