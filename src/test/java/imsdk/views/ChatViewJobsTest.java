package imsdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import imsdk.animation.EmoticonTextLoader;
import imsdk.chat.UserChatAdapter;
import imsdk.chatview.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.image.ImageFileManager;
import imsdk.image.ResourceIdHelper;
import imstub.Frame;
import imtest.Peer;
import imtest.StubTestCase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 28: the chat view shows what is received, sends what is typed, shows emoticons. */
public class ChatViewJobsTest extends StubTestCase {
    private ActivityController<Activity> controller;
    private Activity activity;
    private ListView list;

    private <T extends View> T find(View root, String name) {
        // Views are found by resource name, resolved through ResourceIdHelper.
        return root.findViewById(ResourceIdHelper.getResourceId(activity, "id", name));
    }

    /** The newest row of the list, as the adapter draws it. */
    private View lastRow() {
        // A null convert view makes the adapter build a fresh row, so no recycled view is
        // involved.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Logs alice in and opens her chat with bob. */
    private IMChatView openChat() throws Exception {
        registerAndLogin("alice", "secret1");
        // one send a second, also after a send of the test before
        waitFor(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        IMChatView view = new IMChatView(activity, "bob");
        activity.setContentView(view);
        list = find(view, "imchatview_listview");
        return view;
    }

    /** A chat view stops observing the SDK when its window goes, and reaches into no later test. */
    @After
    public void closeActivity() {
        controller.destroy();
    }

    @Test
    public void chatWithTextEmoticonAndImage() throws Exception {
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            // the emoticons are unpacked anew, whatever an earlier test left
            ImageFileManager.setContext(app);
            File gifDir = new File(ImageFileManager.getGifDir());
            ImageFileManager.clearContext();
            gifDir.mkdirs();
            // Emptying the directory forces the archive to be unpacked again.
            for (File gif : gifDir.listFiles()) {
                gif.delete();
            }
            // a gif that can't be opened for writing leaves the files after it whole
            Files.createSymbolicLink(new File(gifDir, "f01.gif").toPath(), new File(gifDir, "none/f01.gif").toPath());
            IMChatView view = openChat();
            // the face panel opens while the emoticon archive is downloaded and unpacked
            find(view, "imchatview_face").performClick();
            waitFor(() -> {
                String[] gifs = new File(ImageFileManager.getGifDir()).list();
                // At least 61 files must appear, including the last one in the archive.
                return gifs != null && gifs.length >= 61;
            });
            // the last file, a png, is cut from its own place
            assertEquals('P', Files.readAllBytes(new File(gifDir, "emoticon_delete_button@2x.png").toPath())[1]);

            // a tapped face goes into the input with its picture
            EditText edit = find(view, "imchatview_edittext");
            GridView faces = (GridView) ((ViewGroup) find(view, "imchatview_facesviewpager")).getChildAt(0);
            // Position 4, the fifth face, is f05.gif.
            faces.performItemClick(faces.getChildAt(4), 4, 4);
            // Runs the work posted to the main looper, which puts the face into the input.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("{/fac:f05.gif}", edit.getText().toString());
            // 14 is the length of "{/fac:f05.gif}".
            assertTrue(edit.getText().getSpans(0, 14, ImageSpan.class)[0].getDrawable().getBounds().width() > 0);

            edit.setText("hello {/fac:f05.gif}");
            find(view, "imchatview_sendoraudioswtich").performClick();
            waitFor(() -> list.getAdapter().getCount() == 1);
            Frame[] got = new Frame[1];
            waitFor(() -> (got[0] = bob.poll(CommandType.IM_PUSH_CMD_IM_USER_MSG)) != null);
            assertEquals("hello {/fac:f05.gif}", got[0].body.getString("content"));
            // The input is cleared once the text is sent.
            assertEquals("", edit.getText().toString());

            long alice = IMPrivateMyself.getInstance().getUID();
            bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", alice)
                    .put("content", "hi {/fac:f05.gif}").put("type", 1).put("store", true));
            // The list now holds Alice's sent text and Bob's reply.
            waitFor(() -> list.getAdapter().getCount() == 2);
            CharSequence text = ((TextView) find(lastRow(), "chatting_item_left_content")).getText();
            assertTrue(text.toString().startsWith("hi "));
            ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
            assertEquals(1, spans.length);
            assertTrue(spans[0].getDrawable().getBounds().width() > 0);

            // an image sent from the view comes back from bob as a received image
            // one send a second
            waitFor(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000);
            view.onSendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
            waitFor(() -> (got[0] = bob.poll(CommandType.IM_PUSH_CMD_IM_USER_MSG)) != null);
            // Bob sends the same content back as a type 2 message, so the list ends with the sent
            // image and the received one: four rows.
            bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", alice)
                    .put("content", got[0].body.getString("content")).put("type", 2).put("store", true));
            waitFor(() -> list.getAdapter().getCount() == 4
                    && ((ImageView) find(lastRow(), "content_left_image")).getDrawable() != null);

            // an adapter given its user only after it was built opens a tapped photo over the view
            Field ids = BaseChatView.class.getDeclaredField("mIDs");
            ids.setAccessible(true);
            UserChatAdapter adapter = new UserChatAdapter(view, activity, new EmoticonTextLoader(9),
                    (ArrayList) ids.get(view), false, false, 0, null, "");
            adapter.setCustomUserID("bob");
            // Row 3 is the received image. Tapping it must open a popup once the user id has been
            // set.
            find(adapter.getView(3, null, list), "content_left_image").performClick();
            assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        }
    }

    @Test
    public void rowsFollowTheSwitchesAndTheirOwnMessage() throws Exception {
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            IMChatView view = openChat();
            bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", IMPrivateMyself.getInstance()
                    .getUID()).put("content", "hi").put("type", 1).put("store", true));
            waitFor(() -> list.getAdapter().getCount() == 1);

            // the time bar and the avatars each have their own switch
            view.setUserMainPhotoVisible(true);
            view.setChatTimeVisible(false);
            assertEquals(View.GONE, find(lastRow(), "chatting_item_system").getVisibility());
            assertEquals(View.VISIBLE, find(lastRow(), "chatting_item_left_userhead").getVisibility());
            view.setChatTimeVisible(true);
            view.setUserMainPhotoVisible(false);
            assertEquals(View.VISIBLE, find(lastRow(), "chatting_item_system").getVisibility());
            assertEquals(View.GONE, find(lastRow(), "chatting_item_left_userhead").getVisibility());
            // an avatar drawn before it is laid out
            find(lastRow(), "chatting_item_left_userhead").draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));

            // a row taken for another message while its own is being sent keeps the other, with
            // the list scrolled away from the message sent
            list.setVisibility(View.GONE);
            ((EditText) find(view, "imchatview_edittext")).setText("hello");
            find(view, "imchatview_sendoraudioswtich").performClick();
            View row = lastRow();
            // While the send is still pending, the sent message's row is reused for Bob's message
            // 0.
            list.getAdapter().getView(0, row, list);
            waitFor(() -> ((IMUserMsg) list.getAdapter().getItem(1)).mStatus == 0);
            // Once the send ends, the reused row still shows Bob's incoming layout.
            assertEquals(View.VISIBLE, find(row, "chatting_item_left").getVisibility());

            // the camera's photo comes back under the caller's own request code
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ImageFileManager.captureImage(activity, Uri.fromFile(new File(app.getCacheDir(), "c.jpg")), 7);
            // The camera intent is started with the request code the caller passed in.
            assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
    }
}
