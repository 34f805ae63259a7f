package am.imsdk.model.userinfo;

import am.sdk.io.file.base.BaseLocalFile;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's cached profile, saved in a file named by the uid: the base info (JSON text with the
 * nickname "n" and the main photo file ID "p"), the custom user info (the server's exinfo) and
 * the last known location. The custom user ID comes from IMUsersMgr.
 */
public class IMPrivateUserInfo extends BaseLocalFile
{
	protected long mUID;
	protected String mBaseInfo = "";
	/**
	 * Not saved; rebuilt from mBaseInfo on every read.
	 */
	protected transient JSONObject mBaseInfoJsonObject = new JSONObject();
	protected String mNickname = "";
	protected String mMainPhotoFileID = "";
	protected String mCustomUserInfo = "";
	protected int mUserType;
	public double mLatitude;
	public double mLongitude;
	
	public IMPrivateUserInfo()
	{
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		// A 0 uid gives no file name.
		if (mUID == 0)
		{
			return false;
		}
		mLocalFileName = String.valueOf(mUID);
		return true;
	}
	
	/**
	 * Also rebuilds the base-info JSON object, which is not saved itself.
	 */
	@Override
	public boolean readFromFile()
	{
		// Parsed even when the read fails; then mBaseInfo may be "", which throws and gives an
		// empty object.
		boolean result = super.readFromFile();
		try
		{
			mBaseInfoJsonObject = new JSONObject(getBaseInfo());
		}
		catch (JSONException e)
		{
			mBaseInfoJsonObject = new JSONObject();
		}
		return result;
	}
	
	public long getUID()
	{
		return mUID;
	}
	
	public String getCustomUserID()
	{
		// Not stored here, so it follows any later change to IMUsersMgr's map.
		return IMUsersMgr.getInstance().getCustomUserID(mUID);
	}
	
	public String getBaseInfo()
	{
		return mBaseInfo == null ? "" : mBaseInfo;
	}
	
	/**
	 * Takes the base info as plain JSON text {"n": nickname, "p": main photo file ID}; missing
	 * keys read as "".
	 */
	public void setBaseInfo(String baseInfo)
	{
		try
		{
			mBaseInfoJsonObject = new JSONObject(baseInfo);
		}
		catch (Exception e)
		{
			mBaseInfoJsonObject = new JSONObject();
		}
		// Stored as re-serialized JSON, so text that does not parse is stored as "{}" and key
		// order may differ from the input.
		mBaseInfo = mBaseInfoJsonObject.toString();
		// optString gives "" for a missing key.
		mNickname = mBaseInfoJsonObject.optString("n");
		mMainPhotoFileID = mBaseInfoJsonObject.optString("p");
	}
	
	public String getNickname()
	{
		return mNickname == null ? "" : mNickname;
	}
	
	public String getMainPhotoFileID()
	{
		return mMainPhotoFileID == null ? "" : mMainPhotoFileID;
	}
	
	public String getCustomUserInfo()
	{
		return mCustomUserInfo == null ? "" : mCustomUserInfo;
	}
	
	public void setCustomUserInfo(String customUserInfo)
	{
		mCustomUserInfo = customUserInfo;
	}
	
	public void setUserType(int userType)
	{
		mUserType = userType;
	}
	
	public Location getUserLocation()
	{
		// Empty provider; with no known location this is 0, 0.
		Location location = new Location("");
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}
}
