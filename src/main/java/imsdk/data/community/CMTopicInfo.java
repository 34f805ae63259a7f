/*
 * Holds one topic's data: creator id and user info, title, content, time, images, comment, praise
 * and despise counts, its comments, and its like and dislike user lists. IMCommunity's
 * OnGetTopicInfoListener.onSuccess delivers a CMTopicInfo, and values are stored and returned as
 * given, with no checks or derived values.
 */
package imsdk.data.community;

import java.util.List;

public class CMTopicInfo {
	private long uid;
	private long topicId;
	private String topicTitle;
	private String topicContent;
	private long topicTime;
	/**
	 * The getter and setter pass this same array, so edits made through either one reach this
	 * object.
	 */
	private String[] topicImages;
	/**
	 * Stored as given, not computed from commInfoList's size, so the two can differ.
	 */
	private int commentNums;
	private int praiseNums;
	private int despiseNums;
	/**
	 * Raw list, so element types are not checked here.
	 */
	private List commInfoList;
	private CMUserInfo topicCreator;
	private List likeUsers;
	private List disLikeUsers;
	
	
	/**
	 * Copies all thirteen fields from item; the image array, lists and creator object are shared
	 * rather than duplicated, and a null item throws NullPointerException.
	 */
	public void setTopicInfo(CMTopicInfo item) {
		this.uid = item.getUid();
		this.topicId = item.getTopicId();
		this.topicTitle = item.getTopicTitle();
		this.topicContent = item.getTopicContent();
		this.topicTime = item.getTopicTime();
		this.topicImages = item.getTopicImages();
		this.commentNums = item.getCommentNums();
		this.praiseNums = item.getPraiseNums();
		this.despiseNums = item.getDespiseNums();
		this.commInfoList = item.getCommInfoList();
		this.topicCreator = item.getTopicCreator();
		this.likeUsers = item.getLikeUsers();
		this.disLikeUsers = item.getDisLikeUsers();
	}
	

	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public String getTopicTitle() {
		return topicTitle;
	}
	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}
	public String getTopicContent() {
		return topicContent;
	}
	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}
	public long getTopicTime() {
		return topicTime;
	}
	public void setTopicTime(long topicTime) {
		this.topicTime = topicTime;
	}
	public String[] getTopicImages() {
		return topicImages;
	}
	public void setTopicImages(String[] topicImages) {
		this.topicImages = topicImages;
	}
	public int getCommentNums() {
		return commentNums;
	}
	public void setCommentNums(int commentNums) {
		this.commentNums = commentNums;
	}
	public List getCommInfoList() {
		return commInfoList;
	}
	public void setCommInfoList(List commInfoList) {
		this.commInfoList = commInfoList;
	}
	public List getLikeUsers() {
		return likeUsers;
	}
	public void setLikeUsers(List likeUsers) {
		this.likeUsers = likeUsers;
	}
	public CMUserInfo getTopicCreator() {
		return topicCreator;
	}
	public void setTopicCreator(CMUserInfo topicCreator) {
		this.topicCreator = topicCreator;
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
