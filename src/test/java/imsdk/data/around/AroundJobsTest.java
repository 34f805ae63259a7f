package imsdk.data.around;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.command.CommandType;
import imtest.Peer;
import imtest.StubTestCase;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 23: users around the device's location, nearest first, a page at a time. */
public class AroundJobsTest extends StubTestCase {
    private static class Page implements IMMyselfAround.OnAroundActionListener {
        volatile ArrayList users;
        volatile String error;

        public void onSuccess(ArrayList usersInLastPage) {
            users = usersInLastPage;
        }

        public void onFailure(String error) {
            this.error = error;
        }
    }

    private Page await(Page page) throws Exception {
        waitFor(() -> page.users != null || page.error != null);
        return page;
    }

    @Test
    public void nearestUsersPagedToTheEnd() throws Exception {
        // 29 users north of the point, each further away: a full page of 28, then the last one
        List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < 29; i++) {
            Peer p = new Peer(server.tcpPort(), "near" + i, "secret1");
            JSONObject at = new JSONObject().put("xpos", 121.4).put("ypos", 31.2 + 0.001 * (29 - i))
                    .put("level", 1).put("page", 0);
            assertEquals(0, p.call(CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION, at).errorCode);
            peers.add(p);
        }
        registerAndLogin("me", "secret1");

        Page first = new Page();
        IMMyselfAround.refreshUsers(first);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        waitFor(() -> !location.getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.4);
        location.simulateLocation(here);
        assertEquals(first.error, 28, await(first).users.size());
        assertEquals(31.2, IMMyselfAround.getMyLocation().getLatitude(), 1e-9);

        Page last = await(new Page() {
            {
                IMMyselfAround.loadMoreUsers(this);
            }
        });
        assertEquals(last.error, 1, last.users.size());
        assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
        for (int i = 0; i < 29; i++) {
            assertEquals("near" + (28 - i), IMMyselfAround.getCustomUserIDAt(i));
        }
        assertEquals("Already Reach The End.", await(new Page() {
            {
                IMMyselfAround.loadMoreUsers(this);
            }
        }).error);
        for (Peer p : peers) {
            p.close();
        }
    }
}
