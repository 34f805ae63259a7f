package imstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Customer service and service numbers, as a deployment configures them in stubs/service.json.
 * Each agent and each service number is also an account: agents get uids with uid & 15 == 6,
 * service numbers any other uid.
 */
final class Service {
	private static final String FILE = "stubs/service.json";
	// agent and service-number uids are taken from here up, clear of registered users
	private static final long FIRST_UID = 900_000_000L;

	private Service() {
	}

	static void install(StubServer s) {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(FILE).toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(FILE + ": " + e, e);
		}
		Map<Long, JSONObject> agents = new LinkedHashMap<>();
		Map<Long, JSONObject> numbers = new LinkedHashMap<>();
		long csVersion = 0;
		try {
			JSONArray list = data.getJSONArray("agents");
			for (int i = 0; i < list.length(); i++) {
				JSONObject a = list.getJSONObject(i);
				long uid = addAccount(s.accounts, a, true, a.getString("nickname"));
				agents.put(uid, new JSONObject().put("csid", uid).put("cid", a.getString("cid"))
						.put("nickname", a.getString("nickname")).put("email", a.getString("email"))
						.put("v", a.getLong("version")));
				csVersion = Math.max(csVersion, a.getLong("version"));
			}
			list = data.getJSONArray("services");
			for (int i = 0; i < list.length(); i++) {
				JSONObject n = list.getJSONObject(i);
				long uid = addAccount(s.accounts, n, false, n.getString("snname"));
				numbers.put(uid, new JSONObject().put("uid", uid).put("cid", n.getString("cid"))
						.put("snname", n.getString("snname")).put("desc", n.getString("desc"))
						.put("fid", n.getString("fid")));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(FILE + ": " + e, e);
		}
		long version = csVersion;

		s.on(CommandType.IM_CMD_CS_GET_VERSION.getValue(), (c, body) -> new JSONObject().put("csver", version));

		// the agents changed since the client's version
		s.on(CommandType.IM_CMD_CS_GET_LIST.getValue(), (c, body) -> {
			long since = body.optLong("version");
			JSONArray list = new JSONArray();
			for (JSONObject a : agents.values()) {
				if (a.getLong("v") > since) {
					list.put(new JSONObject().put("csid", a.getLong("csid")).put("v", a.getLong("v")));
				}
			}
			return new JSONObject().put("csidverlist", list);
		});

		s.on(CommandType.IM_CMD_CS_GET_INFO.getValue(), (c, body) -> {
			JSONObject reply = new JSONObject().put("csinfolist", lookup(agents, body.getJSONArray("uidlist")));
			if (reply.getJSONArray("csinfolist").length() > 0) {
				reply.put("uid", reply.getJSONArray("csinfolist").getJSONObject(0).getLong("csid"));
			}
			return reply;
		});

		s.on(CommandType.IM_CMD_GET_SERVICE_INFO.getValue(),
				(c, body) -> new JSONObject().put("snlist", lookup(numbers, body.getJSONArray("uidlist"))));
	}

	/** The entries for these uids, in request order; 115 if one is not in the map. */
	private static JSONArray lookup(Map<Long, JSONObject> entries, JSONArray uids) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < uids.length(); i++) {
			JSONObject entry = entries.get(uids.getLong(i));
			if (entry == null) {
				throw new StubServer.StubError(115, "uid " + uids.getLong(i) + " is not a customer-service or service account");
			}
			list.put(entry);
		}
		return list;
	}

	/** Registers the account for an agent (agent true) or a service number; returns its uid. */
	private static long addAccount(Accounts accounts, JSONObject o, boolean agent, String nickname)
			throws JSONException {
		long uid = FIRST_UID;
		while (accounts.get(uid) != null || ((uid & 15) == 6) != agent) {
			uid++;
		}
		Accounts.User u = new Accounts.User();
		u.uid = uid;
		u.cid = o.getString("cid");
		u.password = o.getString("password");
		u.baseinfo = new JSONObject().put("n", nickname).toString();
		accounts.add(u);
		return uid;
	}
}
