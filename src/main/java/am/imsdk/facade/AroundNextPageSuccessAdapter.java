/*
 * Runs when a next-page load succeeds. It advances the shared page offset by the number of users
 * just pulled, then passes the last page, read again from the singleton, to the listener if one is
 * set.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

final class AroundNextPageSuccessAdapter implements BaseAction.ActionDoneEndListener
{
	private final IMMyselfAround.OnAroundActionListener listener;

    AroundNextPageSuccessAdapter(IMMyselfAround.OnAroundActionListener listener) {
    	this.listener = listener;
    }
    
	@Override
	public final void onActionDoneEnd() {	
		// 把页面的最后一位改成与pull回来的数组的长度 + 今后页面的最后一位， 来达到对页面的递增。
		ArrayList lastPageUsers = IMPrivateAroundUsers.getInstance().getUsersInLastPage();
		// For example, mPage 20 and a pulled page of 10 users gives 30. The refresh adapters
		// assign the size here instead of adding it.
		IMPrivateAroundUsers.getInstance().mPage = IMPrivateAroundUsers.getInstance().mPage + lastPageUsers.size();
		if (listener != null)
		{
			listener.onSuccess(IMPrivateAroundUsers.getInstance().getUsersInLastPage());
		}
	}
}
