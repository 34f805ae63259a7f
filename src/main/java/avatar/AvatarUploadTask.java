/*
 * Uploads an avatar image and, for the signed-in user, records the uploaded file ID in the
 * profile's base info. Step 1 makes sure JPEG bytes exist, compressing the bitmap off the main
 * thread when needed. Step 2 uploads those bytes and keeps the returned file ID, and step 3 writes
 * that ID into the base info. onFinished then caches the bitmap and bytes under the new file ID.
 * imageBytes and fileId carry the state from one step to the next.
 */
package avatar;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileUploader;
import am.imsdk.command.user.UserInfoUpdateRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarUploadTask extends BaseAction {

	// 参数
	public Bitmap bitmap;
	public byte[] imageBytes;
	public String fileId;

	public AvatarUploadTask() {
		this.stepCount = 3;
		this.timeoutSeconds = 30;
	}

	@Override
	public final void validateParams() {
		// At least one source is required; step 1 checks bytes first, so a non-empty imageBytes is
		// uploaded and bitmap is not re-encoded. Empty bytes count as none.
		if (this.bitmap == null && (this.imageBytes == null || this.imageBytes.length == 0)) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1:
			if (this.imageBytes != null && this.imageBytes.length != 0) {
				this.nextStep();
				return;
			}
			// Compression runs on AsyncTask's background thread, while onPostExecute runs on the
			// main thread. onPostExecute stores the result into imageBytes and only then advances,
			// so step 2 never starts with a null or empty buffer from this path.
			AsyncTask<Bitmap, Integer, byte[]> task = new AsyncTask<Bitmap, Integer, byte[]>() {

				private AvatarUploadTask owner = AvatarUploadTask.this;

				@Override
				protected void onPostExecute(byte[] bufferResult) {
					super.onPostExecute(bufferResult);
					this.owner.imageBytes = bufferResult;

					if (this.owner.imageBytes == null
							|| this.owner.imageBytes.length == 0) {
						DTLog.w("doneWithIMSDKError!");
						this.owner.failSdkError();
						return;
					}
					this.owner.nextStep();
				}

				@Override
				protected byte[] doInBackground(Bitmap... params) {
					// params comes from the execute() call: params[0] is the
					// bitmap to compress.

					Bitmap bmp = params[0];

					byte[] byBitmap = null;
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// JPEG at quality 50 trades detail for size; these bytes are what gets
					// uploaded and later cached.
					bmp.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
					byBitmap = outputStream.toByteArray();
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						DTLog.e("outputStream.close");
					}

					return byBitmap;
				}
			};
			task.execute(this.bitmap);

			break;

		case 2:
			FileUploader uploader = new FileUploader();
			uploader.buffer = this.imageBytes;
			uploader.failedListener = new ActionFailedListener() {

				@Override
				public void onActionFailed(String message) {
					AvatarUploadTask.this.fail(message);
				}
			};
			uploader.progressListener = new ProgressListener() {

				@Override
				public void onProgress(double percentage) {
					// Worked example: a 300-byte file at 50% reports 50*300/(300+150) ≈ 33, so
					// upload progress tops out below 100 and the final reportProgress(100) comes
					// only after the profile update.
					double avatarP = uploader.getTotalSize();
					double allTaskP = 150;
					// upload progress is scaled by the file size against a fixed 150 for the remaining work
					AvatarUploadTask.this.reportProgress((percentage * avatarP)/(avatarP+allTaskP));
					DTLog.d("percentage:"+percentage);
				}

			};
			uploader.doneEndListener = new ActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					// The uploader's file ID is copied before nextStep so step 3 can check it and
					// write it into the profile.
					AvatarUploadTask.this.fileId = uploader.fileId;
					AvatarUploadTask.this.nextStep();
				}
			};
			uploader.start();

			break;
		case 3:
			// When the action's UID is not the signed-in user's, the image is still uploaded but
			// the profile is left unchanged, and the task finishes successfully.
			if (IMPrivateMyself.getInstance().getUID() != this.getUid()) {
				this.finish();
				return;
			}

			if (this.fileId == null) {
				DTLog.w("doneWithIMSDKError!");
				this.failSdkError();
				return;
			}
			if (this.fileId.length() == 0) {
				DTLog.w("doneWithIMSDKError!");
				this.failSdkError();
				return;
			}

			this.doUpload();
		}
	}

	private void doUpload() {
		String info = "";
		UserInfoUpdateRequest request = new UserInfoUpdateRequest();
		info = IMPrivateMyself.getInstance().getBaseInfo();
		JSONObject json;
		try {
			// If the stored base info is not valid JSON, a fresh object is used, so the request
			// then carries only the photo key and drops every other base info field.
			json = new JSONObject(info);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		try {
			// Key p holds the main photo file ID; put replaces any earlier value and keeps the
			// other base info fields as they were.
			json.put("p", this.fileId);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}

		DTLog.d("upload mFileID: " + this.fileId);
		request.baseInfo = json.toString();
		request.failedCallback = new FailedCallback() {

			@Override
			public void onCommonFailed(ErrorResult errorResult, long recvID,
					JSONObject responseJsonData) {
				DTLog.w("doneWithIMSDKError!");
				AvatarUploadTask.this.failSdkError();
			}
		};
		request.receiveEndCallback = new ReceiveEndCallback() {
			@Override
			public void onRecvEnd(JSONObject userInfoResponse) {
				AvatarUploadTask.this.reportProgress(100);
				AvatarUploadTask.this.finish();
			}
		};
		request.send();
	}

	@Override
	public final void onFinished() {
		// Caching needs the original bitmap, so when the caller supplied only imageBytes nothing
		// is cached. The image is stored under fileId so that later loads of that photo can hit
		// the cache.
		if (this.bitmap == null) {
			DTLog.e("mBitmap == null");
			return;
		}

		if (this.imageBytes == null) {
			DTLog.e("mBuffer == null");
			return;
		}

		if (this.imageBytes.length == 0) {
			DTLog.e("mBuffer.length == 0");
			return;
		}

		IMImagePhoto mainPhoto = IMImagesMgr.getInstance().getPhoto(
				this.fileId);
		mainPhoto.setBitmap(this.bitmap);
		mainPhoto.setBuffer(this.imageBytes);
		mainPhoto.saveFile();
	}

}
