/*
 * Static entry points for the nearby-users feature. All state lives in the IMPrivateAroundUsers
 * singleton: mState, the page offset mPage, the last coordinates and the user id list. Refresh
 * calls reset that state and start an AroundLocationTask. loadMoreUsers starts an
 * AroundUsersPageTask and depends on mPage having been set by an earlier refresh. Each task
 * reports back through one adapter for failure and one for success, and the success adapter
 * updates mPage before calling the user's listener. The getters only read the singleton and the
 * user info manager, so their results reflect the most recent completed page.
 */
package am.imsdk.facade;

import am.imsdk.around.task.AroundLocationTask;
import am.imsdk.around.task.AroundUsersPageTask;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.location.Location;
import android.location.LocationManager;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundUsers
{
	// 状态值。
	public static IMMyselfAround.State getState()
	{
		return IMPrivateAroundUsers.getInstance().mState;
	}
	
	public static void refreshUsers(final IMMyselfAround.OnAroundActionListener listener)
	{
		// 重置状态。
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		// The offset is cleared before the task starts, and the success adapter later sets it to
		// the first page's size.
		IMPrivateAroundUsers.getInstance().mPage = 0;

		// No coordinates are set on this task, so latitude and longitude keep the task's own
		// defaults, unlike refreshUsersAt.
		AroundLocationTask task = new AroundLocationTask();
		task.failedListener = new AroundUsersFailureAdapter(listener);
		task.doneEndListener = new AroundUsersSuccessAdapter(listener);
		// The refresh tasks get a timeoutSeconds of 200, twice the 100 used for paging.
		task.timeoutSeconds = 200;
		task.start();
	}

	public static void refreshUsersAt(double latitude, double longitude, IMMyselfAround.OnAroundActionListener listener)
	{
		// 重置状态。
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		IMPrivateAroundUsers.getInstance().mPage = 0;

		AroundLocationTask task = new AroundLocationTask();
		task.latitude = latitude;
		task.longitude = longitude;
		task.failedListener = new AroundLocationFailureAdapter(listener);
		task.doneEndListener = new AroundLocationSuccessAdapter(listener);
		task.timeoutSeconds = 200;
		task.start();
	}

	public static void loadMoreUsers(final IMMyselfAround.OnAroundActionListener listener)
	{
		// Once the end has been reached, no task is started and the listener fails at once with a
		// fixed message. Only a refresh, which sets the state back to Normal, allows paging again.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.ReachEnd)
		{	
			if (listener != null)
			{
				listener.onFailure("Already Reach The End.");
			}
			return;
		}
		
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
		// Out-of-range indexes, including negative ones, give an empty string rather than
		// throwing. With 3 ids, index 3 returns "".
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
		// Ids with no stored user info are logged and skipped, so the result can be shorter than
		// the id list and its positions may not match getCustomUserIDAt.
		for (String customUserID : (ArrayList<String>) customUserIDList)
		{
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(customUserID);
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
		
		// A coordinate of exactly 0 counts as "no location". For example, (0, 45) returns null
		// even though it is a real point.
		if (latitude != 0 && longitude != 0)
		{
			result = new Location(LocationManager.GPS_PROVIDER);
			result.setLatitude(latitude);
			result.setLongitude(longitude);
		}

		return result;
	}
}
