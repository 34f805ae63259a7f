/*
 * Builds the socket request for the uid list of one relation type; the body holds only "type",
 * read from relationType, which must be set first.
 */
package am.imsdk.command.relation;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 拉取关系列表, the reply carries "uidlist"
 * 
 */
public final class FetchRelationListCommand extends SocketCommand
{
	public RelationCommand.RelationType relationType;
	
	public FetchRelationListCommand()
	{
		commandCode = CommandType.IM_CMD_RELATION_GET_LIST.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("type", relationType.getValue());
	}
}
