package imexample;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import imsdk.data.IMMyself;

/**
 * The app's part: initialises the SDK, registers the user given in the intent (or logs in when the
 * ID is taken) and shows what comes back.
 */
public class ExampleActivity extends Activity {
    public static final String APP_KEY = "exampleappkey";
    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        setContentView(log);

        final String user = getIntent().getStringExtra("user");
        final String password = getIntent().getStringExtra("password");
        if (!IMMyself.init(this, APP_KEY, null)) {
            show("init failed: " + IMMyself.getLastError());
            return;
        }
        IMMyself.setCustomUserID(user);
        IMMyself.setPassword(password);
        IMMyself.register(10, new IMMyself.OnActionListener() {
            public void onSuccess() {
                show("registered and logged in as " + IMMyself.getCustomUserID());
            }

            public void onFailure(String error) {
                show("register: " + error);
                IMMyself.login(0, false, 10, new IMMyself.OnActionListener() {
                    public void onSuccess() {
                        show("logged in as " + IMMyself.getCustomUserID());
                    }

                    public void onFailure(String error) {
                        show("login failed: " + error);
                    }
                });
            }
        });
    }

    public String getLog() {
        return log.getText().toString();
    }

    private void show(String line) {
        log.append(line + "\n");
    }
}
