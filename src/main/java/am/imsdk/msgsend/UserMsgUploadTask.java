/*
 * Sends one outgoing user chat message as a two-step action: step 1 uploads a payload when one is
 * needed, and step 2 hands the resulting message to SendUserMsgTask. Text of the Normal, Custom
 * and CustomViewText types longer than 400 characters is stored in a TextFile and sent as a
 * separate file-text message held in fileMsg, while photo and audio buffers are always uploaded.
 * After an upload, the local file is re-keyed and re-saved under the server file ID. The status of
 * userMsg moves from sending to success or failure, and each change is saved and posted as a
 * notification.
 */
package am.imsdk.msgsend;

import am.sdk.io.file.base.BaseLocalFile;
import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class UserMsgUploadTask extends BaseAction {
	public IMUserMsg userMsg;

	/**
	 * Text up to this length is sent inline; for example, 400 characters skip the upload, while
	 * 401 characters go through a TextFile.
	 */
	private static int MAX_PLAIN_LENGTH = 400;

	/**
	 * Stays null when nothing is uploaded, so step 2 falls back to sending userMsg itself; for
	 * photo and audio it is set to userMsg once the upload is done.
	 */
	private IMUserMsg fileMsg;

	/**
	 * Bytes given to FileUploader: Base64 text encoded as UTF-8 for long text, or the raw media
	 * buffer.
	 */
	private byte[] buffer;

	public UserMsgUploadTask() {
		super();
		// Matches the two cases, upload and send, handled in executeStep.
		stepCount = 2;
	}

	@Override
	public final void start() {
		if (userMsg == null) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}

		super.start();

		// Marked as sending and saved before any step runs, so a failed save ends the action
		// before anything is uploaded.
		userMsg.mStatus = IMChatMessage.SENDING_OR_RECVING; // 发送中
		if (userMsg.saveFile() == false) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
	}

	@Override
	public final void validateParams() {
		if (userMsg == null) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mUserMsgType == null) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mUserMsgType == UserMsgType.Unit) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mIsRecv) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mContent == null) {
			userMsg.mContent = "";
		}
		// An illegal or missing sender is replaced by the current user, so only a legal sender
		// that is someone else is rejected below.
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
			userMsg.mFromCustomUserID = IMPrivateMyself.getInstance()
					.getCustomUserID();
		}
		if (!userMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance()
				.getCustomUserID())) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mClientSendTime == 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int stepNum) {
		switch (stepNum) {
		case 1: // 上传
			switch (userMsg.mUserMsgType) {
			case Normal:
			case Custom:
				if (userMsg.mContent.length() <= MAX_PLAIN_LENGTH) {
					nextStep();
					return;
				}
				// The text file is created from userMsg.getFileID() as its source data, and its
				// content becomes a free numeric name.
				final TextFile textFile = UserMsgUploadTask.TextFileMgr
						.getInstance().createTextFile(userMsg.getFileID());
				textFile.saveFile();

				// Stores the Base64 form of the text file's source data as UTF-8 bytes for upload.
				try {
					buffer = DTTool.getBase64EncodedString(
							textFile.sourceData).getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					DTLog.w("doneWithIMSDKError!");
					failSdkError();
					return;
				}
				// Builds a second message that carries the file reference in place of the long
				// text, reusing the recipient and client send time.
				fileMsg = new IMUserMsg();
				fileMsg.mFromCustomUserID = IMPrivateMyself.getInstance()
						.getCustomUserID();
				fileMsg.mToCustomUserID = userMsg.mToCustomUserID;
				fileMsg.mClientSendTime = userMsg.mClientSendTime;
				if (userMsg.mUserMsgType == UserMsgType.Normal) {
					fileMsg.mUserMsgType = UserMsgType.NormalFileText;
				} else {
					fileMsg.mUserMsgType = UserMsgType.CustomFileText;
				}
				fileMsg.mContent = textFile.content;
				break;
			case CustomViewText:
				if (userMsg.mContent.length() <= MAX_PLAIN_LENGTH) {
					nextStep();
					return;
				}
				final TextFile fileText = UserMsgUploadTask.TextFileMgr
						.getInstance().createTextFile(userMsg.getFileID());
				fileText.saveFile();

				try {
					buffer = DTTool.getBase64EncodedString(
							fileText.sourceData).getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					DTLog.w("doneWithIMSDKError!");
					failSdkError();
					return;
				}
				fileMsg = new IMUserMsg();
				fileMsg.mFromCustomUserID = IMPrivateMyself.getInstance()
						.getCustomUserID();
				fileMsg.mToCustomUserID = userMsg.mToCustomUserID;
				fileMsg.mClientSendTime = userMsg.mClientSendTime;
				if (userMsg.mUserMsgType == UserMsgType.Normal) {
					fileMsg.mUserMsgType = UserMsgType.NormalFileText;
				} else {
					fileMsg.mUserMsgType = UserMsgType.CustomViewFileText;
				}
				fileMsg.mContent = fileText.content;
				break;
			case Photo:
				IMImagePhoto uploadImagePhoto = IMImagesMgr.getInstance()
						.getPhoto(userMsg.getFileID());
				// An empty in-memory photo buffer is reloaded from disk before failing; audio has
				// no such reload, so an empty audio buffer fails at once.
				if (uploadImagePhoto.getBuffer() == null
						|| uploadImagePhoto.getBufferLength() == 0) {
					if (uploadImagePhoto.readFromFile() == false) {
						DTLog.w("doneWithIMSDKError!");
						failSdkError();
						return;
					}
				}
				if (uploadImagePhoto.isLocalFileExist() == false) {
					uploadImagePhoto.saveFile();
				}
				buffer = uploadImagePhoto.getBuffer();
				break;
			case Audio:
				IMAudio uploadAudio = IMAudiosMgr.getInstance().getAudio(
						userMsg.getFileID());
				if (uploadAudio.mBuffer == null
						|| uploadAudio.mBuffer.length == 0) {
					DTLog.w("doneWithIMSDKError!");
					failSdkError();
					return;
				}
				if (uploadAudio.isLocalFileExist() == false) {
					uploadAudio.saveFile();
				}
				buffer = uploadAudio.mBuffer;
				break;
			// Any other message type has nothing to upload and goes straight to sending.
			default:
				nextStep();
				return;
			}
			FileUploader fileUploader = new FileUploader();
			fileUploader.failedListener = new ActionFailedListener() {

				@Override
				public void onActionFailed(String errorText) {
					fail(errorText);
				}
			};
			fileUploader.doneListener = new ActionDoneListener() {
				// Holds the enclosing task so the callback can update its fields and move it to
				// the next step.
				private UserMsgUploadTask owner = UserMsgUploadTask.this;

				@Override
				public void onActionDone() {
					switch (owner.userMsg.mUserMsgType) {
					case Normal:
					case Custom:
					case CustomViewText:
						if (fileMsg == null) {
							DTLog.w("doneWithIMSDKError!");
							owner.failSdkError();
							return;
						}
						TextFile fileText = TextFileMgr.getInstance()
								.getOrLoadTextFile(
										owner.fileMsg.getFileID());
						if (fileText == null) {
							DTLog.w("doneWithIMSDKError!");
							owner.failSdkError();
							return;
						}
						if (fileText.isLocalFileExist() == false) {
							DTLog.w("doneWithIMSDKError!");
							owner.failSdkError();
							return;
						}
						// Drops the file saved under the temporary name, moves the manager's entry
						// to the server file ID, then saves the file again under that ID.
						fileText.removeFile();
						TextFileMgr.getInstance().renameTextFile(fileText.content, fileUploader.fileId);
						fileText.content = fileUploader.fileId;
						fileText.saveFile();
						break;
					case Photo:
						owner.fileMsg = owner.userMsg;
						IMImagePhoto uploadImagePhoto = IMImagesMgr
								.getInstance().getPhoto(
										owner.userMsg.getFileID());
						uploadImagePhoto.removeFile();
						// The photo and audio managers are re-keyed the same way, so later lookups
						// by the server file ID find the same object.
						IMImagesMgr.getInstance().replacePhotoFileID(uploadImagePhoto.mFileID, fileUploader.fileId);
						uploadImagePhoto.mFileID = fileUploader.fileId;
						uploadImagePhoto.saveFile();
						break;
					case Audio:
						owner.fileMsg = owner.userMsg;
						IMAudio uploadAudio = IMAudiosMgr.getInstance()
								.getAudio(owner.userMsg.getFileID());
						uploadAudio.removeFile();
						IMAudiosMgr.getInstance().replaceClientFileID(uploadAudio.mFileID, fileUploader.fileId);
						uploadAudio.mFileID = fileUploader.fileId;
						uploadAudio.saveFile();
						break;
					default:
						DTLog.w("doneWithIMSDKError!");
						owner.failSdkError();
						return;
					}
					if (fileMsg == null) {
						DTLog.w("doneWithIMSDKError!");
						owner.failSdkError();
						return;
					}
					// Points the outgoing message at the server file ID before step 2 sends it.
					fileMsg.setFileID(fileUploader.fileId);
					owner.nextStep();
				}
			};
			fileUploader.buffer = buffer;
			fileUploader.start();
			break;
		case 2: // 发送
			SendUserMsgTask action = new SendUserMsgTask();
			// Sends the file-text message when one was built for long text; otherwise it sends the
			// original message.
			if (fileMsg != null) {
				action.userMsg = fileMsg;
			} else {
				action.userMsg = userMsg;
			}

			// The task finishes only when the send task reports its done-end, and a send failure
			// fails this task with the same text.
			action.doneEndListener = new ActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					finish();
				}
			};
			action.failedListener = new ActionFailedListener() {

				@Override
				public void onActionFailed(String errorText) {
					fail(errorText);
				}
			};
			action.start();
			break;
		}
	}

	@Override
	public final void onFinished() {
        // For long text, the server answered for the file message, so it is marked successful and
        // its message ID and server send time are copied back onto userMsg.
        if (userMsg.mContent.length() > MAX_PLAIN_LENGTH) {
            fileMsg.mStatus = IMChatMessage.SUCCESS; // 发送成功
            fileMsg.saveFile();

            userMsg.mMsgID = fileMsg.mMsgID;
            userMsg.mServerSendTime = fileMsg.mServerSendTime;
        }
		// The message is moved out of the unsent set before its final status is saved and
		// announced.
		IMUserMsgsMgr.getInstance().moveUnsentUserMsgToBeSent(userMsg);
		userMsg.mStatus = IMChatMessage.SUCCESS; // 发送成功
		userMsg.saveFile();

		DTNotificationCenter.getInstance().postNotification(
				userMsg.getSendStatusChangedNotificationKey());
	}

	@Override
	public final void onFailed(String errorText) {
		// Any failure, whether in validation, upload or send, leaves the message saved with a
		// failure status and posts the same notification key used on success.
		userMsg.mStatus = IMChatMessage.FAILURE; // 发送失败
		userMsg.saveFile();

		DTNotificationCenter.getInstance().postNotification(
				userMsg.getSendStatusChangedNotificationKey());
	}


    /**
     * Local file for long message text: content serves as its ID and name, and sourceData holds
     * the text that is uploaded.
     */
    static final class TextFile extends BaseLocalFile {
        public String content;
        public String sourceData;

        public TextFile() {
            super();
            setDirectory("IFT", 0);
            setDecryptedDirectory("IMFileText", 0);
        }

        @Override
        public final boolean generateLocalFullPath() {
            // With empty content no path can be built, so it returns false.
            if (content.length() == 0) {
                return false;
            }

            // The stored name is the MD5 of content, while the decrypted name is content itself;
            // for example, content "2" gives the decrypted file name "2".
            mLocalFileName = DTTool.getMD5String(content);
            mDecryptedLocalFileName = content;
            return true;
        }
    }

    /**
     * Lazily created process-wide cache of text files keyed by their content ID, using
     * double-checked locking on a volatile field.
     */
    static class TextFileMgr {
        private HashMap textFiles = new HashMap();

        // 整个应用该实例在内存中仅有1个，单例模式
        private static volatile TextFileMgr instance = null;

        private TextFileMgr() {
        }

        public static TextFileMgr getInstance() {
            if (instance == null) {
                synchronized (TextFileMgr.class) {
                    if (instance == null) {
                        instance = new TextFileMgr();
                    }
                }
            }
            return instance;
        }

        public final UserMsgUploadTask.TextFile getOrLoadTextFile(String fileId) {
            UserMsgUploadTask.TextFile fileText = (UserMsgUploadTask.TextFile) textFiles.get(fileId);
            if (fileText != null) {
                if (fileText instanceof UserMsgUploadTask.TextFile == false) {
                    DTLog.e("!(fileText instanceof IMFileText)");
                    return null;
                }
            } else {
                // On a cache miss, a file whose content is the given ID is read from disk and
                // cached, even if the read finds nothing.
                fileText = new UserMsgUploadTask.TextFile();
                fileText.content = fileId;
                fileText.readFromFile();
                textFiles.put(fileId, fileText);
            }

            return fileText;
        }

        public final UserMsgUploadTask.TextFile createTextFile(String sourceData) {
            UserMsgUploadTask.TextFile fileText = new UserMsgUploadTask.TextFile();
            // Tries the names "0", "1", "2" and so on, keeping the first one with no local file;
            // if "0" and "1" exist, the content becomes "2".
            for (int i = 0; i < 100000000; ++i) {
                fileText.content = new StringBuilder().append(i).toString();

                if (fileText.isLocalFileExist() == false) {
                    break;
                }
            }

            // If every candidate name is taken, no file is returned.
            if (fileText.isLocalFileExist()) {
                DTLog.e("fileText.isLocalFileExist()");
                return null;
            }

            fileText.sourceData = sourceData;
            textFiles.put(fileText.content, fileText);

            return fileText;
        }

        /**
         * Only an entry that is already cached is moved to the new key.
         */
        public final void renameTextFile(String oldFileId, String fileId) {
            UserMsgUploadTask.TextFile fileText = (UserMsgUploadTask.TextFile) textFiles.get(oldFileId);
            if (fileText != null) {
                textFiles.put(oldFileId, null);
                textFiles.put(fileId, fileText);
            }
        }
    }

}
