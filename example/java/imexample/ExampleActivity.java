/*
 * Starts the SDK with the app key, then registers the user named in the intent with the intent's
 * password. Any registration failure, not only a taken ID, falls back to a login, and either
 * success leads to chat(). chat() does nothing without a peer; otherwise it swaps in the chat
 * view, installs listeners for incoming text and images, sends a greeting at once and a generated
 * picture 1.5 seconds later. Every outcome goes through show() into an in-memory log, and the
 * runner reads that log through getLog() to decide when the run is over.
 */
package imexample;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import imsdk.data.IMMyself;
import imsdk.views.IMChatView;

/**
 * The app's part: initialises the SDK, registers the user given in the intent (or logs in when the
 * ID is taken); with a peer given, it shows the chat with the peer, sends it a text and an image
 * and notes what the peer sends back.
 */
public class ExampleActivity extends Activity {
    public static final String APP_KEY = "exampleappkey";
    /**
     * One line per event, each ending in '\n'. The runner searches it for phrases such as "logged
     * in" and "received image", so rewording a show() call changes when a run counts as done.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Null when the intent carries no peer. In that case chat() returns at once, and nothing is
     * sent or listened for.
     */
    private String peer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a placeholder screen: show() writes to the log, never to this view.
        TextView status = new TextView(this);
        setContentView(status);

        final String user = getIntent().getStringExtra("user");
        peer = getIntent().getStringExtra("peer");
        // On a failed init the method stops here, so the log ends with a single "init failed"
        // line.
        if (!IMMyself.init(this, APP_KEY, null)) {
            show("init failed: " + IMMyself.getLastError());
            return;
        }
        IMMyself.setCustomUserID(user);
        IMMyself.setPassword(getIntent().getStringExtra("password"));
        IMMyself.register(10, new IMMyself.OnActionListener() {
            public void onSuccess() {
                show("registered and logged in as " + IMMyself.getCustomUserID());
                chat();
            }

            // The login reuses the user ID and password set before register, so an existing user
            // with that password still reaches chat().
            public void onFailure(String error) {
                show("register: " + error);
                IMMyself.login(0, false, 10, new IMMyself.OnActionListener() {
                    public void onSuccess() {
                        show("logged in as " + IMMyself.getCustomUserID());
                        chat();
                    }

                    public void onFailure(String error) {
                        show("login failed: " + error);
                    }
                });
            }
        });
    }

    private void chat() {
        if (peer == null) {
            return;
        }
        // Replacing the content view means the screen the runner draws later is the chat with the
        // peer, not the placeholder.
        setContentView(new IMChatView(this, peer));
        IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
            public void onReceiveText(String text, String fromCustomUserID, long serverSendTime) {
                show("received text from " + fromCustomUserID + ": " + text);
            }

            public void onReceiveSystemText(String text, long serverSendTime) {
                show("received system text: " + text);
            }
        });
        IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
            // The announcement and progress callbacks are ignored. Only the finished bitmap is
            // logged, and that line is what the runner waits for.
            public void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long serverSendTime) {
            }

            public void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID,
                    long serverSendTime) {
            }

            public void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long serverSendTime) {
                show("received image from " + fromCustomUserID + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        });
        IMMyself.sendText("hello " + peer + ", this is " + IMMyself.getCustomUserID(), peer, 10, null);
        // A 64x48 bitmap filled with one colour, so the image sent is small and the same on every
        // run.
        final Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x33, 0x66, 0xCC));
        // Posting through the decor view runs the send on the main thread 1500 ms later. Under
        // Robolectric that happens only once the runner has idled the main looper past that time.
        getWindow().getDecorView().postDelayed(new Runnable() {
            public void run() {
                IMMyself.sendBitmap(picture, peer, 30, null);
            }
        }, 1500);
    }

    public String getLog() {
        return log.toString();
    }

    private void show(String line) {
        log.append(line).append('\n');
    }
}
