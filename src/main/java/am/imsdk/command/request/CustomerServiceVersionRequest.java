package am.imsdk.command.request;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

/**
 * 获取客服列表版本指令
 * 
 * The body is empty; the reply's "csver" is the current version of the customer-service list.
 */
public final class CustomerServiceVersionRequest extends SocketCommand
{
	/**
	 * buildBody is not overridden, so the inherited body is sent unchanged.
	 */
	public CustomerServiceVersionRequest()
	{
		commandCode = CommandType.IM_CMD_CS_GET_VERSION.getValue();
	}
}
