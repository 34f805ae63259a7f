package am.imsdk.model.im;

/**
 * Custom messages (IMMyselfCustomMessage) of one user, kept apart from the chat: the same keys, in
 * their own folder.
 */
public final class IMUserCustomMsgHistory extends IMUserChatMsgHistory
{
	public IMUserCustomMsgHistory(String customUserID)
	{
		// Its new-message key differs from the chat key through getSimpleName.
		super(customUserID);
	}
}
