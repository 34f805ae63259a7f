/*
 * Turns a failed image upload into a failure of the CreateTopicTask that started it, reached
 * through the UploadImageTask's owner, and logs the error.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;
import am.imsdk.t.DTLog;

/**
 * upload fail callback
 *
 */
final class UploadFailCallback implements BaseAction.ActionFailedListener
{
	private UploadImageTask task;

	UploadFailCallback(UploadImageTask task)
	{
		this.task = task;
	}

	@Override
	public void onActionFailed(String errorMsg)
	{
        // fail
		task.owner.fail("upload file error!");
        // The fixed message is used for both the owner and the log; FileUploader's own errorMsg is
        // not passed on.
        DTLog.e("upload file error!");
	}
}
