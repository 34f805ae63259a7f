/*
 * Passes each progress value from a download action to the listener. The listener is called
 * without a null check, so it must not be null.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;

import imsdk.data.IMMyself;

final class DownloadProgressAdapter implements BaseAction.ProgressListener {
	
	private final IMMyself.OnActionDownloadProgressListener listener;
	
    DownloadProgressAdapter(IMMyself.OnActionDownloadProgressListener listener) {
    	this.listener = listener;
    }
    
	@Override
	public final void onProgress(double progress)
	{
		listener.onProgress(progress);
	}
}
