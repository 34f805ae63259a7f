/*
 * Static facade for the nearby-users list: every method forwards to the same-named AroundUsers
 * method and passes its result or listener through unchanged. State, pages and positions therefore
 * all live in AroundUsers. Results come back through OnAroundActionListener, whose onSuccess
 * carries only the page just fetched. The accessors read whatever AroundUsers holds when they are
 * called.
 */
package imsdk.data.around;

import am.imsdk.facade.AroundUsers;

import android.location.Location;

import java.util.ArrayList;

/**
 * 附近的人：按距离由近到远分页拉取当前位置附近的用户
 */
public final class IMMyselfAround
{
	/**
	 * 附近的人列表的状态
	 */
	public enum State
	{
		Normal, Updating, Paging, ReachEnd
	}

	/**
	 * 刷新或加载下一页的结果回调
	 */
	public interface OnAroundActionListener
	{
		/**
		 * @param usersInLastPage 本次拉取到的那一页用户的用户ID
		 */
		void onSuccess(ArrayList usersInLastPage);

		void onFailure(String error);
	}

	/**
	 * Read this before paging to see whether a fetch is already running or the list has reached
	 * its end.
	 */
	public static State getState()
	{
		return AroundUsers.getState();
	}

	/**
	 * 定位当前位置，重新拉取附近的人的第一页
	 */
	public static void refreshUsers(OnAroundActionListener listener)
	{
		AroundUsers.refreshUsers(listener);
	}

	/**
	 * 以给定的经纬度重新拉取附近的人的第一页
	 */
	public static void refreshUsersAt(double latitude, double longitude, OnAroundActionListener listener)
	{
		AroundUsers.refreshUsersAt(latitude, longitude, listener);
	}

	/**
	 * 拉取下一页；到达末尾后只回调onFailure
	 */
	public static void loadMoreUsers(OnAroundActionListener listener)
	{
		AroundUsers.loadMoreUsers(listener);
	}

	/**
	 * 第index个附近的人的用户ID，越界时为""
	 */
	public static String getCustomUserIDAt(int index)
	{
		return AroundUsers.getCustomUserIDAt(index);
	}

	/**
	 * 附近的人的位置
	 */
	public static ArrayList getUserLocations()
	{
		return AroundUsers.getUserLocations();
	}

	/**
	 * 上次拉取所用的自己的位置，没有时为null
	 */
	public static Location getMyLocation()
	{
		return AroundUsers.getMyLocation();
	}
}
