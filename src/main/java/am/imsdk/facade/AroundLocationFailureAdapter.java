/*
 * Forwards the error message of a failed location-based refresh to an optional around-users
 * listener; with a null listener the failure is dropped without effect.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;

import imsdk.data.around.IMMyselfAround;

final class AroundLocationFailureAdapter implements BaseAction.ActionFailedListener
{

	private final IMMyselfAround.OnAroundActionListener listener;

	AroundLocationFailureAdapter(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(String errorMessage)
	{
		if (listener != null)
		{
			listener.onFailure(errorMessage);
		}
	}
}
