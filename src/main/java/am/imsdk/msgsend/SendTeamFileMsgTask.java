/*
 * Sends a team photo, audio or text message, uploading a file first where needed. start marks the
 * message as sending and saves it. Step 1 loads the photo or audio bytes, or turns text longer
 * than maxTextLength into a text file carried by a separate fileTextMsg, then uploads the bytes
 * with FileUploader. The uploader's done callback switches the local file ID to the server's
 * before moving on. Step 2 hands fileTextMsg, or the original message when there is none, to
 * SendTeamTextTask. onFinished and onFailed then save the final status and post the status-changed
 * notification.
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.recentgroups.IMGroupChatMessage;

import java.io.UnsupportedEncodingException;

/**
 * 发送群文件消息，图，声音，文字
 *
 */
public final class SendTeamFileMsgTask extends BaseAction {
	public SendTeamFileMsgTask() {
		stepCount = 2;
	}

	public IMTeamMsg teamMsg;

	@Override
	public final void start() {
		// Checked before super.start() because the lines after it write to teamMsg.
		if (null == teamMsg) {

			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		super.start();

		// change msg status to SEDNING
		teamMsg.mStatus = IMGroupChatMessage.SENDING_OR_RECVING;
		teamMsg.saveFile();
	}

	// -1: failed, 0: done, 1: sending

	@Override
	public final void onFinished() {
		// Only a long text was sent through fileTextMsg, so the server ID and send time that
		// SendTeamTextTask stored on it are copied back here, and the file message is marked
		// successful too.
		if(teamMsg.mContent.length() > maxTextLength){
			fileTextMsg.mStatus = IMGroupChatMessage.SUCCESS;
			fileTextMsg.saveFile();
			teamMsg.mMsgID = fileTextMsg.mMsgID;
			teamMsg.mServerSendTime = fileTextMsg.mServerSendTime;
		}

		// move from unsent to sent
		IMTeamMsgsMgr.getInstance().moveUnsentTeamMsgToBeSent(teamMsg);
		
		// done
		teamMsg.mStatus = IMGroupChatMessage.SUCCESS;
		teamMsg.saveFile();
		DTNotificationCenter.getInstance().postNotification(
				teamMsg.getSendStatusChangedNotificationKey());
	}

	@Override
	public final void onFailed(String errCode) {
		// Unlike onFinished, failure does not call moveUnsentTeamMsgToBeSent. It only records
		// FAILURE and notifies.
		teamMsg.mStatus = IMGroupChatMessage.FAILURE;
		teamMsg.saveFile();
		DTNotificationCenter.getInstance().postNotification(
				teamMsg.getSendStatusChangedNotificationKey());

		// check IP change
		IMPrivateMyself.getInstance().checkIfIPAddressChanged();
	}

	@Override
	public final void validateParams() {
		if (null == teamMsg) {
			DTLog.w("doneWithIMSDKError!");

			failSdkError();
			return;
		}

		if (null == teamMsg.mTeamMsgType) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		// Unit-type messages are refused, and so are received messages below; only outgoing
		// messages of other types pass.
		if (teamMsg.mTeamMsgType == TeamMsgType.Unit) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		if (teamMsg.mIsRecv) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		if (!IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		// Null content becomes empty so the length checks in step 1 and onFinished never
		// dereference null.
		if (null == teamMsg.mContent) {
			teamMsg.mContent = "";
		}

		// A zero client send time is refused; for long text this value is also copied into
		// fileTextMsg.
		if (teamMsg.mClientSendTime == 0) {
			DTLog.w("doneWithIMSDKError!");

			failSdkError();
			return;
		}
	}

	/**
	 * Text up to this many characters is sent as it is, and longer text goes out as a file. For
	 * example, 400 characters go straight to step 2, while 401 are uploaded first.
	 * SendTeamTextTask refuses content over the same 400.
	 */
	private static int maxTextLength = 400;

	// 1.prepare file content

	private byte[] fileBuffer;

	// 2.fileID upload file

	// 3.sendTeamTextMsg

	private IMTeamMsg fileTextMsg;

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1: {
			// 转对文字对象
			String teamMsgContent = "";
			switch (teamMsg.mTeamMsgType) {
			case Photo: {
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(
						teamMsg.getFileID());
				// The bytes are taken from memory when present and otherwise read from the local
				// file; if both fail, the task ends.
				if ((null == photo.getBuffer() || photo.getBufferLength() == 0)
						&& !photo.readFromFile()) {
					DTLog.w("doneWithIMSDKError!");

					failSdkError();
					return;
				}
				// A photo that has no local file yet is written to disk before its bytes are
				// uploaded.
				if (!photo.isLocalFileExist()) {
					photo.saveFile();
				}

				fileBuffer = photo.getBuffer();
			}
				break;
			case Audio: {
				IMAudio audio = IMAudiosMgr.getInstance().getAudio(
						teamMsg.getFileID());
				if ((null == audio.mBuffer || audio.mBuffer.length == 0)
						&& !audio.readFromFile()) {
					DTLog.w("doneWithIMSDKError!");

					failSdkError();
					return;
				}
				if (!audio.isLocalFileExist()) {
					audio.saveFile();
				}

				fileBuffer = audio.mBuffer;
			}
				break;
			case Normal:
			case Custom: {
				teamMsgContent = teamMsg.mContent;
				// 如果长度过长，则存为文件
				if (teamMsgContent.length() > maxTextLength) {

					// The long text is saved as a text file. Its sourceData is Base64-encoded, and
					// the UTF-8 bytes of that string form the upload buffer.
					UserMsgUploadTask.TextFile file = UserMsgUploadTask.TextFileMgr.getInstance().createTextFile(teamMsgContent);
					file.saveFile();
					try {
						fileBuffer = DTTool.getBase64EncodedString(file.sourceData)
								.getBytes("UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();

						DTLog.w("doneWithIMSDKError!");

						failSdkError();
						return;
					}

					// fileTextMsg is the message actually sent for long text. It copies the team,
					// the sender ID from IMPrivateMyself and the client send time, and gets a
					// file-text type matching Normal or Custom plus the text file's content.
					fileTextMsg = new IMTeamMsg();
					fileTextMsg.mFromCustomUserID = IMPrivateMyself
							.getInstance().getCustomUserID();
					fileTextMsg.mTeamID = teamMsg.mTeamID;
					fileTextMsg.mClientSendTime = teamMsg.mClientSendTime;
					if (teamMsg.mTeamMsgType == TeamMsgType.Normal) {
						fileTextMsg.mTeamMsgType = TeamMsgType.NormalFileText;
					} else {
						fileTextMsg.mTeamMsgType = TeamMsgType.CustomFileText;
					}

					fileTextMsg.mContent = file.content;
				} else {
					// Short text needs no upload; return keeps the uploader below from starting
					// without a buffer.
					nextStep();
					return;
				}
			}
				break;
			default: {
				// Any other type also skips the upload and is sent in step 2 as it is.
				nextStep();
				return;
			}
			}

			// 对文件进行 upload
			FileUploader fileUploader = new FileUploader();
			// An upload failure ends this task with the uploader's error code.
			fileUploader.failedEndListener = new ActionFailedEndListener() {
				@Override
				public void onActionFailedEnd(String errCode) {
					fail(errCode);
				}
			};
			fileUploader.doneEndListener = new ActionDoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					switch (teamMsg.mTeamMsgType) {
					case Normal:
					case Custom: {
						if (null == fileTextMsg) {
							DTLog.w("doneWithIMSDKError!");

							failSdkError();
							return;
						}

						UserMsgUploadTask.TextFile file = UserMsgUploadTask.TextFileMgr.getInstance().getOrLoadTextFile(fileTextMsg.getFileID());
						if (null == file) {
							DTLog.w("doneWithIMSDKError!");

							failSdkError();
							return;
						}
						if (!file.isLocalFileExist()) {

							DTLog.w("doneWithIMSDKError!");

							failSdkError();
							return;
						}
						// The text file is reread and re-registered in TextFileMgr under the
						// server's file ID; its content is then set to that ID and saved.
						file.readFromFile();
						// 替换
						UserMsgUploadTask.TextFileMgr.getInstance().renameTextFile(file.content, fileUploader.fileId);
						file.content = fileUploader.fileId;
						file.saveFile();
					}
						break;
					case Audio: {
						// Photos and audio carry their own file ID, so the original message
						// becomes fileTextMsg and receives the server ID below.
						fileTextMsg = teamMsg;
						IMAudio audio = IMAudiosMgr.getInstance().getAudio(
								teamMsg.getFileID());
						// removeFile runs while mFileID still holds the old ID. The manager is
						// then keyed by the server ID, and the audio is saved under it.
						audio.removeFile();

						// 替换
						IMAudiosMgr.getInstance().replaceClientFileID(
								audio.mFileID, fileUploader.fileId);
						audio.mFileID = fileUploader.fileId;
						audio.saveFile();
					}
						break;
					case Photo: {
						fileTextMsg = teamMsg;
						IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(
								teamMsg.getFileID());
						photo.removeFile();

						// 替换
						IMImagesMgr.getInstance().replacePhotoFileID(
								photo.mFileID, fileUploader.fileId);
						photo.mFileID = fileUploader.fileId;
						photo.saveFile();
					}
						break;
					default:
						DTLog.w("doneWithIMSDKError!");

						failSdkError();
						return;
					}

					if (null == fileTextMsg) {
						DTLog.w("doneWithIMSDKError!");

						failSdkError();
						return;
					}
					// The server file ID goes onto the message that step 2 sends.
					fileTextMsg.setFileID(fileUploader.fileId);

					nextStep();
				}
			};
			fileUploader.buffer = fileBuffer;
			fileUploader.start();

		}
			break;
		case 2: {
			SendTeamTextTask task = new SendTeamTextTask();
			// fileTextMsg is set for long text, photo and audio; only short text and other types
			// send teamMsg directly.
			if (null != fileTextMsg) {
				task.teamMsg = fileTextMsg;
			} else {
				task.teamMsg = teamMsg;
			}
			task.doneEndListener = new ActionDoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					finish();
				}
			};
			task.failedEndListener = new ActionFailedEndListener() {
				@Override
				public void onActionFailedEnd(String errCode) {
					fail(errCode);
				}
			};
			task.start();
		}
			break;
		default:
			break;
		}
	}

}
