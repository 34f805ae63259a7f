/*
 * Fetches service-number profiles for a set of service IDs and returns them as IMServiceNumberInfo
 * objects in serviceInfos. Step 1 resolves the service IDs to uids with a CustomUserIdRequest and
 * keeps the request's uids. Step 2 requests the service info for those uids and builds one info
 * object per "snlist" entry. Each step advances only from its success callback. A server error
 * becomes either a "ServiceID don't Exist" failure or a generic server error, depending on its
 * error code.
 */
package am.imsdk.d.service;

import am.imsdk.action.BaseAction;
import am.imsdk.command.service.GetServiceInfoCommand;
import am.imsdk.command.user.CustomUserIdRequest;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetServiceInfoAction
	extends BaseAction
{
	/*
	 * 用户传进来的参数
	 */
	private List requestedServiceIds = new ArrayList();
	/**
	 * Replaced as a whole in step 1 by the request's uid list; step 2 reads its items as Long.
	 */
	private List serviceUids = new ArrayList();

	/*
	 * 返回给用户的参数
	 */
	public List<IMServiceNumberInfo> serviceInfos = new ArrayList<IMServiceNumberInfo>();

	public final void addServiceId(String serviceId)
	{
		// Repeated IDs are ignored, so each service ID is resolved only once.
		if (!this.requestedServiceIds.contains(serviceId)) {
			this.requestedServiceIds.add(serviceId);
		}
	}

	@Override
	public final void validateParams()
	{
		if (this.requestedServiceIds.size() == 0) {
			this.fail("params is null");
			return;
		}
		// Cleared before each run so results from an earlier run do not mix with new ones.
		this.serviceInfos.clear();
		this.stepCount = 2;
	}

	@Override
	public final void executeStep(int stepNo)
	{
		switch (stepNo) {
		case 1:
			//先根据serviceID获取uid
			final CustomUserIdRequest request = new CustomUserIdRequest();
			for (int i = 0; i < this.requestedServiceIds.size(); ++i) {
				request.addCustomUserId((String) requestedServiceIds.get(i));
			}
			request.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(final ErrorResult error, final long errorcode, final JSONObject errorjson) {
					DTLog.w("IMCmdUserGetUID onCommonFailed errorCode=" + errorcode + " errorJsonObject=" + errorjson);
					// Error code 102 from this request is reported as a missing service ID; any
					// other code becomes a generic server error.
					if (errorcode == 102) {
						fail("ServiceID don't Exist");
					} else {
						failServerError();
					}
				}
			};
			request.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(final JSONObject jsonobject)
				{
					// Step 2 uses exactly the uids this request collected.
					serviceUids = request.uids;
					nextStep();
				}
			};
			request.send();
			break;

		case 2:
			/*
			 * 根据uid拉取服务号信息
			 */
			final GetServiceInfoCommand cmd = new GetServiceInfoCommand();
			for (int i = 0; i < serviceUids.size(); ++i) {
				cmd.addUid((Long) this.serviceUids.get(i));
			}
			cmd.appKey = IMMyself.getAppKey();
			cmd.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(final ErrorResult error, final long errorcode, final JSONObject errorjson) {
					DTLog.w("IMCmdGetServiceInfo onCommonFailed errorCode=" + errorcode + " errorJsonObject=" + errorjson);
					
					// In this step it is code 115 that maps to the missing-service message; other
					// codes become server errors.
					if (errorcode == 115) {
						fail("ServiceID don't Exist");
					} else {
						failServerError();
					}
				}
			};
			cmd.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(final JSONObject jsonobject) throws JSONException
				{
					// A reply without "snlist" is a server error, while an empty "snlist" finishes
					// with no infos.
					if (jsonobject.has("snlist")) {
						final JSONArray snlist = jsonobject.getJSONArray("snlist");
						for (int i = 0; i < snlist.length(); ++i) {
							final JSONObject snInfo = snlist.getJSONObject(i);
							final IMServiceNumberInfo sn = new IMServiceNumberInfo();
							// desc, fid, cid, snname and uid are all required: getString and
							// getLong throw JSONException on a missing key, which this callback
							// declares, so finish is not reached.
							sn.setServiceDesc(snInfo.getString("desc"));
							sn.setServiceFileID(snInfo.getString("fid"));
							sn.setServiceId(snInfo.getString("cid"));
							sn.setServiceName(snInfo.getString("snname"));
							sn.setUid(snInfo.getLong("uid"));
							serviceInfos.add(sn);
						}

						finish();
					} else {
						failServerError();
						return;
					}
				}
			};
			cmd.send();
			break;
		}
	}
}
