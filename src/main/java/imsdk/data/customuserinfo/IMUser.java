/*
 * Mutable snapshot of one user's profile and position. Strings start as "" and both coordinates at
 * 0.0, so a user that was never filled in reads as empty text at 0, 0. Setters accept any value,
 * including null and any double.
 */
package imsdk.data.customuserinfo;

/**
 * 用户资料快照：账号ID、昵称、主头像文件ID与最后位置
 */
public final class IMUser
{
	private String customUserID = "";
	private String nickname = "";
	private String mainPhotoFileID = "";
	private double latitude;
	private double longitude;
	
	public String getCustomUserID()
	{
		return customUserID;
	}
	
	public void setCustomUserID(String customUserID)
	{
		this.customUserID = customUserID;
	}
	
	public String getNickname()
	{
		return nickname;
	}
	
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	
	public String getMainPhotoFileID()
	{
		return mainPhotoFileID;
	}
	
	public void setMainPhotoFileID(String mainPhotoFileID)
	{
		this.mainPhotoFileID = mainPhotoFileID;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
