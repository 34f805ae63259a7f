/*
 * Forwards a download action's error message to the progress listener's failure callback. The
 * listener is called without a null check, so it must not be null.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;

import imsdk.data.IMMyself;

final class DownloadFailureAdapter implements BaseAction.ActionFailedListener
{
	private final IMMyself.OnActionDownloadProgressListener listener;

	DownloadFailureAdapter(IMMyself.OnActionDownloadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(String errorMessage) {	
		listener.onFailure(errorMessage);
	}
}
