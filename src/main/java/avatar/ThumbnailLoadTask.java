/*
 * Loads a scaled thumbnail of a user's main photo for a given custom user ID and size. Step 1
 * resolves the custom ID. Step 2 maps it to a numeric UID and requests that user's base info from
 * the server. Step 3 reads the main photo file ID from the cached user info and takes the
 * thumbnail from the image cache or downloads it at the requested size. Results go to thumbnail
 * and thumbnailBytes, which stay null when the user has no main photo.
 */
package avatar;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

public final class ThumbnailLoadTask extends BaseAction {

	// Parameters
	public String userId = "";
	public int width = 0;
	public int height = 0;

	// 数据
	public Bitmap thumbnail;
	public byte[] thumbnailBytes;

	// 数据
	private long userUid;

	public ThumbnailLoadTask() {
		this.stepCount = 3;
	}

	@Override
	public final void validateParams() {
		if (!IMParamJudge.isCustomUserIDLegal(this.userId)) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
		// Width and height must both be positive because they key the thumbnail cache and set the
		// download size.
		if (this.width <= 0) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
		if (this.height <= 0) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1:
			this.fetchByCustomUserId(this.userId);
			break;
		case 2:
			// The UID is read fresh here, after step 1 has resolved the custom ID; a result of 0
			// means the ID could not be mapped.
			this.userUid = IMUsersMgr.getInstance().getUID(this.userId);
			if (this.userUid == 0) {
				DTLog.w("doneWithIMSDKError!");
				this.failSdkError();
				return;
			}
			UserInfoRequest request = new UserInfoRequest();
			request.addUid(this.userUid);
			request.addProperty("baseinfo");

			request.failedCallback = new FailedCallback() {

				@Override
				public void onCommonFailed(ErrorResult errorResult,
						long recvID, JSONObject responseJsonData) {
					// The failure reason is the server's response JSON as text; with no response
					// it falls back to the receive ID, so recvID 7 gives "Error code:7".
					String failReason = responseJsonData != null ? responseJsonData
							.toString() : "Error code:" + recvID;
					ThumbnailLoadTask.this.fail(failReason);
				}
			};
			request.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject userInfoResponse) {
					// Only success advances; step 3 then reads the user info from the users
					// manager once this request has ended.
					ThumbnailLoadTask.this.nextStep();
				}
			};
			request.send();
			break;
		case 3:
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(
					this.userUid);

			final String mainPhotoFileID = userInfo.getMainPhotoFileID();
			Log.e("IMSDK", mainPhotoFileID);
			DTLog.d("mainPhotoFileID:" + mainPhotoFileID);
			if (mainPhotoFileID.length() == 0) {
				this.finish();
				return;
			}

			// The cache is keyed by file ID together with width and height, so each size is a
			// separate entry, and a miss downloads that same size.
			IMImageThumbnail thumb = IMImagesMgr.getInstance().getThumbnail(
					mainPhotoFileID, this.width, this.height);
			if (thumb.getBitmap() != null) {
				this.thumbnail = thumb.getBitmap();
				this.thumbnailBytes = thumb.getBuffer();
				this.finish();
				DTLog.d("mainPhotoFileID3:" + mainPhotoFileID);
				return;
			}

			final ImageDownloadTask downloadTask = new ImageDownloadTask();
			downloadTask.fileId = mainPhotoFileID;
			downloadTask.thumbnailWidth = this.width;
			downloadTask.thumbnailHeight = this.height;

			downloadTask.failedListener = new ActionFailedListener() {
				@Override
				public void onActionFailed(String message) {
					ThumbnailLoadTask.this.fail(message);
				}
			};
			downloadTask.progressListener = new ProgressListener() {
				@Override
				public void onProgress(double percentage) {
					ThumbnailLoadTask.this.reportProgress(percentage);
				}
			};
			downloadTask.doneEndListener = new ActionDoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					ThumbnailLoadTask.this.thumbnail = downloadTask.bitmap;
					ThumbnailLoadTask.this.thumbnailBytes = downloadTask.buffer;
					ThumbnailLoadTask.this.finish();
				}
			};
			downloadTask.start();
			break;
		}
	}

}
