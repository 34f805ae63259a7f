package imstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the IM service the SDK talks to: a TCP port speaking the frame protocol
 * (see Frame) and an HTTP port, with all state kept in memory.
 */
public class StubServer {
	public interface Handler {
		JSONObject handle(Conn c, JSONObject body) throws Exception;
	}

	/** Thrown by a handler to reply with this error code and body {"error": msg}. */
	public static class StubError extends Exception {
		final int code;

		public StubError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final int wantTcpPort;
	private final int wantHttpPort;
	final Accounts accounts = new Accounts();
	final Teams teams = new Teams();
	private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
	// parts register HTTP handlers in the constructor, before start() creates the HTTP server
	private final Map<String, HttpHandler> httpHandlers = new ConcurrentHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private ServerSocket server;
	private HttpServer httpServer;

	public StubServer(int tcpPort, int httpPort) {
		this.wantTcpPort = tcpPort;
		this.wantHttpPort = httpPort;
		// SIS: the IM addresses for an app key, which is this server itself
		on(CommandType.IM_CMD_SIS_GET_IP_LIST.getValue(), (c, body) -> new JSONObject()
				.put("iplist", new JSONArray().put("127.0.0.1:" + tcpPort())));
		// each part of the service registers its handlers here
		Users.install(this);
		TeamsPart.install(this);
		Messages.install(this);
		Service.install(this);
		Relations.install(this);
		Around.install(this);
		Community.install(this);
		Files.install(this);
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(wantTcpPort, 50, lo);
		httpServer = HttpServer.create(new InetSocketAddress(lo, wantHttpPort), 0);
		httpHandlers.forEach(httpServer::createContext);
		httpServer.start();
		Thread t = new Thread(this::acceptLoop, "stub-accept");
		t.setDaemon(true);
		t.start();
	}

	public int tcpPort() {
		return server.getLocalPort();
	}

	public int httpPort() {
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		httpServer.stop(0);
		for (Conn c : conns) {
			c.close();
		}
	}

	void on(int cmdType, Handler h) {
		handlers.put(cmdType, h);
	}

	void http(String path, HttpHandler h) {
		httpHandlers.put(path, h);
	}

	/** Closes the live connections logged in as uid, as a network drop would. */
	public void disconnect(long uid) {
		for (Conn c : conns) {
			if (c.uid == uid) {
				c.close();
			}
		}
	}

	/** Sends a seq-0 frame to every live connection logged in as uid. */
	void push(long uid, int cmdType, long param, JSONObject body) {
		for (Conn c : conns) {
			if (c.uid == uid) {
				try {
					c.send(new Frame(cmdType, 0, param, uid, body));
				} catch (IOException e) {
					c.close();
				}
			}
		}
	}

	Frame handle(Conn c, Frame req) {
		Frame reply = new Frame(req.cmdType, req.seq, 0, 0, null);
		Handler h = handlers.get(req.cmdType);
		try {
			if (h == null) {
				throw new StubError(1, "unknown command " + req.cmdType);
			}
			reply.body = h.handle(c, req.body == null ? new JSONObject() : req.body);
		} catch (StubError e) {
			reply.errorCode = e.code;
			reply.body = error(e.getMessage());
		} catch (Exception e) {
			reply.errorCode = 1;
			reply.body = error(e.toString());
		}
		reply.uid = c.uid;
		return reply;
	}

	private static JSONObject error(String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("error", msg);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return o;
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn(server.accept());
				conns.add(c);
				Thread t = new Thread(c::run, "stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// server closed, or one accept failed
			}
		}
	}

	public class Conn {
		final Socket socket;
		final OutputStream out;
		volatile long uid;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(Frame f) throws IOException {
			out.write(f.encode());
			out.flush();
		}

		void close() {
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void run() {
			try {
				InputStream in = socket.getInputStream();
				Frame req;
				while ((req = Frame.read(in)) != null) {
					send(handle(this, req));
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		int http = args.length > 1 ? Integer.parseInt(args[1]) : 9180;
		StubServer s = new StubServer(tcp, http);
		s.start();
		System.out.println("stub server: tcp " + s.tcpPort() + " http " + s.httpPort());
		// the accept thread is a daemon; keep the JVM alive until killed
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
