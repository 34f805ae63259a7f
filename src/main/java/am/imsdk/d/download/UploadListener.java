/*
 * Callback with a single onFinished method taking no arguments.
 */
package am.imsdk.d.download;

public interface UploadListener {
	
	public void onFinished();

}
