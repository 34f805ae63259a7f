/*
 * Holds one comment's data as plain mutable fields: its topic, author id and user info, comment
 * id, time and text, praise and despise counts, like and dislike user lists, and a delete flag.
 * Values come in through single setters or all at once through setCommInfo. No method checks or
 * derives a value, so each getter returns exactly what was last stored.
 */
package imsdk.data.community;

import java.util.List;

public class CMCommInfo {
	private long topicId;
	private long uid;
	private CMUserInfo commCreator;
	private long commId;
	private long commTime;
	private String commContent;
	private int praiseNums;
	private int despiseNums;
	/**
	 * Raw list, so element types are not checked here and callers must cast what they read.
	 */
	private List likeUsers;
	private List disLikeUsers;
	private int delFlag;
	
	/**
	 * Copies every field from item by reference, so both objects then share the same creator
	 * object and like and dislike lists; a null item throws NullPointerException.
	 */
	public void setCommInfo(CMCommInfo item) {
		topicId = item.getTopicId();
		uid = item.getUid();
		commCreator = item.getCommCreator();
		commId = item.getCommId();
		commTime = item.getCommTime();
		commContent = item.getCommContent();
		praiseNums = item.getPraiseNums();
		despiseNums = item.getDespiseNums();
		likeUsers = item.getLikeUsers();
		disLikeUsers = item.getDisLikeUsers();
		delFlag = item.getDelFlag();
	}
	
	public CMUserInfo getCommCreator() {
		return commCreator;
	}
	public void setCommCreator(CMUserInfo commCreator) {
		this.commCreator = commCreator;
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getCommId() {
		return commId;
	}
	public void setCommId(long commId) {
		this.commId = commId;
	}
	public long getCommTime() {
		return commTime;
	}
	public void setCommTime(long commTime) {
		this.commTime = commTime;
	}
	public String getCommContent() {
		return commContent;
	}
	public void setCommContent(String commContent) {
		this.commContent = commContent;
	}
	public List getLikeUsers() {
		return likeUsers;
	}
	public void setLikeUsers(List likeUsers) {
		this.likeUsers = likeUsers;
	}
	public int getDelFlag() {
		return delFlag;
	}
	public void setDelFlag(int delFlag) {
		this.delFlag = delFlag;
	}

	public int getPraiseNums() {
		return praiseNums;
	}

	public void setPraiseNums(int praiseNums) {
		this.praiseNums = praiseNums;
	}

	public int getDespiseNums() {
		return despiseNums;
	}

	public void setDespiseNums(int despiseNums) {
		this.despiseNums = despiseNums;
	}

	public List getDisLikeUsers() {
		return disLikeUsers;
	}

	public void setDisLikeUsers(List disLikeUsers) {
		this.disLikeUsers = disLikeUsers;
	}
}
