/*
 * Holds one page of a topic's comments, with an isOver flag and an end time, filled by setters or
 * copied from another instance.
 */
package imsdk.data.community;

import java.util.List;

public class CMTopicCommInfo {
	private long topicId;
	private boolean isOver;
	private long end_time;
	private List comminfoList;
	/**
	 * Copies topicId, isOver and the list reference only; end_time keeps this object's own value.
	 */
	public void setTopicCommInfo(CMTopicCommInfo item) {
		this.topicId = item.getTopicId();
		this.isOver = item.isOver();
		this.comminfoList = item.getComminfoList();
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public boolean isOver() {
		return isOver;
	}
	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}
	public List<CMCommInfo> getComminfoList() {
		return comminfoList;
	}
	public void setComminfoList(List comminfoList) {
		this.comminfoList = comminfoList;
	}
	public long getEnd_time() {
		return end_time;
	}
	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}
	
}
