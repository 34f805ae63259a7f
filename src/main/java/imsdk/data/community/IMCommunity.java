package imsdk.data.community;

import am.imsdk.community.dynamic.CommunityRequest;
import am.imsdk.facade.CommunityFacade;
import am.imsdk.cache.UserImageHelper;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * IMCommunity是实现社区功能的类，包括创建和修改话题、点赞、评论、删除等功能。
 *
 */
public final class IMCommunity {

	/**
	 * 创建话题，结果通过listener回调。
	 * @param topicTitle 话题的标题。
	 * @param topicContent 话题的内容。
	 * @param picUrls 图片的url列表。
	 * @param listener 结果回调
	 * @see IMMyself.OnActionResultListener
	 */
	public static void createTopic(String topicTitle, String topicContent, ArrayList picUrls, IMMyself.OnActionResultListener listener) {
		// Every method in this class is a static pass-through. Results only arrive through the
		// listener, never as a return value.
		CommunityFacade.createTopic(topicTitle, topicContent, picUrls, listener);
	}
	
	/**
	 * 修改话题，结果通过listener回调。
	 * 
	 * @param topicId 话题的ID
	 * @param topicTitle 话题的标题。
	 * @param topicContent 话题的内容。
	 * @param picUrls 图片的url列表。
	 * @param listener 结果回调
	 * @see IMMyself.OnActionResultListener
	 */
	public static void modifyTopic(long topicId, String topicTitle, String topicContent, ArrayList picUrls, IMMyself.OnActionResultListener listener) {
		CommunityFacade.modifyTopic(topicId, topicTitle, topicContent, picUrls, listener);
	}
	
	/**
	 * 创建评论，结果通过listener回调。
	 * 
	 * @param topicId 话题的ID
	 * @param commentCotent 评论的内容。
	 * @param listener 结果回调
	 * @see IMMyself.OnActionResultListener
	 */
	public static void createComment(long topicId, String commentCotent, IMMyself.OnActionResultListener listener) {
		CommunityFacade.createComment(topicId, commentCotent, listener);
	}
	
	/**
	 * 修改评论，结果通过listener回调。
	 *
	 * @param topicId 话题的ID
	 * @param commentId 评论的ID
	 * @param commentCotent 评论的内容。
	 * @param listener 结果回调
	 * @see IMMyself.OnActionResultListener
	 */
	public static void modifyComment(long topicId, long commentId, String commentCotent, IMMyself.OnActionResultListener listener) {
		CommunityFacade.modifyComment(topicId, commentId, commentCotent, listener);
	}
	
	/**
	 * 赞话题，结果通过listener回调。
	 * 
	 * @param topidId 话题的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void likeTopic(long topidId, IMMyself.OnActionListener listener) {
		// sendAction takes the target kind first (1 = topic, 2 = comment), then the action (1 =
		// like, 2 = dislike), then the id.
		CommunityFacade.sendAction(1, 1, topidId, listener);
	}
	
	/**
	 * 赞评论，结果通过listener回调。
	 * 
	 * @param commId 评论的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void likeComment(long commId, IMMyself.OnActionListener listener) {
		// Same action code as likeTopic, but with target kind 2, so commId is sent in place of a
		// topic id.
		CommunityFacade.sendAction(2, 1, commId, listener);
	}
	
	/**
	 * 取消赞评论，结果通过listener回调。
	 * 
	 * @param commId 评论的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void cancelLikeComment(long commId, IMMyself.OnActionListener listener) {
		// cancelAction takes its arguments in a different order from sendAction: target kind, then
		// id, then the action code to undo (1 = like). Swapping them to match sendAction would
		// cancel the wrong thing.
		CommunityFacade.cancelAction(2, commId, 1, listener);
	}
	
	/**
	 * 取消赞话题，结果通过listener回调。
	 * 
	 * @param topidId 话题的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void cancelLikeTopic(long topidId, IMMyself.OnActionListener listener) {
		// Target kind 1 (topic), action 1 (like). The id comes before the action code, as in all
		// cancelAction calls.
		CommunityFacade.cancelAction(1, topidId, 1, listener);
	}
	
	/**
	 * 踩话题，结果通过listener回调。
	 * 
	 * @param topidId 话题的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void dislikeTopic(long topidId, IMMyself.OnActionListener listener) {
		// Action code 2 means dislike. The target kind stays 1 for a topic.
		CommunityFacade.sendAction(1, 2, topidId, listener);
	}
	
	/**
	 * 踩评论，结果通过listener回调。
	 * 
	 * @param commId 评论的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void dislikeComment(long commId, IMMyself.OnActionListener listener) {
		// Target kind 2 (comment) with action 2 (dislike).
		CommunityFacade.sendAction(2, 2, commId, listener);
	}
	
	/**
	 * 取消踩话题，结果通过listener回调。
	 * 
	 * @param topidId 话题的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void cancelDislikeTopic(long topidId, IMMyself.OnActionListener listener) {
		// Undoes a dislike on a topic: kind 1, then the id, then action 2.
		CommunityFacade.cancelAction(1, topidId, 2, listener);
	}
	
	/**
	 * 取消踩评论，结果通过listener回调。
	 * 
	 * @param commId 评论的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void cancelDislikeComment(long commId, IMMyself.OnActionListener listener) {
		// Undoes a dislike on a comment: kind 2, then the id, then action 2.
		CommunityFacade.cancelAction(2, commId, 2, listener);
	}
	
	/**
	 * 删除话题，结果通过listener回调。
	 * 
	 * @param topicId 话题的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void deleteTopic(long topicId, IMMyself.OnActionListener listener) {
		// deleteItem uses the same target codes as sendAction: 1 for a topic.
		CommunityFacade.deleteItem(1, topicId, listener);
	}
	
	/**
	 * 删除评论，结果通过listener回调。
	 * 
	 * @param commId 评论的ID
	 * @param listener 结果回调
	 * @see IMMyself.OnActionListener
	 */
	public static void deleteComment(long commId, IMMyself.OnActionListener listener) {
		// Target code 2 selects a comment. A topic id passed here would be handled as a comment
		// id.
		CommunityFacade.deleteItem(2, commId, listener);
	}
	
	/**
	 * 获取动态话题列表回调接口。当回调接口中的onSuccess被调用时，说明获取动态话题列表成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public interface OnGetDynamicTopicsListener {
		/**
		 * 获取动态话题列表成功时的回调接口，isOver表示是否获取到了最后一页
		 * 
		 * @param topicInfoList 话题的信息列表
		 * @param isOver 是否是最后一页
		 */
		public void onSuccess(List topicInfoList, boolean isOver);
		
		/**  
		 * 获取动态话题列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	/**
	 * 按用户名拉取最新的社区话题列表（互粉）。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewFriendsTopicList(int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		// This overload always passes true as the first flag, the same value the isMore overload
		// receives from callers.
		CommunityFacade.getDynamicTopicsByName(true, pageSize, userName, listener);
	}
	
	/**
	 * 按用户名拉取最新的社区话题列表（互粉）。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewFriendsTopicList(boolean isMore, int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		CommunityFacade.getDynamicTopicsByName(isMore, pageSize, userName, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（互粉）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（互粉）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewFriendsTopicList(int pageSize, OnGetDynamicTopicsListener listener) {
		// Flags are (isMore, next page, scope, uid, pageSize). false asks for the newest page.
		// Scope 2 is the friends feed, and uid 0 means no particular user.
		CommunityRequest.getDynamicTopics(true, false, 2, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（互粉）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（互粉）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewFriendsTopicList(boolean isMore, int pageSize, OnGetDynamicTopicsListener listener) {
		// Same friends-feed request as above, except the caller chooses the first flag.
		CommunityRequest.getDynamicTopics(isMore, false, 2, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（所有）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（所有人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewAllTopicList(int pageSize, OnGetDynamicTopicsListener listener) {
		// Scope 1 is the feed of all users. uid is 0 because no user filter applies.
		CommunityRequest.getDynamicTopics(true, false, 1, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（所有）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（所有人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewAllTopicList(boolean isMore, int pageSize, OnGetDynamicTopicsListener listener) {
		CommunityRequest.getDynamicTopics(isMore, false, 1, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（个人）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（个人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewUserTopicList(int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		// Scope 0 is a single user's feed. The name is turned into a uid before the request, so
		// the value getUidByName returns for an unknown name is what gets sent.
		CommunityRequest.getDynamicTopics(true, false, 0, UserImageHelper.getUidByName(userName), pageSize, listener);
	}
	
	/**
	 * 拉取最新的社区话题列表（个人）回调接口。当回调接口中的onSuccess被调用时，说明拉取最新的社区话题列表（个人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNewUserTopicList(boolean isMore, int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		// Same per-user request, with the caller choosing the first flag.
		CommunityRequest.getDynamicTopics(isMore, false, 0, UserImageHelper.getUidByName(userName), pageSize, listener);
	}
	
	/**
	 * 拉取下一页的社区话题列表（互粉）回调接口。当回调接口中的onSuccess被调用时，说明拉取下一页的社区话题列表（互粉）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNextFriendsTopicList(int pageSize, OnGetDynamicTopicsListener listener) {
		// The second flag true asks for the page after the one already loaded, rather than the
		// newest one. Call a getNew... method first for the same scope.
		CommunityRequest.getDynamicTopics(true, true, 2, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取下一页的社区话题列表（互粉）回调接口。当回调接口中的onSuccess被调用时，说明拉取下一页的社区话题列表（互粉）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNextFriendsTopicList(int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		// Still scope 2 (friends), but unlike the other friends calls it passes a real uid looked
		// up from userName instead of 0.
		CommunityRequest.getDynamicTopics(true, true, 2, UserImageHelper.getUidByName(userName), pageSize, listener);
	}
	
	/**
	 * 拉取下一页的社区话题列表（所有）回调接口。当回调接口中的onSuccess被调用时，说明拉取下一页的社区话题列表（所有人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNextAllTopicList(int pageSize, OnGetDynamicTopicsListener listener) {
		// Next page of the all-users feed: scope 1 with no uid.
		CommunityRequest.getDynamicTopics(true, true, 1, 0L, pageSize, listener);
	}
	
	/**
	 * 拉取下一页的社区话题列表（个人）回调接口。当回调接口中的onSuccess被调用时，说明拉取下一页的社区话题列表（个人）成功。
	 * 
	 * @see OnGetDynamicTopicsListener#onSuccess(List, boolean)
	 * @see OnGetDynamicTopicsListener#onFailure(int, String)
	 */
	public static void getNextUserTopicList(int pageSize, String userName, OnGetDynamicTopicsListener listener) {
		// Next page of a single user's feed. userName is resolved to a uid on every call.
		CommunityRequest.getDynamicTopics(true, true, 0, UserImageHelper.getUidByName(userName), pageSize, listener);
	}
	
	/**
	 * 批量拉取话题的评论信息列表回调接口。当回调接口中的onSuccess被调用时，说明批量拉取话题的评论信息列表成功。
	 * 
	 * @see OnGetBatchCommInfoListListener#onSuccess(List)
	 * @see OnGetBatchCommInfoListListener#onFailure(int, String)
	 */
	public interface OnGetBatchCommInfoListListener {
		/**
		 * 批量拉取话题的评论信息列表成功时的回调接口。
		 * 
		 * @param commInfoList 话题的评论信息列表
		 */
		public void onSuccess(List commInfoList);
		
		/**  
		 * 批量拉取话题的评论信息列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	/**
	 * 批量拉取话题的评论信息列表。当回调接口中的onSuccess被调用时，说明批量拉取评论信息列表成功。
	 * 
	 * @param pageSize 批量拉取每个话题的评论数目
	 * @param topicIds 拉取评论的话题ID列表
	 * @see OnGetBatchCommInfoListListener#onSuccess(List)
	 * @see OnGetBatchCommInfoListListener#onFailure(int, String)
	 */
	public static void getBatchCommentList(int pageSize, List topicIds, OnGetBatchCommInfoListListener listener) {
		// Without a communityType, 1 is passed as the default type.
		CommunityRequest.batchGetCommInfo(1, pageSize, topicIds, listener);
	}
	
	 /**
	 * 批量拉取话题的评论信息列表。当回调接口中的onSuccess被调用时，说明批量拉取评论信息列表成功。
	 * 
	 * @param communityType 社区的类型
	 * @param pageSize 批量拉取每个话题的评论数目
	 * @param topicIds 拉取评论的话题ID列表
	 * @see OnGetBatchCommInfoListListener#onSuccess(List)
	 * @see OnGetBatchCommInfoListListener#onFailure(int, String)
	 */
	public static void getBatchCommentList(int communityType, int pageSize, List topicIds, OnGetBatchCommInfoListListener listener) {
		// communityType is passed through unchanged here, unlike the like and dislike user methods
		// below, which remap it.
		CommunityRequest.batchGetCommInfo(communityType, pageSize, topicIds, listener);
	}
	
	 /**
	 * 获取话题的评论信息列表回调接口。当回调接口中的onSuccess被调用时，说明获取话题的评论信息列表成功。
	 * 
	 * @see OnGetCommInfoListListener#onSuccess(List, boolean)
	 * @see OnGetCommInfoListListener#onFailure(int, String)
	 */
    public interface OnGetCommInfoListListener{
 	   /**
		 * 获取话题评论列表成功的回调接口，isOver表示是否获取到了最后一页
		 * 
		 * @param commInfoList 话题的评论的信息列表
		 * @param isOver 是否已经拉取完所有评论
		 */
       public void onSuccess(List commInfoList, boolean isOver);
 
       /**  
		 * 获取话题评论列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
       public void onFailure(int errorCode, String errorInfo);
    }
	
    /**
     *获取话题评论列表。当回调接口中的onSuccess被调用时，说明返回话题的评论的信息列表成功。
     *
     * @param pageSize 每页拉取的评论数目
     * @param topicId 拉取评论的话题ID
     * @see OnGetCommInfoListListener#onSuccess (List, boolean)
     * @see OnGetCommInfoListListener#onFailure (int, String)
     */
    public static void getNextCommentList (int pageSize, long topicId, OnGetCommInfoListListener listener) {
           // Without a communityType, type 1 is used for the comment page.
           CommunityFacade.getCommentPage(1, pageSize, topicId, listener);
    }
    
    /**
     *获取话题评论列表。当回调接口中的onSuccess被调用时，说明返回话题的评论的信息列表成功。
     *
     * @param communityType 社区的类型
     * @param pageSize 每页拉取的评论数目
     * @param topicId 拉取评论的话题ID
     * @see OnGetCommInfoListListener#onSuccess (List, boolean)
     * @see OnGetCommInfoListListener#onFailure (int, String)
     */
    public static void getNextCommentList (int communityType, int pageSize, long topicId, OnGetCommInfoListListener listener) {
           CommunityFacade.getCommentPage(communityType, pageSize, topicId, listener);
    }
    
    /**
     * 批量拉取话题的点赞或点踩用户信息列表回调接口。当回调接口中的onSuccess被调用时，说明批量拉取用户信息列表成功。
     * 
     * @see OnGetBatchUserInfoListListener#onSuccess(List)
     * @see OnGetBatchUserInfoListListener#onFailure(int, String)
     */
	public interface OnGetBatchUserInfoListListener {
		/**
		 * 批量拉取话题的点赞或点踩用户信息列表成功时的回调接口。
		 * 
		 * @param userInfoList 用户的信息列表
		 */
		public void onSuccess(List userInfoList);
		
		/**  
		 * 批量拉取用户信息列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	/**
	 * 批量拉取话题的点赞用户信息列表。当回调接口中的onSuccess被调用时，说明批量拉取点赞的用户信息列表成功。
	 * 
	 * @param pageSize 批量拉取点赞用户的数目
	 * @param ids 拉取点赞的话题ID列表
	 * @see OnGetBatchUserInfoListListener#onSuccess(List)
	 * @see OnGetBatchUserInfoListListener#onFailure(int, String)
	 */
	public static void getBatchLikeUserList(int pageSize, List ids, OnGetBatchUserInfoListListener listener) {
		// The first argument 2 matches what communityType 1 maps to below. The second argument
		// picks likes (1) as opposed to dislikes (2).
		CommunityRequest.batchGetUserInfo(2, 1, pageSize, ids, listener);
	}
	
	/**
	 * 批量拉取话题的点赞用户信息列表。当回调接口中的onSuccess被调用时，说明批量拉取点赞的用户信息列表成功。
	 * 
	 * @param communityType 社区的类型
	 * @param pageSize 批量拉取点赞用户的数目
	 * @param ids 拉取点赞的话题ID列表
	 * @see OnGetBatchUserInfoListListener#onSuccess(List)
	 * @see OnGetBatchUserInfoListListener#onFailure(int, String)
	 */
	public static void getBatchLikeUserList(int communityType, int pageSize, List ids, OnGetBatchUserInfoListListener listener) {
		// The caller's type is inverted before it is passed on: 1 becomes 2, and every other
		// value, including 0 or an unknown type, becomes 1.
		if (communityType == 1) {
			CommunityFacade.getBatchLikeUsers(2, pageSize, ids, listener);
		} else {
			CommunityFacade.getBatchLikeUsers(1, pageSize, ids, listener);
		}
	}
	
	/**
     * 获取话题点赞用户信息列表。当回调接口中的onSuccess被调用时，说明获取话题点赞的用户信息列表成功。
     * 
     * @see OnGetUserInfoListListener#onSuccess(List, boolean)
     * @see OnGetUserInfoListListener#onFailure(int, String)
     */
	public static void getNextLikeUserList(int pageSize, long topicId, OnGetUserInfoListListener listener) {
		// The default 2 here equals the mapped value for communityType 1, so this overload behaves
		// like calling the other one with type 1.
		CommunityFacade.getLikeUserPage(2, pageSize, topicId, listener);
	}
	
	/**
     * 获取话题点赞用户信息列表。当回调接口中的onSuccess被调用时，说明获取话题点赞的用户信息列表成功。
     * 
     * @see OnGetUserInfoListListener#onSuccess(List, boolean)
     * @see OnGetUserInfoListListener#onFailure(int, String)
     */
	public static void getNextLikeUserList(int communityType, int pageSize, long topicId, OnGetUserInfoListListener listener) {
		// Same inversion as getBatchLikeUserList: 1 is sent as 2, and anything else is sent as 1.
		if (communityType == 1) {
			CommunityFacade.getLikeUserPage(2, pageSize, topicId, listener);
		} else {
			CommunityFacade.getLikeUserPage(1, pageSize, topicId, listener);
		}
		
	}
	
	/**
     * 批量拉取话题的点踩用户信息列表。当回调接口中的onSuccess被调用时，说明批量拉取点踩的用户信息列表成功。
     * 
     * @see OnGetBatchUserInfoListListener#onSuccess(List)
     * @see OnGetBatchUserInfoListListener#onFailure(int, String)
     */
	public static void getBatchDisLikeUserList(int pageSize, List ids, OnGetBatchUserInfoListListener listener) {
		// Same first argument as the batch like call. The second argument 2 selects users who
		// disliked.
		CommunityRequest.batchGetUserInfo(2, 2, pageSize, ids, listener);
	}
	
	/**
     * 批量拉取话题的点踩用户信息列表。当回调接口中的onSuccess被调用时，说明批量拉取点踩的用户信息列表成功。
     * 
     * @see OnGetBatchUserInfoListListener#onSuccess(List)
     * @see OnGetBatchUserInfoListListener#onFailure(int, String)
     */
	public static void getBatchDisLikeUserList(int communityType, int pageSize, List ids, OnGetBatchUserInfoListListener listener) {
		// Type 1 is sent as 2 and every other value as 1, matching the like-user methods.
		if (communityType == 1) {
			CommunityFacade.getBatchDislikeUsers(2, pageSize, ids, listener);
		} else {
			CommunityFacade.getBatchDislikeUsers(1, pageSize, ids, listener);
		}
	}
	
	/**
     * 获取话题点踩用户信息列表。当回调接口中的onSuccess被调用时，说明获取话题点踩的用户信息列表成功。
     * 
     * @see OnGetUserInfoListListener#onSuccess(List, boolean)
     * @see OnGetUserInfoListListener#onFailure(int, String)
     */
	public static void getNextDisLikeUserList(int pageSize, long topicId, OnGetUserInfoListListener listener) {
		// The default 2 corresponds to communityType 1 after the inversion used by the overload
		// below.
		CommunityFacade.getDislikeUserPage(2, pageSize, topicId, listener);
	}
	
	/**
     * 获取话题点踩用户信息列表。当回调接口中的onSuccess被调用时，说明获取话题点踩的用户信息列表成功。
     * 
     * @see OnGetUserInfoListListener#onSuccess(List, boolean)
     * @see OnGetUserInfoListListener#onFailure(int, String)
     */
	public static void getNextDisLikeUserList(int communityType, int pageSize, long topicId, OnGetUserInfoListListener listener) {
		if (communityType == 1) {
			// Inverted mapping: 1 is sent as 2, and any other value is sent as 1.
			CommunityFacade.getDislikeUserPage(2, pageSize, topicId, listener);
		} else {
			CommunityFacade.getDislikeUserPage(1, pageSize, topicId, listener);
		}
	}
	
	/**
     * 获取话题点赞或点踩用户信息列表回调接口。当回调接口中的onSuccess被调用时，说明获取用户信息列表成功。
     * 
     * @see OnGetUserInfoListListener#onSuccess(List, boolean)
     * @see OnGetUserInfoListListener#onFailure(int, String)
     */  
	public interface OnGetUserInfoListListener {
		/**
		 * 获取用户信息列表成功的回调接口，isOver表示是否获取到了最后一页
		 * 
		 * @param userInfoList 用户的信息列表
		 * @param isOver 是否是最后一页
		 */
		public void onSuccess(List userInfoList, boolean isOver);
		
		/**  
		 * 获取用户信息列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	
	/**
	 * 批量拉取话题信息列表回调接口。当回调接口中的onSuccess被调用时，说明批量拉取话题信息列表成功。
	 * 
	 * @see OnGetTopicInfoListListener#onSuccess(List)
	 * @see OnGetTopicInfoListListener#onFailure(int, String)
	 */
	public interface OnGetTopicInfoListListener {
		/**
		 * 批量拉取话题信息列表成功时的回调接口。
		 * 
		 * @param topicInfoList 话题信息列表
		 */
		public void onSuccess(List topicInfoList);
		
		/**  
		 * 批量拉取话题信息列表出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	/**
	 * 批量拉取话题信息列表。当回调接口中的onSuccess被调用时，说明批量拉取话题信息列表成功。
	 * 
	 * @param topicIds 拉取的话题ID列表
	 * @see OnGetTopicInfoListListener#onSuccess(List)
	 * @see OnGetTopicInfoListListener#onFailure(int, String)
	 */
	public static void getTopicInfo(List topicIds, OnGetTopicInfoListListener listener) {
		// true marks the batch form. Only the list listener is passed; the single-topic listener
		// slot is null.
		CommunityRequest.getTopicInfo(true, topicIds,listener, null);
	}
	
	/**
	 * 拉取单个话题的信息。当回调接口中的onSuccess被调用时，说明拉取话题信息成功。
	 * 
	 * @param topicId 拉取的话题ID
	 * @see OnGetTopicInfoListener#onSuccess(CMTopicInfo)
	 * @see OnGetTopicInfoListener#onFailure(int, String)
	 */
	public static void getTopicInfo(long topicId, OnGetTopicInfoListener listener) {
		// A single id is wrapped in a one-element list so the batch request can be reused. The
		// long is auto-boxed to a Long.
		ArrayList topicIds = new ArrayList();
		topicIds.add(topicId);
		// false selects single-topic mode. Here the list listener is null and the single-topic
		// listener receives the result.
		CommunityRequest.getTopicInfo(false, topicIds,null, listener);
	}
	
	/**
     * 获取话题信息回调接口。当回调接口中的onSuccess被调用时，说明获取话题信息成功。
     * 
     * @see OnGetTopicInfoListener#onSuccess(CMTopicInfo)
     * @see OnGetTopicInfoListener#onFailure(int, String)
     */
	public interface OnGetTopicInfoListener {
		/**
		 * 获取话题信息成功时的回调接口，topicInfo是社区中话题的信息。
		 * 
		 * @param topicInfo 话题信息
		 */
		public void onSuccess(CMTopicInfo topicInfo);
		
		/**  
		 * 获取话题信息出错时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	}
	
	
	/**
	 * 下载图片回调接口。当回调接口中的onSuccess被调用时，说明下载图片成功。
	 * 
	 * @see onDownloadImageListener#onProgress(double)
	 * @see onDownloadImageListener#onSuccess(String, Bitmap)
	 * @see onDownloadImageListener#onFailure(int, String)
	 */
	public interface onDownloadImageListener{
		/**
		 * 下载图片的进度
		 * 
		 * @param percent 下载图片进度
		 */
		public void onProgress(double percent);
		
		/**
		 * 下载图片成功时的回调接口，url是下载图片的URL，bitmap是图片的位图
		 * 
		 * @param url 下载图片地址
		 * @param bitmap 图片的位图
		 */
		public void onSuccess(String url, Bitmap bitmap);
		
		/**  
		 * 下载图片失败时的回调接口，errorCode表示出错的代码，errorInfo表示出错的描述
		 * 
		 * @param errorCode 错误代码
		 * @param errorInfo 错误描述
		 */
		public void onFailure(int errorCode, String errorInfo);
	};
	
	/**
	 * 按指定宽高下载图片。
	 * 
	 * @param url 图片的url
	 * @param width 图片的宽度
	 * @param height 图片的高度
	 * @param listener 下载回调
	 * @see onDownloadImageListener
	 */
	public static void downloadImage(String url, int width, int height, onDownloadImageListener listener) {
		// width and height are passed through unchanged to the image loader.
		CommunityFacade.loadImage(url, width, height, listener);
	}
	
	/**
	 * 下载图片，宽高传0。
	 * 
	 * @param url 图片的url
	 * @param listener 下载回调
	 * @see onDownloadImageListener
	 */
	public static void downloadImage(String url, onDownloadImageListener listener) {
		// A width and height of 0 are passed when the caller gives no size.
		CommunityFacade.loadImage(url, 0, 0, listener);
	}
}
