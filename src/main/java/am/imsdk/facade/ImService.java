/*
 * Android service that accepts no bindings, since onBind always returns null.
 */
package am.imsdk.facade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
