package am.imsdk.command;

/**
 * The cmd type carried in each frame's header. A reply echoes its request's type; the push
 * types arrive with sequence id 0.
 */
public enum CommandType
{
	/**
	 * Values are what the server sends and expects; each must be unique, since fromValue returns
	 * the first match.
	 */
	IM_CMD_SIS_GET_IP_LIST(0x0010),
	
	IM_CMD_USER_LOGIN(0x0101),
	IM_CMD_USER_REGISTER(0x0102),
	IM_CMD_USER_LOGIN_BY_UID(0x0103),
	IM_CMD_USER_CHANGE_PASSWORD(0x0104),
	IM_CMD_APP_GET_SETUP_ID(0x0105),
	IM_CMD_APP_GET_SETTINGS(0x0106),
	IM_CMD_SESSION_HEARTBEAT(0x0107),
	
	IM_CMD_USER_GET_UID(0x0201),
	IM_CMD_USER_GET_INFO(0x0202),
	IM_CMD_USER_SET_INFO(0x0203),
	IM_CMD_USER_CHECK_CID_EXIST(0x0204),
	
	IM_CMD_IM_SEND_USER_MSG(0x0301),
	IM_CMD_IM_SEND_TEAM_MSG(0x0302),
	
	IM_CMD_TEAM_GET_ALL(0x0401),
	IM_CMD_TEAM_GET_INFO(0x0402),
	IM_CMD_TEAM_GET_MEMBERS(0x0403),
	IM_CMD_TEAM_CREATE(0x0404),
	IM_CMD_TEAM_DELETE(0x0405),
	IM_CMD_TEAM_ADD_MEMBER(0x0406),
	IM_CMD_TEAM_REMOVE_MEMBER(0x0407),
	IM_CMD_TEAM_SET_INFO(0x0408),
	
	IM_CMD_RELATION_ADD(0x0501),
	IM_CMD_RELATION_DELETE(0x0502),
	IM_CMD_RELATION_GET_LIST(0x0503),
	
	IM_CMD_GET_SERVICE_INFO(0x0801),
	IM_CMD_CS_GET_VERSION(0x0802),
	IM_CMD_CS_GET_LIST(0x0803),
	IM_CMD_CS_GET_INFO(0x0804),
	
	/**
	 * Declaration order does not matter here: fromValue looks up by value, not by ordinal.
	 */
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
		// A linear scan over a fresh copy of values() on each call.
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
