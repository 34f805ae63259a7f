/*
 * Reads "content" and "sendtime" from the push into an IMSystemMessage and posts it as
 * "IMReceiveSystemText". A push missing either key makes getString or getLong throw JSONException,
 * and nothing is posted.
 */
package am.imsdk.command.push;

import am.imsdk.t.DTNotificationCenter;
import am.net.socket.CmdPush;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息推送 {content, sendtime}: posted as "IMReceiveSystemText" with an IMSystemMessage.
 */
public final class SystemMsgPush extends CmdPush
{
	@Override
	public final void onRecv(JSONObject json) throws JSONException
	{
		IMSystemMessage systemMessage = new IMSystemMessage();
		systemMessage.mContent = json.getString("content");
		systemMessage.mServerSendTime = json.getLong("sendtime");
		DTNotificationCenter.getInstance().postNotification("IMReceiveSystemText", systemMessage);
	}
}
