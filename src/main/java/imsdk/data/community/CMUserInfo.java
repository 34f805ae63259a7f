package imsdk.data.community;

/**
 * A community user: uid, custom user ID, main photo file ID (head picture) and nickname.
 */
public class CMUserInfo {
	/**
	 * Fields start as null and uid as 0. Unlike IMUser, the strings have no empty default, so
	 * callers must allow for null.
	 */
	private long uid;
	private String customUserID;
	private String headPicture;
	private String nickname;

	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public String getCustomUserID() {
		return customUserID;
	}
	public void setCustomUserID(String customUserID) {
		this.customUserID = customUserID;
	}
	public String getHeadPicture() {
		return headPicture;
	}
	public void setHeadPicture(String headPicture) {
		this.headPicture = headPicture;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
