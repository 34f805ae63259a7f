/*
 * Builds the socket request that adds a friend or blacklist relation with one user, and defines
 * RelationType, whose numbers the delete and list commands also send as "type".
 */
package am.imsdk.command.relation;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 添加关系(好友/黑名单)
 * 
 */
public final class RelationCommand extends SocketCommand
{
	/**
	 * 关系类型, getValue() is the wire value of "type"
	 */
	public enum RelationType
	{
		/**
		 * Friends sends 1 and BlackList sends 2; changing these numbers changes what the server
		 * receives for every relation command.
		 */
		Friends(1), BlackList(2);
		
		private final int value;
		
		private RelationType(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	public RelationType relationType;
	/**
	 * 目标用户uid
	 */
	public long targetUid;
	
	public RelationCommand()
	{
		commandCode = CommandType.IM_CMD_RELATION_ADD.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("type", relationType.getValue());
		body.put("uid", targetUid);
	}
}
