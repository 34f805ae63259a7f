/*
 * Sets only the heartbeat command code, adding no body fields or reply handling.
 */
package am.imsdk.command.session;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

/**
 * 心跳指令，空的请求体，回复不读取。
 */
public final class HeartbeatRequest extends SocketCommand
{
	public HeartbeatRequest()
	{
		commandCode = CommandType.IM_CMD_SESSION_HEARTBEAT.getValue();
	}
}
