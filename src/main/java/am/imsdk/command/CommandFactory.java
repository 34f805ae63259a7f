/*
 * Acts as the singleton SocketManager that turns an integer push code from the socket layer into a
 * new push-command object. findPushCmd returns null for 0 and for codes CommandType.fromValue does
 * not recognize, logging an error. Recognized codes outside the four push types log a warning and
 * also yield null. getInstance lazily creates the one instance with double-checked locking on the
 * class.
 */
package am.imsdk.command;

import am.imsdk.command.login.LoginConflictPush;
import am.imsdk.command.push.SystemMsgPush;
import am.imsdk.command.push.TeamMsgPush;
import am.imsdk.command.push.UserMsgPush;
import am.imsdk.t.DTLog;
import am.net.socket.CmdPush;
import am.net.socket.SocketManager;

/**
 * 命令工厂类
 * 
 */
public final class CommandFactory extends SocketManager
{
	@Override
	public final CmdPush findPushCmd(final int cmdTypeValue)
	{
		if (cmdTypeValue == 0)
		{
			DTLog.e("cmdTypeValue == 0");
			return null;
		}
		
		final CommandType cmdType = CommandType.fromValue(cmdTypeValue);
		CmdPush pushCmd = null;
		if (cmdType == null)
		{
			DTLog.e("cmdType == null");
		}
		else
		{
			// Each call builds a fresh object, so separate pushes get separate command instances.
			switch (cmdType)
			{
				case IM_PUSH_CMD_USER_LOGIN_CONFLICT:
					pushCmd = new LoginConflictPush();
					break;
				case IM_PUSH_CMD_IM_SYSTEM_MSG:
					pushCmd = new SystemMsgPush();
					break;
				case IM_PUSH_CMD_IM_USER_MSG:
					pushCmd = new UserMsgPush();
					break;
				case IM_PUSH_CMD_IM_TEAM_MSG:
					pushCmd = new TeamMsgPush();
					break;
				default:
					DTLog.w("cmdType=" + cmdType);
					break;
			}
		}
		return pushCmd;
	}
	
	/**
	 * Private so getInstance is the only way to obtain a factory.
	 */
	private CommandFactory()
	{
	}
	
	public static SocketManager getInstance()
	{
		if (instance == null)
		{
			synchronized (CommandFactory.class)
			{
				if (instance == null)
				{
					instance = new CommandFactory();
				}
			}
		}
		return instance;
	}
}
