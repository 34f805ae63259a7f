/*
 * Resends a chat message whose earlier send failed. onClick drops the failed entry from the stored
 * history of the adapter's current peer, saves that history, deletes the message's file and
 * refreshes the list. It then sends the content again through the call matching its type: plain
 * text, photo, or custom-view text. A message of any other type is only removed, not resent.
 */
package imsdk.chat;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagesMgr;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;

final class ResendClickListener implements View.OnClickListener {
    private final IMUserMsg userMsg;

    ResendClickListener(UserChatAdapter adapter, IMUserMsg userMsg) {
    	this.adapter = adapter;
        this.userMsg = userMsg;
    }

    @Override
    public final void onClick(View view) {
        // The failed entry is matched by mClientSendTime, so something is removed only if the
        // history still holds an unsent message with that same client send time.
        IMUserChatMsgHistory chatHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(adapter.customUserID);
        chatHistory.removeUnsentUserMsgWithClientSendTime(this.userMsg.mClientSendTime);
        chatHistory.saveFile();
        this.userMsg.removeFile();
        adapter.notifyDataSetChanged();
        if (this.userMsg.mUserMsgType == IMUserMsg.UserMsgType.Normal) {
            IMMyself.sendText(this.userMsg.mContent, this.userMsg.mToCustomUserID, 10L, new IMMyself.OnActionListener() {
            	private ResendClickListener outer;
            	
            	{
            		outer = ResendClickListener.this;
            	}
                @Override
                public final void onFailure(String error) {
                    // Error code "102" is the only failure shown to the user, as a long toast
                    // saying the other side has not installed a recent enough version; other
                    // errors pass silently.
                    if (error.equals("102")) {
                        Toast.makeText(outer.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public final void onSuccess() {
                }
            });
            return;
        }
        if (this.userMsg.mUserMsgType == IMUserMsg.UserMsgType.Photo) {
            String fileID = this.userMsg.getFileID();
            // The photo to resend is looked up by the message's file ID in the image manager, and
            // this lookup runs after removeFile has been called on the message.
            Bitmap bitmap = IMImagesMgr.getInstance().getPhoto(fileID).getBitmap();
            IMMyself.sendBitmap(bitmap, this.userMsg.mToCustomUserID, 30L, new IMMyself.OnActionProgressListener() {
            	private ResendClickListener outer;
            	
            	{
            		outer = ResendClickListener.this;
            	}            	
                @Override
                public final void onProgress(double progress) {
                }

                @Override
                public final void onSuccess() {
                }

                @Override
                public final void onFailure(String error) {
                    if ((error != null) && (error.equals("102")))
                        Toast.makeText(outer.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (this.userMsg.mUserMsgType == IMUserMsg.UserMsgType.CustomViewText) {
            // The custom-view text is resent with true as the first argument and the same 10L
            // value the plain text branch passes; its success and failure callbacks do nothing.
            IMMyselfCustomMessage.sendText(true, this.userMsg.mContent, this.userMsg.mToCustomUserID, 10L,
                    new IMMyself.OnActionListener() {
                    	private ResendClickListener outer;

                        @Override
                        public final void onSuccess() {
                        }

                        @Override
                        public final void onFailure(String error) {
                        }
                    });
        }
    }

	private UserChatAdapter adapter;
}
