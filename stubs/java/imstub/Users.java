package imstub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Accounts and user info: register, login (by cid or uid), password, setup id and settings,
 * heartbeat, cid/uid lookups and the users' base info and custom info (exinfo).
 */
final class Users {
	private static final AtomicLong nextSid = new AtomicLong(1);
	private static final AtomicLong nextSetupId = new AtomicLong(System.currentTimeMillis());
	private static final SecureRandom random = new SecureRandom();
	private static final AtomicLong lastUid = new AtomicLong(10000);

	private Users() {
	}

	static void install(StubServer s) {
		// setup id -> uid of the user last logged in on that setup
		Map<Long, Long> setupUsers = new ConcurrentHashMap<>();
		// {cid, password, appkey, exinfo?}; an empty cid asks for a generated one
		s.on(CommandType.IM_CMD_USER_REGISTER.getValue(), (c, body) -> {
			String cid = body.optString("cid", "");
			boolean oneKey = cid.isEmpty();
			Accounts.User u = new Accounts.User();
			synchronized (s.accounts) {
				if (!oneKey && s.accounts.find(cid) != null) {
					throw new StubServer.StubError(9, "cid " + cid + " exists");
				}
				u.uid = newUid(s.accounts);
				u.cid = oneKey ? newCid(s.accounts, u.uid) : cid;
				u.password = body.getString("password");
				u.exinfo = body.optString("exinfo", "");
				s.accounts.add(u);
			}
			JSONObject reply = login(s, c, u);
			if (oneKey) {
				reply.put("cid", u.cid);
			}
			return reply;
		});
		// {cid, password, appkey, usertype}
		s.on(CommandType.IM_CMD_USER_LOGIN.getValue(), (c, body) -> {
			String cid = body.optString("cid", "");
			Accounts.User u = s.accounts.find(cid);
			if (u == null) {
				throw new StubServer.StubError(108, "cid " + cid + " unknown");
			}
			return login(s, c, checkPassword(u, body.optString("password")));
		});
		// {uid, password, appkey, usertype, setupid?}
		s.on(CommandType.IM_CMD_USER_LOGIN_BY_UID.getValue(), (c, body) -> {
			long uid = body.optLong("uid");
			if (uid == 0 && body.has("setupid")) {
				uid = setupUsers.getOrDefault(body.getLong("setupid"), 0L);
			}
			Accounts.User u = s.accounts.get(uid);
			if (u == null) {
				throw new StubServer.StubError(108, "uid " + uid + " unknown");
			}
			return login(s, c, checkPassword(u, body.optString("password")));
		});
		// {oldpassword, newpassword}
		s.on(CommandType.IM_CMD_USER_CHANGE_PASSWORD.getValue(), (c, body) -> {
			Accounts.User u = me(s, c);
			checkPassword(u, body.optString("oldpassword"));
			u.password = body.getString("newpassword");
			return new JSONObject();
		});
		s.on(CommandType.IM_CMD_APP_GET_SETUP_ID.getValue(), (c, body) -> {
			long setupId = nextSetupId.getAndIncrement();
			setupUsers.put(setupId, me(s, c).uid);
			return new JSONObject().put("setupid", setupId);
		});
		// {setupid}
		s.on(CommandType.IM_CMD_APP_GET_SETTINGS.getValue(), (c, body) -> {
			setupUsers.put(body.getLong("setupid"), me(s, c).uid);
			return new JSONObject().put("setupid", body.getLong("setupid"));
		});
		s.on(CommandType.IM_CMD_SESSION_HEARTBEAT.getValue(), (c, body) -> new JSONObject());
		// {cidlist} -> {uid: the first uid, uidlist}; 102 when a cid is unknown
		s.on(CommandType.IM_CMD_USER_GET_UID.getValue(), (c, body) -> {
			JSONArray cids = body.getJSONArray("cidlist");
			JSONArray uids = new JSONArray();
			for (int i = 0; i < cids.length(); i++) {
				Accounts.User u = s.accounts.find(cids.getString(i));
				if (u == null) {
					throw new StubServer.StubError(102, "cid " + cids.getString(i) + " unknown");
				}
				uids.put(u.uid);
			}
			JSONObject reply = new JSONObject().put("uidlist", uids);
			if (uids.length() > 0) {
				reply.put("uid", uids.getLong(0));
			}
			return reply;
		});
		// {uidlist, keys} -> {infolist: [{uid, cid, baseinfo (Base64), exinfo}]}; unknown uids
		// are left out, and so are the users that no longer fit in the frame
		s.on(CommandType.IM_CMD_USER_GET_INFO.getValue(), (c, body) -> {
			JSONArray uids = body.getJSONArray("uidlist");
			Set<String> keys = new HashSet<>();
			JSONArray keyList = body.optJSONArray("keys");
			for (int i = 0; keyList != null && i < keyList.length(); i++) {
				keys.add(keyList.getString(i));
			}
			JSONArray infolist = new JSONArray();
			JSONObject reply = new JSONObject().put("infolist", infolist);
			for (int i = 0; i < uids.length(); i++) {
				Accounts.User u = s.accounts.get(uids.getLong(i));
				if (u == null) {
					continue;
				}
				JSONObject info = new JSONObject().put("uid", u.uid).put("cid", u.cid);
				if (keys.contains("baseinfo")) {
					info.put("baseinfo", Base64.getEncoder()
							.encodeToString(u.baseinfo.getBytes(StandardCharsets.UTF_8)));
				}
				if (keys.contains("exinfo")) {
					info.put("exinfo", u.exinfo);
				}
				infolist.put(info);
				if (size(reply) > Frame.MAX - Frame.HEADER) {
					infolist.remove(infolist.length() - 1);
					break;
				}
			}
			return reply;
		});
		// {baseinfo (plain JSON text)} and/or {exinfo} for the logged-in user
		s.on(CommandType.IM_CMD_USER_SET_INFO.getValue(), (c, body) -> {
			Accounts.User u = me(s, c);
			if (body.has("baseinfo")) {
				u.baseinfo = body.getString("baseinfo");
			}
			if (body.has("exinfo")) {
				u.exinfo = body.getString("exinfo");
			}
			return new JSONObject();
		});
		// {cidlist, appkey} -> {infolist: [{cid}]} for the cids that exist
		s.on(CommandType.IM_CMD_USER_CHECK_CID_EXIST.getValue(), (c, body) -> {
			JSONArray cids = body.getJSONArray("cidlist");
			JSONArray infolist = new JSONArray();
			for (int i = 0; i < cids.length(); i++) {
				if (s.accounts.find(cids.getString(i)) != null) {
					infolist.put(new JSONObject().put("cid", cids.getString(i)));
				}
			}
			return new JSONObject().put("infolist", infolist);
		});
	}

	/**
	 * Logs the connection in as u. Other live connections of u first get a login-conflict push.
	 */
	private static JSONObject login(StubServer s, StubServer.Conn c, Accounts.User u)
			throws JSONException {
		// so that the push reaches only the other connections
		c.uid = 0;
		s.push(u.uid, CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue(), 0, new JSONObject());
		c.uid = u.uid;
		byte[] token = new byte[16];
		random.nextBytes(token);
		StringBuilder httptoken = new StringBuilder();
		for (byte b : token) {
			httptoken.append(String.format("%02x", b));
		}
		return new JSONObject().put("uid", u.uid).put("sid", nextSid.getAndIncrement())
				.put("httptoken", httptoken.toString());
	}

	private static Accounts.User checkPassword(Accounts.User u, String password)
			throws StubServer.StubError {
		if (!u.password.equals(password)) {
			throw new StubServer.StubError(100, "wrong password");
		}
		return u;
	}

	private static Accounts.User me(StubServer s, StubServer.Conn c) throws StubServer.StubError {
		Accounts.User u = s.accounts.get(c.uid);
		if (u == null) {
			throw new StubServer.StubError(1, "not logged in");
		}
		return u;
	}

	/**
	 * A free uid; uid & 15 == 6 is kept for customer-service accounts. Call with accounts locked.
	 * Uids go on across servers in one process, as the SDK keeps cid/uid pairs app-wide.
	 */
	private static long newUid(Accounts accounts) {
		long uid = lastUid.incrementAndGet();
		while (accounts.get(uid) != null || (uid & 15) == 6) {
			uid = lastUid.incrementAndGet();
		}
		return uid;
	}

	/** A free cid for a one-key registration. Call with accounts locked. */
	private static String newCid(Accounts accounts, long uid) {
		String cid = "u" + uid;
		for (int n = 1; accounts.find(cid) != null; n++) {
			cid = "u" + uid + "x" + n;
		}
		return cid;
	}

	private static int size(JSONObject json) {
		return json.toString().getBytes(StandardCharsets.UTF_8).length;
	}
}
