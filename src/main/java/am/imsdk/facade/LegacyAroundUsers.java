/*
 * Static nearby-user operations that match AroundUsers and use the same adapters and shared
 * IMPrivateAroundUsers state. Refreshes reset mState and mPage, then start an AroundLocationTask.
 * loadMoreUsers relies on mPage from the last successful refresh or page load. An instance of this
 * class also serves as a done listener that reports success, with no data, to an optional
 * IMMyself.OnActionListener.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.around.task.AroundLocationTask;
import am.imsdk.around.task.AroundUsersPageTask;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.location.Location;
import android.location.LocationManager;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public class LegacyAroundUsers implements BaseAction.ActionDoneEndListener
{
	/**
	 * Final and set only by the constructors. The no-argument constructor sets it to null, which
	 * makes onActionDoneEnd do nothing.
	 */
	private final IMMyself.OnActionListener listener;

	LegacyAroundUsers(IMMyself.OnActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd()
	{
		// Reports completion without any result data, unlike the around-users success adapters,
		// which pass back the last page.
		if (listener != null)
		{
			listener.onSuccess();
		}
	}

	public LegacyAroundUsers()
	{
		listener = null;
	}

	// 状态值。
	public static IMMyselfAround.State getState()
	{
		return IMPrivateAroundUsers.getInstance().mState;
	}

	public static void refreshUsers(final IMMyselfAround.OnAroundActionListener listener)
	{
		// 重置状态。
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		// The offset is cleared here, and the success adapter sets it to the first page's size
		// once the task ends.
		IMPrivateAroundUsers.getInstance().mPage = 0;

		// The task's coordinates are not set, so it runs with its own default latitude and
		// longitude.
		AroundLocationTask task = new AroundLocationTask();
		task.failedListener = new AroundUsersFailureAdapter(listener);
		task.doneEndListener = new AroundUsersSuccessAdapter(listener);
		// timeoutSeconds for refreshes is 200; paging below uses 100.
		task.timeoutSeconds = 200;
		task.start();
	}

	public static void refreshUsersAt(double latitude, double longitude, IMMyselfAround.OnAroundActionListener listener)
	{
		// 重置状态。
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		IMPrivateAroundUsers.getInstance().mPage = 0;

		AroundLocationTask task = new AroundLocationTask();
		// The given coordinates are passed to the task, and failure and success go through the
		// location adapters instead of the users adapters.
		task.latitude = latitude;
		task.longitude = longitude;
		task.failedListener = new AroundLocationFailureAdapter(listener);
		task.doneEndListener = new AroundLocationSuccessAdapter(listener);
		task.timeoutSeconds = 200;
		task.start();
	}

	public static void loadMoreUsers(final IMMyselfAround.OnAroundActionListener listener)
	{
		// After the end is reached, the call fails at once with a fixed message and starts no
		// task. A refresh must run first to page again.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.ReachEnd)
		{	
			if (listener != null)
			{
				listener.onFailure("Already Reach The End.");
			}
			return;
		}

		// Clears any earlier state before the page request. The ReachEnd state itself is set
		// outside this class.
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;

		AroundUsersPageTask task = new AroundUsersPageTask();
		task.failedListener = new AroundPageFailureAdapter(listener);
		task.doneEndListener = new AroundNextPageSuccessAdapter(listener);
		task.timeoutSeconds = 100;
		task.start();
	}

	// 批量获取字段时，保证获取的顺序固定。
	private static ArrayList getCustomUserIDList()
	{
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
	}

	// 批量获取字段时，保证获取的顺序固定。
	public static String getCustomUserIDAt(int index)
	{
		ArrayList customUserIDList = getCustomUserIDList();
		// Out-of-range indexes give "" instead of an exception. For an empty list, every index
		// returns "".
		if (index >= 0 && index < customUserIDList.size())
		{
			return String.valueOf(customUserIDList.get(index));
		}
		return "";
	}

	public static ArrayList getUserLocations()
	{
		ArrayList customUserIDList = getCustomUserIDList();
		ArrayList resultLocationList = new ArrayList();
		for (String customUserID : (ArrayList<String>) customUserIDList)
		{
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(customUserID);
			// Users with no stored info are logged and skipped, so the list can have fewer entries
			// than there are ids.
			if (userInfo == null)
			{
				DTLog.e("userInfo == null");
				continue;
			}

			resultLocationList.add(userInfo.getUserLocation());
		}
		return resultLocationList;
	}

	public static Location getMyLocation()
	{
		Location result = null;
		double latitude = IMPrivateAroundUsers.getInstance().mLatitude;
		double longitude = IMPrivateAroundUsers.getInstance().mLongitude;

		// Either coordinate being exactly 0 is treated as unknown and gives null. For example,
		// (31.2, 0) returns null.
		if (latitude != 0 && longitude != 0)
		{
			result = new Location(LocationManager.GPS_PROVIDER);
			result.setLatitude(latitude);
			result.setLongitude(longitude);
		}

		return result;
	}
}
