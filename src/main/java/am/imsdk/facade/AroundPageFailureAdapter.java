/*
 * Forwards the error message of a failed next-page load to an optional around-users listener; with
 * a null listener the failure is dropped without effect.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;

import imsdk.data.around.IMMyselfAround;

final class AroundPageFailureAdapter implements BaseAction.ActionFailedListener
{
	private final IMMyselfAround.OnAroundActionListener listener;
	
    AroundPageFailureAdapter(IMMyselfAround.OnAroundActionListener listener) {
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
