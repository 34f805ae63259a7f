/*
 * Runs when a location-based refresh succeeds. It reads the newest page of nearby users from the
 * shared IMPrivateAroundUsers singleton, resets the page offset from that page, then passes the
 * same list to the listener if one is set.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

final class AroundLocationSuccessAdapter implements BaseAction.ActionDoneEndListener
{

	private final IMMyselfAround.OnAroundActionListener listener;

	AroundLocationSuccessAdapter(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd()
	{
		ArrayList lastPageUsers = IMPrivateAroundUsers.getInstance().getUsersInLastPage();
		// Assigns rather than adds, because a refresh starts paging over: a first page of 15 users
		// leaves mPage at 15.
		IMPrivateAroundUsers.getInstance().mPage = lastPageUsers.size();
		if (listener != null)
		{
			listener.onSuccess(lastPageUsers);
		}
	}
}
