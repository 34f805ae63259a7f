/*
 * Static facade for friend and blacklist relations. A static initializer listens for relation
 * notifications, updates the local uid lists, saves them, and then calls the change and event
 * listeners. Outgoing operations take three paths: requests and rejections go as user messages
 * through UserMsgUploadTask, agreeing and blacklisting go through actions, and removals go through
 * DeleteRelationCommand. Each operation reports to an OnActionListener, and failures are also
 * stored in lastError. Public operations return an action ID, the current time in seconds.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.command.relation.DeleteRelationCommand;
import am.imsdk.command.relation.RelationCommand;
import am.imsdk.d.friendship.BlacklistAddAction;
import am.imsdk.d.friendship.BuildFriendshipAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.relations.IMMyselfRelations;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Static facade for friends and the blacklist. The lists hold uids (IMPrivateFriendsMgr,
 * IMPrivateBlacklistMgr, filled at login by SyncRelationsAction); the API speaks custom user IDs.
 * Friendship is mutual on the server: one side's agree adds it for both.
 */
public final class RelationsManager
{
	/**
	 * Shared by every operation, set only by fail, and never cleared.
	 */
	private static String lastError = "";
	
	/**
	 * Each slot holds one listener. A setter replaces the previous one, and null turns that
	 * callback off.
	 */
	private static IMMyself.OnInitializedListener initializedListener;
	private static IMSDK.OnDataChangedListener friendsListDataChangedListener;
	private static IMSDK.OnDataChangedListener blacklistDataChangedListener;
	private static IMSDK.OnDataChangedListener dataChangedListener;
	private static IMMyselfRelations.OnRelationsEventListener relationsEventListener;
	
	/**
	 * Incoming relation messages arrive as IMUserMsg payloads, posted by the user message push.
	 */
	static
	{
		// Dropped when no user is logged in, so a late notification calls no listener. Both the
		// initialized listener and the event listener receive onInitialized.
		DTNotificationCenter.getInstance().addObserver("RelationsInitialzed", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				if (!IMPrivateMyself.getInstance().isLogined())
				{
					return;
				}
				if (initializedListener != null)
				{
					initializedListener.onInitialized();
				}
				if (relationsEventListener != null)
				{
					relationsEventListener.onInitialized();
				}
			}
		});
		
		// posted by BuildFriendshipAction once the server has the friendship
		DTNotificationCenter.getInstance().addObserver("BuildFriendshipWithUser", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// This message is the outgoing one, so it skips getReceivedMsg, and the friend
				// added is its recipient.
				if (!(data instanceof IMUserMsg))
				{
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				IMUserMsg userMsg = (IMUserMsg) data;
				addFriendLocally(userMsg.getToUID());
				if (relationsEventListener != null)
				{
					relationsEventListener.onBuildFriendshipWithUser(userMsg.mToCustomUserID,
							userMsg.mClientSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveFriendRequest", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// A request changes no local list; only the event listener hears about it.
				IMUserMsg userMsg = getReceivedMsg(data);
				if (userMsg != null && relationsEventListener != null)
				{
					relationsEventListener.onReceiveFriendRequest(userMsg.mFromCustomUserID,
							userMsg.mContent, userMsg.mServerSendTime);
				}
			}
		});
		
		// the agreeing side's RelationCommand made the friendship mutual on the server
		DTNotificationCenter.getInstance().addObserver("IMReceiveAgreeToFriendRequest", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				IMUserMsg userMsg = getReceivedMsg(data);
				if (userMsg == null)
				{
					return;
				}
				// For an incoming agree, the new friend is the sender, and it is added before the
				// event listener runs.
				addFriendLocally(userMsg.getFromUID());
				if (relationsEventListener != null)
				{
					relationsEventListener.onReceiveAgreeToFriendRequest(userMsg.mFromCustomUserID,
							userMsg.mServerSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveRejectToFriendRequest", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				IMUserMsg userMsg = getReceivedMsg(data);
				if (userMsg != null && relationsEventListener != null)
				{
					relationsEventListener.onReceiveRejectToFriendRequest(userMsg.mFromCustomUserID,
							userMsg.mContent, userMsg.mServerSendTime);
				}
			}
		});
		
		// the sender dropped the friendship before blacklisting us
		DTNotificationCenter.getInstance().addObserver("IMReceiveBlacklist", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				IMUserMsg userMsg = getReceivedMsg(data);
				// The file is saved and listeners are told only when removeUID returns true. The
				// blacklist listener is not called, since the local blacklist is unchanged.
				if (userMsg != null && IMPrivateFriendsMgr.getInstance().removeUID(userMsg.getFromUID()))
				{
					IMPrivateFriendsMgr.getInstance().saveFile();
					notifyDataChanged(true, false);
				}
			}
		});
	}
	
	/**
	 * Returns the message when it is an incoming one for the logged-in user, else null.
	 */
	private static IMUserMsg getReceivedMsg(Object data)
	{
		// Runs the checks in order: type, incoming flag, login, then recipient. Every failed check
		// except login is logged.
		if (!(data instanceof IMUserMsg))
		{
			DTLog.e("!(data instanceof IMUserMsg)");
			return null;
		}
		IMUserMsg userMsg = (IMUserMsg) data;
		if (!userMsg.mIsRecv)
		{
			DTLog.e("!userMsg.mIsRecv");
			return null;
		}
		if (!IMPrivateMyself.getInstance().isLogined())
		{
			return null;
		}
		// A message addressed to another uid than the logged-in user's is dropped, even when it is
		// marked incoming.
		if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()");
			return null;
		}
		return userMsg;
	}
	
	private static void addFriendLocally(long uid)
	{
		// 0 is the value the lookups here treat as no user, so it is never stored.
		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}
		// Saving and notifying happen only when addUID returns true, so a repeat notice for an
		// existing friend fires no listener.
		if (IMPrivateFriendsMgr.getInstance().addUID(uid))
		{
			IMPrivateFriendsMgr.getInstance().saveFile();
			notifyDataChanged(true, false);
		}
	}
	
	/**
	 * The general listener fires on every call, even when both flags are false. The two specific
	 * listeners fire only for their own flag.
	 */
	private static void notifyDataChanged(boolean friends, boolean blacklist)
	{
		if (friends && friendsListDataChangedListener != null)
		{
			friendsListDataChangedListener.onDataChanged();
		}
		if (blacklist && blacklistDataChangedListener != null)
		{
			blacklistDataChangedListener.onDataChanged();
		}
		if (dataChangedListener != null)
		{
			dataChangedListener.onDataChanged();
		}
	}
	
	/**
	 * Returns actionID so callers can return fail(...) directly. The action failure path passes 0
	 * and ignores the result.
	 */
	private static long fail(IMMyself.OnActionListener listener, String error, long actionID)
	{
		lastError = error;
		if (listener != null)
		{
			listener.onFailure(error);
		}
		return actionID;
	}
	
	/**
	 * Starts the action: a failure goes to fail, the end to onSuccess unless the action has a
	 * doneEndListener of its own (which then calls onSuccess).
	 */
	private static void start(BaseAction action, final IMMyself.OnActionListener listener)
	{
		action.failedListener = new BaseAction.ActionFailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				fail(listener, error, 0);
			}
		};
		// A doneEndListener set by the caller before start is kept, and moveToBlacklist relies on
		// this to update the lists before onSuccess.
		if (action.doneEndListener == null)
		{
			action.doneEndListener = new BaseAction.ActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					if (listener != null)
					{
						listener.onSuccess();
					}
				}
			};
		}
		action.start();
	}
	
	public static boolean isInitialized()
	{
		return IMPrivateMyself.getInstance().getRelationsInited();
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		initializedListener = listener;
	}
	
	public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		friendsListDataChangedListener = listener;
	}
	
	public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		blacklistDataChangedListener = listener;
	}
	
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		dataChangedListener = listener;
	}
	
	public static void setOnRelationsEventListener(IMMyselfRelations.OnRelationsEventListener listener)
	{
		relationsEventListener = listener;
	}
	
	/**
	 * Custom user IDs of the friends; uids whose ID is not known yet are left out.
	 */
	public static ArrayList getFriendsList()
	{
		return toCustomUserIDs(IMPrivateFriendsMgr.getInstance().getUIDList());
	}
	
	public static ArrayList getBlacklist()
	{
		return toCustomUserIDs(IMPrivateBlacklistMgr.getInstance().getUIDList());
	}
	
	/**
	 * The boxed Long uids keep the list's order; an entry is dropped when its custom user ID is
	 * empty.
	 */
	private static ArrayList toCustomUserIDs(ArrayList uids)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < uids.size(); ++i)
		{
			String customUserID = IMUsersMgr.getInstance().getCustomUserID((Long) uids.get(i));
			if (customUserID.length() != 0)
			{
				result.add(customUserID);
			}
		}
		return result;
	}
	
	/**
	 * An unknown custom user ID maps to uid 0 and gives false without consulting the list.
	 */
	public static boolean isFriend(String customUserID)
	{
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		return uid != 0 && IMPrivateFriendsMgr.getInstance().containsUID(uid);
	}
	
	public static boolean isBlacklistUser(String customUserID)
	{
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		return uid != 0 && IMPrivateBlacklistMgr.getInstance().containsUID(uid);
	}
	
	public static long sendFriendRequest(String customUserID, String text, long timeoutSeconds,
			IMMyself.OnActionListener listener)
	{
		return sendRelationMsg(IMUserMsg.UserMsgType.IMSDKFriendRequest, customUserID, text,
				timeoutSeconds, listener);
	}
	
	public static long rejectFriendRequest(String customUserID, String text, long timeoutSeconds,
			IMMyself.OnActionListener listener)
	{
		return sendRelationMsg(IMUserMsg.UserMsgType.IMSDKRejectToFriendRequest, customUserID, text,
				timeoutSeconds, listener);
	}
	
	/**
	 * A request or a rejection is only a user message; the server's relations don't change.
	 */
	private static long sendRelationMsg(IMUserMsg.UserMsgType type, String customUserID,
			String text, long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// Whole seconds, so two calls within the same second share an ID. For example, 1500 ms
		// gives 1. The same value becomes the message's client send time.
		long actionID = System.currentTimeMillis() / 1000;
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			// An illegal ID calls onFailure synchronously, before this method returns.
			return fail(listener, IMParamJudge.getLastError(), actionID);
		}
		
		IMUserMsg msg = new IMUserMsg();
		msg.mUserMsgType = type;
		msg.mToCustomUserID = customUserID;
		// A null text is sent as an empty string.
		msg.mContent = text == null ? "" : text;
		msg.mFromCustomUserID = IMMyself.getCustomUserID();
		msg.mClientSendTime = actionID;
		
		UserMsgUploadTask uploadTask = new UserMsgUploadTask();
		uploadTask.userMsg = msg;
		uploadTask.timeoutSeconds = timeoutSeconds;
		start(uploadTask, listener);
		return actionID;
	}
	
	/**
	 * The friend list is updated when BuildFriendshipAction posts "BuildFriendshipWithUser".
	 */
	public static long agreeToFriendRequest(String customUserID, final IMMyself.OnActionListener listener)
	{
		// Unlike sendRelationMsg, customUserID is not checked here before the action starts.
		long actionID = System.currentTimeMillis() / 1000;
		BuildFriendshipAction action = new BuildFriendshipAction();
		action.customUserId = customUserID;
		start(action, listener);
		return actionID;
	}
	
	public static long moveToBlacklist(final String customUserID, long timeoutSeconds,
			final IMMyself.OnActionListener listener)
	{
		long actionID = System.currentTimeMillis() / 1000;
		BlacklistAddAction action = new BlacklistAddAction();
		action.customUserId = customUserID;
		action.timeoutSeconds = timeoutSeconds;
		// Set before start, so start keeps it, and this listener, not the default, calls onSuccess
		// after the local lists are updated.
		action.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// the action dropped the friendship first, if there was one
				long uid = IMUsersMgr.getInstance().getUID(customUserID);
				// The friend removal and the blacklist addition are saved independently. Friends
				// listeners fire only if the friend list changed, blacklist listeners always fire.
				boolean friendsChanged = IMPrivateFriendsMgr.getInstance().removeUID(uid);
				if (friendsChanged)
				{
					IMPrivateFriendsMgr.getInstance().saveFile();
				}
				if (IMPrivateBlacklistMgr.getInstance().addUID(uid))
				{
					IMPrivateBlacklistMgr.getInstance().saveFile();
				}
				notifyDataChanged(friendsChanged, true);
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		start(action, listener);
		return actionID;
	}
	
	/**
	 * The socket command times out by itself; timeoutSeconds is not used.
	 */
	public static long removeFriend(String customUserID, long timeoutSeconds,
			IMMyself.OnActionListener listener)
	{
		long actionID = System.currentTimeMillis() / 1000;
		// Checked against the local list, so a user missing from it fails at once with "... isn't
		// a friend" and nothing is sent.
		if (!isFriend(customUserID))
		{
			return fail(listener, customUserID + " isn't a friend", actionID);
		}
		deleteRelation(RelationCommand.RelationType.Friends, customUserID, listener);
		return actionID;
	}
	
	/**
	 * The socket command times out by itself; timeoutSeconds is not used.
	 */
	public static long removeFromBlacklist(String customUserID, long timeoutSeconds,
			IMMyself.OnActionListener listener)
	{
		long actionID = System.currentTimeMillis() / 1000;
		if (!isBlacklistUser(customUserID))
		{
			return fail(listener, customUserID + " isn't in the blacklist", actionID);
		}
		deleteRelation(RelationCommand.RelationType.BlackList, customUserID, listener);
		return actionID;
	}
	
	private static void deleteRelation(final RelationCommand.RelationType type,
			String customUserID, final IMMyself.OnActionListener listener)
	{
		// Resolved once and captured, so the success callback removes the same uid that was sent.
		final long uid = IMUsersMgr.getInstance().getUID(customUserID);
		DeleteRelationCommand command = new DeleteRelationCommand();
		command.relationType = type;
		command.targetUid = uid;
		command.failedCallback = new FailedCallback()
		{
			@Override
			public void onCommonFailed(ErrorResult error, long errorCode, JSONObject errorJson)
			{
				// RecvError becomes "IMSDK Error", and every other error becomes "Network Error".
				// The error code and the JSON are not passed on.
				fail(listener, error == ErrorResult.RecvError ? "IMSDK Error" : "Network Error", 0);
			}
		};
		command.receiveEndCallback = new ReceiveEndCallback()
		{
			@Override
			public void onRecvEnd(JSONObject json)
			{
				// On success, only the list named by type changes and is saved. That list's
				// listener and the general listener are notified.
				boolean friends = type == RelationCommand.RelationType.Friends;
				if (friends)
				{
					IMPrivateFriendsMgr.getInstance().removeUID(uid);
					IMPrivateFriendsMgr.getInstance().saveFile();
				}
				else
				{
					IMPrivateBlacklistMgr.getInstance().removeUID(uid);
					IMPrivateBlacklistMgr.getInstance().saveFile();
				}
				notifyDataChanged(friends, !friends);
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		command.send();
	}
	
	public static String getLastError()
	{
		return lastError;
	}
}
