/*
 * When a download action completes, passes the task's downloaded buffer to the progress listener's
 * success callback. The task reference is stored so the buffer is read only after the download
 * finishes. The listener is called without a null check, so it must not be null.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileDownloadTask;

import imsdk.data.IMMyself;

final class DownloadDoneAdapter implements BaseAction.ActionDoneEndListener
{
	private final IMMyself.OnActionDownloadProgressListener listener;
	private final FileDownloadTask downloadTask;

	DownloadDoneAdapter(IMMyself.OnActionDownloadProgressListener listener, FileDownloadTask downloadTask) {
		this.listener = listener;
		this.downloadTask = downloadTask;
	}

	@Override
	public final void onActionDoneEnd() {	
		listener.onSuccess(downloadTask.buffer);
	}
}
