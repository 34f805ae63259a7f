package am.imsdk.command;

/**
 * The cmd type carried in each frame's header. A reply echoes its request's type; the push
 * types arrive with sequence id 0.
 */
public enum CommandType
{
	IM_CMD_SIS_GET_IP_LIST(0x0010),
	
	IM_CMD_AROUND_GET_AROUND_USER_LOCATION(0x0601),
	
	IM_CMD_COMMU_CREAT_COMM(0x0701),
	IM_CMD_COMMU_CREAT_TOPIC(0x0702),
	IM_CMD_COMMU_DELETE(0x0703),
	IM_CMD_COMMU_OPT(0x0704),
	IM_CMD_COMMU_OPT_CANCEL(0x0705),
	
	IM_PUSH_CMD_USER_LOGIN_CONFLICT(0x1001),
	IM_PUSH_CMD_IM_SYSTEM_MSG(0x1002),
	IM_PUSH_CMD_IM_USER_MSG(0x1003),
	IM_PUSH_CMD_IM_TEAM_MSG(0x1004);
	
	private final int value;
	
	CommandType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * The type with this value, or null for a value no type has.
	 */
	public static CommandType fromValue(int value)
	{
		for (CommandType type : values())
		{
			if (type.value == value)
			{
				return type;
			}
		}
		return null;
	}
}
