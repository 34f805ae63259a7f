/*
 * Builds the socket request that removes a relation of the given type with one user, sending the
 * RelationType wire value as "type" and targetUid as "uid".
 */
package am.imsdk.command.relation;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 删除关系(好友/黑名单)
 * 
 */
public final class DeleteRelationCommand extends SocketCommand
{
	public RelationCommand.RelationType relationType;
	/**
	 * 目标用户uid
	 */
	public long targetUid;
	
	public DeleteRelationCommand()
	{
		commandCode = CommandType.IM_CMD_RELATION_DELETE.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		// relationType must be set before the body is built, since getValue() is called on it
		// directly.
		body.put("type", relationType.getValue());
		body.put("uid", targetUid);
	}
}
