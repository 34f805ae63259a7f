package am.imsdk.model.kefu;

import am.sdk.io.file.base.BaseLocalFile;

import imsdk.data.customerservice.IMSDKCustomerService;

/**
 * One customer-service agent: uid, custom user ID, nickname, email and the version of this info.
 * Saved as part of IMCustomerServiceMgr's file.
 */
public final class IMPrivateCSInfo extends BaseLocalFile
{
	long mUID;
	String mCustomUserID = "";
	String mNickName = "";
	String mEmail = "";
	long mVersion;
	
	/**
	 * The info that an IMCustomerServiceInfo being built wraps.
	 */
	private static IMPrivateCSInfo sCreatingCSInfo;
	
	public IMPrivateCSInfo()
	{
	}
	
	public static IMPrivateCSInfo getCreatingCSInfo()
	{
		return sCreatingCSInfo;
	}
	
	public long getVersion()
	{
		return mVersion;
	}
	
	public String getCustomUserID()
	{
		// Fields may be null after a read; the getters give "" instead.
		return mCustomUserID == null ? "" : mCustomUserID;
	}
	
	public String getNickName()
	{
		return mNickName == null ? "" : mNickName;
	}
	
	public String getEmail()
	{
		return mEmail == null ? "" : mEmail;
	}
	
	/**
	 * A public copy of this info.
	 */
	public IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo()
	{
		// The public object wraps this copy, not this instance.
		IMPrivateCSInfo copy = new IMPrivateCSInfo();
		copy.mUID = mUID;
		copy.mCustomUserID = mCustomUserID;
		copy.mNickName = mNickName;
		copy.mEmail = mEmail;
		copy.mVersion = mVersion;
		
		// The public object's constructor picks up sCreatingCSInfo. The class lock keeps another
		// call from swapping the slot in between, and the slot is cleared before anyone else can
		// see it.
		synchronized (IMPrivateCSInfo.class)
		{
			sCreatingCSInfo = copy;
			IMSDKCustomerService.IMCustomerServiceInfo result =
					new IMSDKCustomerService.IMCustomerServiceInfo();
			sCreatingCSInfo = null;
			return result;
		}
	}
}
