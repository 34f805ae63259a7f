/*
 * Robolectric test that looks up ImService through the PackageManager to prove it is declared in
 * the manifest. It then creates and starts the service and expects onBind to return null.
 */
package am.imsdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 29: the SDK's service is declared in the manifest and starts; binding is refused. */
@RunWith(RobolectricTestRunner.class)
public class ImServiceJobsTest {
    @Test
    public void declaredStartsAndRefusesBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws NameNotFoundException for an undeclared service; the throws clause
        // lets that fail the test.
        ServiceInfo info = app.getPackageManager()
                .getServiceInfo(new ComponentName(app, ImService.class), 0);
        assertEquals(ImService.class.getName(), info.name);
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 before binding is
        // tried.
        ImService service = Robolectric.buildService(ImService.class).create().startCommand(0, 1).get();
        assertNull(service.onBind(new Intent(app, ImService.class)));
    }
}
