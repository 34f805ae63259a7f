package imsdk.data;

/**
 * Listener types shared by the SDK modules.
 */
public final class IMSDK
{
	/**
	 * Has no state; it only nests listener interfaces for other modules to implement.
	 */
	public interface OnDataChangedListener
	{
		void onDataChanged();
	}

	public interface OnActionProgressListener
	{
		void onSuccess();

		void onFailure(String error);

		void onProgress(double progress);
	}
}
