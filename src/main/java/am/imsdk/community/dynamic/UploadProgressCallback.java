/*
 * A progress listener for image uploads that takes the UploadImageTask but keeps nothing and
 * ignores each report.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;

final class UploadProgressCallback implements BaseAction.ProgressListener
{
	private UploadImageTask task;

	UploadProgressCallback(UploadImageTask task) {}

	@Override
	public void onProgress(double percent)
	{
        // progress is ignored
	}
}
