/*
 * Runs when a GPS-based refresh succeeds. It reads the first page of nearby users from the shared
 * singleton and sets the page offset to that page's size, so 12 users gives mPage 12. It then
 * passes the list to the listener if one is set.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

final class AroundUsersSuccessAdapter implements BaseAction.ActionDoneEndListener
{
	private final IMMyselfAround.OnAroundActionListener listener;

	AroundUsersSuccessAdapter(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd()
	{
		ArrayList lastPageUsers = IMPrivateAroundUsers.getInstance().getUsersInLastPage();
		IMPrivateAroundUsers.getInstance().mPage = lastPageUsers.size();
		if (listener != null)
		{
			listener.onSuccess(lastPageUsers);
		}
	}
}
