package imsdk.data;

/**
 * A system text pushed by the server; the payload of "IMReceiveSystemText".
 */
public final class IMSystemMessage
{
	/**
	 * Public fields with no checks, so mContent stays null until something sets it.
	 */
	public String mContent;

	/**
	 * Seconds since 1970.
	 */
	public long mServerSendTime;
}
