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

/**
 * Click handler that resends one message: it drops the stored unsent copy first, then sends the
 * content again by type, so a new entry replaces the old one.
 */
final class ResendClickListener implements View.OnClickListener {
    private final IMUserMsg val$b;

    ResendClickListener(UserChatAdapter adapter, IMUserMsg paramIMUserMsg) {
    	this.adapter = adapter;
        this.val$b = paramIMUserMsg;
    }

    @Override
    public final void onClick(View view) {
        IMUserChatMsgHistory localIMUserChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(adapter.customUserID);
        // The unsent entry is matched by its client send time, so two unsent messages with the
        // same time could not be told apart here.
        localIMUserChatMsgHistory.removeUnsentUserMsgWithClientSendTime(this.val$b.mClientSendTime);
        // Persist the removal before resending, so a crash during the send does not leave the old
        // unsent copy on disk.
        localIMUserChatMsgHistory.saveFile();
        this.val$b.removeFile();
        adapter.notifyDataSetChanged();
        if (this.val$b.mUserMsgType == IMUserMsg.UserMsgType.Normal) {
            IMMyself.sendText(this.val$b.mContent, this.val$b.mToCustomUserID, 10L, new IMMyself.OnActionListener() {
            	private ResendClickListener outer;
            	
            	{
            		outer = ResendClickListener.this;
            	}
                @Override
                public final void onFailure(String paramString) {
                    // Only the "102" failure code gets a user-facing toast; every other failure is
                    // silent. This branch has no null check on the code, unlike the photo branch.
                    if (paramString.equals("102")) {
                        Toast.makeText(outer.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public final void onSuccess() {
                }
            });
            return;
        }
        if (this.val$b.mUserMsgType == IMUserMsg.UserMsgType.Photo) {
            String fileID = this.val$b.getFileID();
            // The bitmap is read from the image cache, so the photo must still be loaded there for
            // the resend to carry an image.
            Bitmap localBitmap = IMImagesMgr.getInstance().getPhoto(fileID).getBitmap();
            IMMyself.sendBitmap(localBitmap, this.val$b.mToCustomUserID, 30L, new IMMyself.OnActionProgressListener() {
            	private ResendClickListener outer;
            	
            	{
            		outer = ResendClickListener.this;
            	}            	
                @Override
                public final void onProgress(double paramAnonymousDouble) {
                }

                @Override
                public final void onSuccess() {
                }

                @Override
                public final void onFailure(String paramAnonymousString) {
                    if ((paramAnonymousString != null) && (paramAnonymousString.equals("102")))
                        Toast.makeText(outer.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (this.val$b.mUserMsgType == IMUserMsg.UserMsgType.CustomViewText) {
            // Custom text is resent with no failure feedback, unlike the text and photo branches.
            IMMyselfCustomMessage.sendText(true, this.val$b.mContent, this.val$b.mToCustomUserID, 10L,
                    new IMMyself.OnActionListener() {
                    	private ResendClickListener outer;

                        @Override
                        public final void onSuccess() {
                        }

                        @Override
                        public final void onFailure(String paramAnonymousString) {
                        }
                    });
        }
    }

	private UserChatAdapter adapter;
}
