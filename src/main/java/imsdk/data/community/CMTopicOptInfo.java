/*
 * Holds a page of user info for a community id, with a type code, an isOver flag and an end time,
 * set one by one or copied together.
 */
package imsdk.data.community;

import java.util.List;

public class CMTopicOptInfo {
	private long communityId;
	private boolean isOver;
	private List userInfoList;
	private int ntype;
	private long endTime;

	/**
	 * Copies all five fields, sharing item's user list reference rather than duplicating it.
	 */
	public void setTopicOptInfo(CMTopicOptInfo item) {
		this.communityId = item.getCommunityId();
		this.isOver = item.isOver();
		this.userInfoList = item.getUserInfoList();
		this.ntype = item.getNtype();
		this.endTime = item.getEndTime();
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long end_time) {
		this.endTime = end_time;
	}

	public int getNtype() {
		return ntype;
	}

	public void setNtype(int ntype) {
		this.ntype = ntype;
	}

	public long getCommunityId() {
		return communityId;
	}

	public void setCommunityId(long communityId) {
		this.communityId = communityId;
	}

	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}

	/**
	 * Typed as CMUserInfo over a raw list, so a wrong element type fails only when read.
	 */
	public List<CMUserInfo> getUserInfoList() {
		return userInfoList;
	}

	public void setUserInfoList(List userInfoList) {
		this.userInfoList = userInfoList;
	}

}
