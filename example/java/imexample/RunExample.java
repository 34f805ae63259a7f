/*
 * Starts ExampleActivity with the user, peer and password taken from system properties; user and
 * password have defaults, and peer may be absent. It drives both the Robolectric main looper and
 * real time until done() sees a final state in the log or 60 seconds of wall time pass, then idles
 * two more seconds. Finally it lays the window out at 480x800, draws it into a bitmap, writes a
 * PNG named after the user and prints the log.
 */
package imexample;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs ExampleActivity under Robolectric as its host, against the stub server named in
 * example/assets/IMSDK.im, prints what it noted and renders its screen to
 * target/example-USER.png (README: "Run the example").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {
    @Test
    public void run() throws Exception {
        String user = System.getProperty("example.user", "alice");
        String peer = System.getProperty("example.peer");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("user", user).putExtra("peer", peer)
                .putExtra("password", System.getProperty("example.password", "secret1"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 60000;
        // Each pass advances the looper clock by 20 ms, so posted work such as the delayed image
        // send runs. It also sleeps 20 ms of real time, so replies from the server can arrive.
        while (System.currentTimeMillis() < end && !done(activity.getLog(), peer)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // let the peer get what was sent before leaving
        for (int i = 0; i < 100; i++) {
            // 100 passes of 20 ms give about two seconds on both clocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        View screen = activity.getWindow().getDecorView();
        // The window was never laid out for a screen, so measure and layout with exact sizes come
        // before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/example-" + user + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example " + user + ":\n" + activity.getLog() + "screen: target/example-" + user + ".png");
    }

    private static boolean done(String log, String peer) {
        // || binds tighter than ?:, so the test is (log has "failed" or no peer). In that case the
        // run is done once "logged in" appears, which also matches "registered and logged in".
        // With a peer and no failure, it needs both a received text and a received image. A log
        // with only "login failed" or "init failed" has no "logged in", so that run waits out the
        // 60 seconds.
        return log.contains("failed") || peer == null ? log.contains("logged in")
                : log.contains("received text") && log.contains("received image");
    }
}
