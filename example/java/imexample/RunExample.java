package imexample;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity under Robolectric as its host, against the stub server named in
 * example/assets/IMSDK.im, and prints what it shows (README: "Run the example").
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("user", System.getProperty("example.user", "alice"))
                .putExtra("password", System.getProperty("example.password", "secret1"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !activity.getLog().contains("logged in")
                && !activity.getLog().contains("failed")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("example:\n" + activity.getLog());
    }
}
