/*
 * Finds nearby users in three steps run by BaseAction. Step 1 gets the device's coordinates from a
 * location provider unless latitude and longitude were already set. Step 2 sends AroundGetCommand
 * for page 0 and collects the returned uids. Step 3 requests cid and baseinfo for any of those
 * uids whose cached info is incomplete. The location listener and the delayed runnable both
 * advance from step 1 only while getStep() is still 1, so whichever fires first moves the task on.
 * The uids list is filled in step 2, read in step 3 and stored by onFinished.
 */
package am.imsdk.around.task;

import am.sdk.core.app.env.AppEnv;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;
import am.imsdk.action.BaseAction;
import am.imsdk.command.around.AroundGetCommand;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.community.json.StringUtil;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取附近的人
 */
public final class AroundLocationTask extends BaseAction {

	// 当前位置的信息 纬度
	public double latitude;
	// 当前位置的信息 经度
	public double longitude;
	// 上次的记录
	private Location lastLocation;
	// 返回uid的列表
	private ArrayList uids = new ArrayList();
	// 位置管理器
	private LocationManager locationManager = null;

	public AroundLocationTask() {
		// executeStep handles steps 1 to 3: locate, fetch nearby uids, then fill in missing user
		// info.
		stepCount = 3;
	}

	/**
	 * 参数验证
	 */
	@Override
	public void validateParams() {
		// Fails before any work unless the user is logged in and an app context exists; the
		// context is needed for the location service and for the GPS setting check.
		if(IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		
		if(AppEnv.getContext() == null) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		// 不传入参数时，获取当前位置信息。

		if (latitude == 0 || longitude == 0) {
			// 获取地理位置管理器
			locationManager = (LocationManager) AppEnv.getContext().getSystemService(
					Context.LOCATION_SERVICE);
			// A LocationManager is fetched only when either coordinate is 0, and steps 1 and 2 use
			// it only in that case; a coordinate of exactly 0 is treated as unset.
			if (locationManager == null) {
				DTLog.w("doneWithIMSDKError!");
				failSdkError();
				return;
			}
		}
		// Marks the shared around-users state as Updating; onFinished sets it back to Normal.
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Updating;
	}

	/**
	 * 操作进行的准备工作，例如初始化。
	 */
	@Override
	public void onPrepare() {
	}

	/**
	 * 操作执行完成后，保存附近的人列表及位置
	 */
	@Override
	public void onFinished() {
		// Replaces rather than appends: the stored list is cleared and refilled in the order
		// parseLocations built, with the user's own uid first when present. The coordinates used
		// for the query are stored with it.
		IMPrivateAroundUsers.getInstance().clear();

		for (long uid : (ArrayList<Long>) uids) {
			IMPrivateAroundUsers.getInstance().add(uid);
		}

		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		IMPrivateAroundUsers.getInstance().mLatitude = latitude;
		IMPrivateAroundUsers.getInstance().mLongitude = longitude;

		IMPrivateAroundUsers.getInstance().saveFile();

	}
	@Override
	public void onFailed(String reason) {		
	}
	
	@Override
	public void executeStep(int step) {
		switch (step) {
		case 1: {
			// 有位置信息就不要获取地理位置管理器和监听器获取位置，直接跳下一步骤
			if (latitude != 0 && longitude != 0) {
				// Coordinates set before the task runs skip the location lookup and go straight to
				// the server query.
				nextStep();
				return;
			}
			
			// 设定条件，对地理位置管理器进行筛选
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);// 精度设定
			criteria.setAltitudeRequired(false);// 是否获取海拔
			criteria.setCostAllowed(true);// 是否允许产生费用
			criteria.setPowerRequirement(Criteria.POWER_LOW);// 适合的电源设定
			criteria.setBearingRequired(false);// 是否需要返回方向
			criteria.setSpeedRequired(false);// 是否需要返回速度

			// 获取并比较定位器列表
			String provider = locationManager.getBestProvider(criteria, true);
			// When no enabled provider matches the criteria, falls back in order: gps if the GPS
			// setting is on and gps is listed, then network, then the first listed provider; with
			// no providers at all, provider stays null.
			if(provider == null) {
				List providers = locationManager.getAllProviders();
				if(providers != null) {
					for (int i = 0; i < providers.size(); i++) {
						DTLog.d("provider["+ i +"]=" + providers.get(i));
					}
					
					if(isGpsEnabled(AppEnv.getContext()) && providers.contains("gps")) {
					    provider = LocationManager.GPS_PROVIDER;
					} else if(providers.contains("network")) {
					    provider = LocationManager.NETWORK_PROVIDER;	
					} else if(providers.size() > 0){
						provider = (String)providers.get(0);
					}
				}
			}
				
			DTLog.d("provider=" + provider);

			// 直接获取该定位器的上一个位置数据
			lastLocation = locationManager.getLastKnownLocation(provider);
			// 获取当前设置，定位位置更新的时间周期，和偏移量设置到地理位置管理器
			
			final LocationListener locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					DTLog.d("onStatusChanged");
				}

				@Override
				public void onProviderEnabled(String provider) {
					DTLog.d("onProviderEnabled");
				}

				@Override
				public void onProviderDisabled(String provider) {
					DTLog.d("onProviderDisabled");
				}

				@Override
				public void onLocationChanged(Location location) {
					// Only the first fix is used, because the listener unregisters itself on its
					// first update.
					locationManager.removeUpdates(this);
					if(location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						DTLog.d("mLatitude=" + latitude + " " + "mLongitude=" + longitude);
					}
					
					// The delayed runnable may already have advanced the task; checking the step
					// keeps a late fix from calling nextStep a second time.
					if (getStep() == 1) {
						nextStep();
					}
				}
			};
			// Requests updates with a minimum interval of 2000 ms for non-network providers and
			// 3000 ms for network, and a minimum distance of 0, so any movement qualifies.
			if(!provider.equals("network")) {
				locationManager.requestLocationUpdates(provider, 2000, 0, locationListener);
			} else {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
			}
			
			// 超时后还没有定位结果就停止监听，进入下一步骤
			AppEnv.postDelayed(10, new Runnable() {
				public void run() {					
					// Acts only if no fix has arrived yet: it stops listening so that step 2 falls
					// back to cached locations.
					if (getStep() == 1) {
						locationManager.removeUpdates(locationListener);
						nextStep();
					}
				}
			});
			break;
		}
		case 2: {
			DTLog.d("Step2");
			// Fills missing coordinates from last known locations in order: GPS, then network,
			// then each enabled provider. If the listener already produced a fix, this whole block
			// is skipped.
			if (latitude == 0 || longitude == 0) {
				lastLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation != null) {
					latitude = lastLocation.getLatitude();
					longitude = lastLocation.getLongitude();
				}

				if (latitude == 0 || longitude == 0) {
					lastLocation = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastLocation != null) {
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
					}
				}

				// 如果还获取不到，直接获取providers
				if (lastLocation == null) {
					List<String> providers = locationManager.getProviders(true);
					for (String provider : providers) {
						Location l = locationManager.getLastKnownLocation(provider);
						if (l == null) {
							continue;
						}
						// 取第一个可用的位置
						if (lastLocation == null || l.getAccuracy() < lastLocation.getAccuracy()) {
							lastLocation = l;
							break;
						}
					}
					if (lastLocation != null) {
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
					}
				}

				// 如果还是没有位置就返回失败，获取地理位置失败
				if (lastLocation == null) {
					fail("无法获取经纬度信息");
					return;
				}
			}

			// 获取附近位置的人，的uid列表
			AroundGetCommand command = new AroundGetCommand();
			// The command takes longitude as x and latitude as y; page 0 is the first page, which
			// AroundUsersPageTask refuses to request.
			command.xPos = longitude;
			command.yPos = latitude;
			command.page = 0;
			command.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorCode,
						JSONObject response) {
					failWithError(error);
				}
			};
			command.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject response) throws JSONException {
					// Fills uids for step 3 before advancing.
					parseLocations(response);
					nextStep();
				}
			};
			command.send();
			break;
		}
		case 3: {
			UserInfoRequest request = new UserInfoRequest();
			request.addProperty("cid");
			request.addProperty("baseinfo");
			request.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorCode,
						JSONObject response) {
					failWithError(error);
				}
			};
			request.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject response) {
					finish();
				}
			};

			boolean needRequest = false;
			// Queues a uid when its cached info is missing, lacks a custom user id, or lacks both
			// photo and nickname. Because && binds tighter than ||, having either a photo or a
			// nickname is enough to pass that last check. A uid of 0 is logged and skipped.
			for (long uid : (ArrayList<Long>) uids) {
				if (uid == 0) {
					DTLog.e("uid == 0");
					continue;
				}

				IMPrivateUserInfo info = IMUsersMgr.getInstance().getUserInfo(uid);
				if (info == null || StringUtil.isEmpty(info.getCustomUserID()) || StringUtil.isEmpty(info.getMainPhotoFileID()) && StringUtil.isEmpty(info.getNickname())) {
					needRequest = true;
					request.addUid(uid);
				}
			}
			// If every uid is already complete, or the list is empty, the task finishes without a
			// network request.
			if (needRequest) {
				request.send();
			} else {
				finish();
			}
			break;
		}
		}
		
	}

	// 解析返回的json
	private void parseLocations(JSONObject response) throws JSONException {
		// Parsing only fills an empty list; a non-empty list means results were already collected
		// and is reported as an SDK error.
		if (uids.size() != 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
		} else {
			JSONArray locations = response.getJSONArray("userlocations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = (JSONObject) locations.get(i);
				long uid = location.getLong("uid");
				if (uid == 0) {
					failServerError();
					return;
				}

				// Each returned user's position is written into that user's cached info and saved
				// before the uid is recorded.
				IMPrivateUserInfo info = IMUsersMgr.getInstance().getUserInfo(uid);
				double longitude = location.getDouble("xpos");
				double latitude = location.getDouble("ypos");

				info.mLongitude = longitude;
				info.mLatitude = latitude;
				info.saveFile();

				//自己的uid会到放在最前面
				if (uid == IMPrivateMyself.getInstance().getUID()) {
					// Inserting at index 0 keeps the current user at the head; e.g. server order
					// [7, 5, 9] with own uid 5 yields [5, 7, 9].
					uids.add(0, uid);
				} else {
					uids.add(uid);
				}
			}
		}
	}
	
	/**
	 * Reads the system GPS setting through the secure settings content resolver rather than asking
	 * LocationManager.
	 */
	private static boolean isGpsEnabled(Context context) {
	    ContentResolver resolver = context.getContentResolver();
	    return Settings.Secure.isLocationProviderEnabled(resolver,
	            LocationManager.GPS_PROVIDER);
	}

}
