/*
 * Robolectric tests that talk to a local StubServer over TCP. setUp starts the stub and sets the
 * app context and CommandFactory before any command is built. tearDown closes the IMProtocol
 * connection before stopping the stub. One test sends a prepared command frame and checks the
 * reply's header and JSON body. The other runs SisConnectTask against the stub and expects the
 * stub's address in ipList.
 */
package am.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.core.jni.IMProtocol;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import am.imsdk.command.commu.CommuOptCommand;
import am.sdk.core.app.env.AppEnv;
import am.sdk.core.config.SdkEnvironment;
import imstub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameRoundTripTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, 0);
        server.start();
        AppEnv.setContext(RuntimeEnvironment.getApplication());
        // Called for its side effect before any command is prepared; the result is not used.
        CommandFactory.getInstance();
    }

    @After
    public void tearDown() {
        IMProtocol.Close();
        server.stop();
    }

    @Test
    public void commandFrameReachesStubAndReplyComesBackWhole() throws Exception {
        CommuOptCommand cmd = new CommuOptCommand();
        cmd.destId = 42;
        ((SocketCommand) cmd).prepare();
        assertEquals(0, IMProtocol.InitIMSDK("127.0.0.1", server.tcpPort()));
        assertEquals(0, IMProtocol.SendIMSDK(cmd.getBuffer(), 0, cmd.getLength()));

        byte[] buf = new byte[3072];
        int size = 0;
        // Reads until the 24-byte header is in and the total reaches the big-endian length in
        // bytes 0 and 1; bytes 0x00, 0x40 mean 64 bytes.
        while (size < 24 || size < ((buf[0] & 0xFF) << 8) + (buf[1] & 0xFF)) {
            int n = IMProtocol.RecvIMSDK(buf, size, buf.length - size);
            assertTrue(n > 0);
            size += n;
        }
        // The total must equal the declared length exactly, so exactly one whole frame was read.
        assertEquals(size, ((buf[0] & 0xFF) << 8) + (buf[1] & 0xFF));
        // Bytes 2 and 3 carry the command type, and bytes 6 and 7 the sequence ID of the sent
        // command, echoed back.
        assertEquals(CommandType.IM_CMD_COMMU_OPT.getValue(), ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF));
        assertEquals(cmd.getSequenceID(), ((buf[6] & 0xFF) << 8) + (buf[7] & 0xFF));
        // the stub read the command and refuses it from a connection that hasn't logged in
        assertEquals(1, buf[11]);
        // Everything after the 24-byte header is the UTF-8 JSON body.
        JSONObject body = new JSONObject(new String(buf, 24, size - 24, "UTF8"));
        assertEquals("not logged in", body.getString("error"));
    }

    @Test
    public void sisTaskFillsIpListFromStub() {
        // Cleared so that get(0) can only come from this run.
        SdkEnvironment.getInstance().ipList.clear();
        // run() is called directly, so the task finishes on the test thread before the assert.
        new SisConnectTask(SocketManager.getInstance(), "127.0.0.1", server.tcpPort()).run();
        assertEquals("127.0.0.1:" + server.tcpPort(), SdkEnvironment.getInstance().ipList.get(0));
    }
}
