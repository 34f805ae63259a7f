/*
 * Persists three kinds of last-operation timestamps on local storage and reads them back: per
 * (uid, ntype, destUid), per topic id, and per (communityId, ntype). Each kind lives in its own
 * JSON file under the CMM folder of the app data directory. Every save runs the same sequence:
 * make sure the file exists, read the whole document, merge one entry with a LastTimeFileHelper
 * put method, then write the full document back over the file. Every get makes sure the file
 * exists, reads it and looks the entry up, yielding 0 when nothing usable is found.
 */
package am.imsdk.cache;

import org.json.JSONObject;

/**
 * 最后一次操作的时间
 * 
 */
public final class LastTimeCache {
	
	private static final String DIR = "CMM";   //文件夹名称
	/**
	 * Each of these names is a separate file holding a {"lasttimelist": [...]} document whose
	 * entry fields differ per file, so a key must only be paired with its own get and put helpers.
	 */
	private static final String TOPIC_LAST_TIME_KEY = "CMMTOLT";   // 存储“话题最后一次操作时间”的文件名称
	private static final String COMMENT_LAST_TIME_KEY = "CMMCOLT";   // 存储“评论最后一次操作时间”的文件名称
	private static final String OPT_LAST_TIME_KEY = "CMMOPLT";   // 存储“最后一次操作时间”的文件名称
	
	private static final String COMMUNITY_DIR = "IMCommunity";   //文件夹名称
	private static final String TOPIC_LAST_TIME_FILE = "TopicLastTime.txt";   // 存储“话题最后一次操作”的文件名称
	private static final String COMMENT_LAST_TIME_FILE = "CommentLastTime.txt";   // 存储“评论最后一次操作”的文件名称
	private static final String OPT_LAST_TIME_FILE = "OptLastTime.txt";   // 存储“最后一次操作”的文件名称
	
	private static void init(){
	}
	
	/**
	 * 保存[uid+ntype+destUid]对应的最后时间
	 * 
	 * @param lastUid   selfUid
	 * @param ntype     类型
	 * @param destUid   好友的uid
	 * @param time      时间
	 */
	public static void saveTopicLastTime(long lastUid, int ntype, long destUid , long time){
		JSONObject topicLastTimeKeyObj = null;
		String topicLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, TOPIC_LAST_TIME_KEY});
		// When the file cannot be created the save is dropped, and the caller gets no signal.
		if (LastTimeFileHelper.ensureFileExists(topicLastTimeKeyPath)) {
			// An empty or unparsable file reads as null, and putUserLastTime then starts a fresh
			// document holding only this entry, so such a file is overwritten rather than
			// repaired.
			JSONObject document = LastTimeFileHelper.readJsonFile(topicLastTimeKeyPath);
			document = LastTimeFileHelper.putUserLastTime(document, lastUid, ntype, destUid, time);
			topicLastTimeKeyObj =  document;
			
			// The put helper returns null when the stored document lacks the list or an entry
			// lacks a field; skipping the write then leaves the file as it was.
			if (topicLastTimeKeyPath != null && topicLastTimeKeyObj != null) {
				LastTimeFileHelper.writeTextFile(
						topicLastTimeKeyPath, topicLastTimeKeyObj.toString());
			}
		}
	}
	
	/**
	 * 获取[uid+ntype+destUid]对应的最后时间
	 * 
	 * @param lastUid selfUid
	 * @param destUid 好友的uid
	 * @param ntype  类型
	 * @return 返回最后时间，没有则返回0
	 */
	public static long getTopicLastTime(long lastUid , int ntype, long destUid){
		// Stays 0 if the file is empty or unparsable or has no matching entry, so a stored time of
		// 0 cannot be told apart from no record.
		long lastTime = 0;
		
		String topicLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, TOPIC_LAST_TIME_KEY});
		if (LastTimeFileHelper.ensureFileExists(topicLastTimeKeyPath)) {
			JSONObject document = LastTimeFileHelper.readJsonFile(topicLastTimeKeyPath);
			lastTime =  LastTimeFileHelper.getUserLastTime(document, lastUid, ntype, destUid);
		}
		
		return lastTime;
	}
	
	/**
	 * 获取话题评论的最后时间
	 * 
	 * @param topicId   话题id
	 * @return 返回最后时间，没有则返回0
	 */
	public static long getCommentLastTime(long topicId){
		long lastTime = 0;
		
		String commentLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, COMMENT_LAST_TIME_KEY});
		if (LastTimeFileHelper.ensureFileExists(commentLastTimeKeyPath)) {
			JSONObject document = LastTimeFileHelper.readJsonFile(commentLastTimeKeyPath);
			lastTime =  LastTimeFileHelper.getTopicLastTime(document, topicId);
		}
		
		return lastTime;
	}
	
	/**
	 * 保存话题评论的最后时间
	 * 
	 * @param topicId   话题id
	 * @param time    评论的时间
	 */
	public static void saveCommentLastTime(long topicId , long time){
		JSONObject commentLastTimeKeyObj = null;
		String commentLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, COMMENT_LAST_TIME_KEY});
		if (LastTimeFileHelper.ensureFileExists(commentLastTimeKeyPath)) {
			JSONObject document = LastTimeFileHelper.readJsonFile(commentLastTimeKeyPath);
			document = LastTimeFileHelper.putTopicLastTime(document, topicId, time);
			commentLastTimeKeyObj =  document;
			
			if (commentLastTimeKeyPath != null && commentLastTimeKeyObj != null) {
				LastTimeFileHelper.writeTextFile(
						commentLastTimeKeyPath, commentLastTimeKeyObj.toString());
			}
		}
	}
	
	/**
	 * 获取[communityId+ntype]对应的最后操作时间
	 * 
	 * @param communityId   communityId
	 * @param ntype     类型
	 * @return 返回最后时间，没有则返回0
	 */
	public static long getOptLastTime(long communityId, int ntype){
		long lastTime = 0;
		String optLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, OPT_LAST_TIME_KEY});
		if (LastTimeFileHelper.ensureFileExists(optLastTimeKeyPath)) {
			JSONObject document = LastTimeFileHelper.readJsonFile(optLastTimeKeyPath);
			lastTime =  LastTimeFileHelper.getCommunityLastTime(document, communityId, ntype);
		}
		
		return lastTime;
	}
	
	/**
	 * 保存[communityId+ntype]对应的最后操作时间
	 * 
	 * @param communityId   communityId
	 * @param ntype     类型
	 * @param time      时间
	 */
	public static void saveOptLastTime(long communityId, int ntype, long time){
		JSONObject optLastTimeKeyObj = null;
		String optLastTimeKeyPath = LastTimeFileHelper.buildLocalPath(
				new String[]{DIR, OPT_LAST_TIME_KEY});
		if (LastTimeFileHelper.ensureFileExists(optLastTimeKeyPath)) {
			JSONObject document = LastTimeFileHelper.readJsonFile(optLastTimeKeyPath);
			// Example: saving (7, 1, 500) when the list holds {communityId:7, ntype:1, time:300}
			// changes that time to 500, while saving (7, 2, 500) appends a second entry.
			document = LastTimeFileHelper.putCommunityLastTime(document, communityId, ntype, time);
			optLastTimeKeyObj =  document;
			
			if (optLastTimeKeyPath != null && optLastTimeKeyObj != null) {
				LastTimeFileHelper.writeTextFile(
						optLastTimeKeyPath, optLastTimeKeyObj.toString());
			}
		}
	}
}
