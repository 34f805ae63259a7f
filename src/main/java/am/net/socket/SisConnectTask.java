/*
 * Makes one blocking request to the SIS server. It connects with a 5-second limit, writes a single
 * frame with sequence id 1 and uid 0 whose JSON holds the appkey, and reads one reply frame under
 * a 10-second read timeout. On error code 0, the reply's iplist array replaces the saved list. On
 * any other code the list is left as it is. The socket is closed in finally in every case.
 */
package am.net.socket;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.sdk.core.config.SdkEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the SIS server at ip:port, in the IM frame format, for the IM server addresses of the
 * app key (SocketManager.getImAddress) and saves them as SdkEnvironment.ipList ("host:port").
 */
final class SisConnectTask implements Runnable {
    private final SocketManager manager;
    private final String ip;
    private final int port;

    SisConnectTask(SocketManager manager, String ip, int port) {
        this.manager = manager;
        this.ip = ip;
        this.port = port;
    }

    public void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            socket.setSoTimeout(10000);
            JSONObject request = new JSONObject();
            request.put("appkey", manager.getImAddress());
            OutputStream out = socket.getOutputStream();
            out.write(SocketCommand.buildFrame(CommandType.IM_CMD_SIS_GET_IP_LIST.getValue(), 1,
                    0, request.toString()));
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[SocketCommand.HEADER_SIZE];
            in.readFully(header);
            // Bytes 0-1 hold the big-endian frame length, which includes the 24-byte header; for
            // example, 0x01 0x2C gives 300, which leaves 276 body bytes to read.
            int length = ((header[0] & 0xFF) << 8) + (header[1] & 0xFF);
            long errorCode = 0;
            // Bytes 8-11 hold the big-endian error code; the body is still read in full before the
            // code is checked.
            for (int i = 8; i < 12; ++i) {
                errorCode = (errorCode << 8) + (header[i] & 0xFF);
            }
            byte[] data = new byte[length - SocketCommand.HEADER_SIZE];
            in.readFully(data);
            if (errorCode != 0) {
                DTLog.e("sis error code:" + errorCode);
                return;
            }

            JSONArray list = new JSONObject(new String(data, "UTF8")).getJSONArray("iplist");
            SdkEnvironment environment = SdkEnvironment.getInstance();
            environment.ipList.clear();
            for (int i = 0; i < list.length(); ++i) {
                environment.ipList.add(list.getString(i));
            }
            environment.saveFile();
            DTLog.d("sis==ipList:" + environment.ipList);
        } catch (Exception e) {
            DTLog.e("sis==connect " + ip + ":" + port + " error: " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
