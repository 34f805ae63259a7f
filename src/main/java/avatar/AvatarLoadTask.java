/*
 * Loads a user's main photo as a bitmap plus its raw bytes, given a custom user ID. Step 1
 * resolves the custom ID. Step 2 turns it into a numeric UID and fetches that user's base info.
 * Step 3 reads the main photo file ID from the cached user info, then takes the image from the
 * image cache or downloads it. Results land in avatar and imageBytes, and both stay null when the
 * user has no main photo.
 */
package avatar;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;

public final class AvatarLoadTask extends BaseAction {

	// Parameters
	public String userId = "";

	// 数据
	private long userUid = 0;
	public Bitmap avatar = null;
	public byte[] imageBytes = null;

	public AvatarLoadTask() {
		this.stepCount = 3;
	}

	@Override
	public final void validateParams() {
		if (!IMParamJudge.isCustomUserIDLegal(this.userId)) {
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
			// userUid starts at 0 and only this step assigns it, so the UID is looked up from the
			// users manager once step 1 has resolved the custom ID; a value still 0 after the
			// lookup means the ID could not be mapped.
			if (this.userUid == 0) {
				this.userUid = IMUsersMgr.getInstance().getUID(this.userId);
			}
			if (this.userUid == 0) {
				DTLog.w("doneWithIMSDKError!");
				this.failSdkError();
				return;
			}
			this.fetchBaseInfo(this.userUid);
			break;
		case 3:
			this.doLoadImage();
			break;
		}
	}

	@Override
	public final void onFailed(String message) {

	}

	@Override
	public final void onPrepare() {

	}

	@Override
	public final void onFinished() {

	}

	private void doLoadImage() {
		if (this.userUid == 0) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}

		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(
				this.userUid);

		final String mainPhotoFileID = userInfo.getMainPhotoFileID();
		DTLog.d("mainPhotoFileID:" + mainPhotoFileID);
		// Finishing here counts as success, not an error, even though no image was produced.
		if (mainPhotoFileID.length() == 0) {
			this.finish();
			return;
		}

		IMImagePhoto image = IMImagesMgr.getInstance().getPhoto(
				mainPhotoFileID);
		// A cache hit skips the network; otherwise the download below passes its progress and
		// failure straight through to this task.
		if (image.getBitmap() != null) {
			this.avatar = image.getBitmap();
			this.imageBytes = image.getBuffer();
			this.finish();
			return;
		}

		final ImageDownloadTask downloadTask = new ImageDownloadTask();
		downloadTask.failedListener = new ActionFailedListener() {
			@Override
			public void onActionFailed(String message) {
				AvatarLoadTask.this.fail(message);
			}
		};
		downloadTask.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double percentage) {
				AvatarLoadTask.this.reportProgress(percentage);
			}
		};
		downloadTask.doneEndListener = new ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				AvatarLoadTask.this.avatar = downloadTask.bitmap;
				AvatarLoadTask.this.imageBytes = downloadTask.buffer;
				AvatarLoadTask.this.finish();
			}
		};
		downloadTask.fileId = mainPhotoFileID;
		downloadTask.start();
	}

}
