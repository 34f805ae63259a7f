package imstub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Friends and blacklists, as uid sets per user. Friendship is mutual: the agreeing side's add
 * (and either side's delete) changes both users' lists. A blacklist is one user's own.
 * Requests: {type: 1 friends | 2 blacklist, uid} for add and delete, {type} for the list,
 * which replies {uidlist}.
 */
final class Relations {
	private static final int FRIENDS = 1;
	private static final int BLACKLIST = 2;

	private final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
	private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<>();

	private Relations() {
	}

	static void install(StubServer s) {
		Relations r = new Relations();

		s.on(CommandType.IM_CMD_RELATION_ADD.getValue(), (c, body) -> {
			int type = type(body);
			long target = target(s, c, body);
			synchronized (r) {
				if (type == FRIENDS) {
					set(r.friends, c.uid).add(target);
					set(r.friends, target).add(c.uid);
				} else {
					set(r.blacklists, c.uid).add(target);
				}
			}
			return new JSONObject();
		});

		s.on(CommandType.IM_CMD_RELATION_DELETE.getValue(), (c, body) -> {
			int type = type(body);
			long target = target(s, c, body);
			synchronized (r) {
				if (type == FRIENDS) {
					set(r.friends, c.uid).remove(target);
					set(r.friends, target).remove(c.uid);
				} else {
					set(r.blacklists, c.uid).remove(target);
				}
			}
			return new JSONObject();
		});

		s.on(CommandType.IM_CMD_RELATION_GET_LIST.getValue(), (c, body) -> {
			int type = type(body);
			loggedIn(c);
			JSONArray uids = new JSONArray();
			synchronized (r) {
				for (long uid : set(type == FRIENDS ? r.friends : r.blacklists, c.uid)) {
					uids.put(uid);
				}
			}
			return new JSONObject().put("uidlist", uids);
		});
	}

	private static int type(JSONObject body) throws Exception {
		int type = body.getInt("type");
		if (type != FRIENDS && type != BLACKLIST) {
			throw new StubServer.StubError(1, "unknown relation type " + type);
		}
		return type;
	}

	/** The other user of an add or delete: known, a common user, and not oneself. */
	private static long target(StubServer s, StubServer.Conn c, JSONObject body) throws Exception {
		loggedIn(c);
		long target = body.getLong("uid");
		if (s.accounts.get(target) == null) {
			throw new StubServer.StubError(102, "uid " + target + " unknown");
		}
		if ((target & 15) == 6) {
			throw new StubServer.StubError(110, "uid " + target + " isn't a common user");
		}
		if (target == c.uid) {
			throw new StubServer.StubError(1, "relation with oneself");
		}
		return target;
	}

	private static void loggedIn(StubServer.Conn c) throws Exception {
		if (c.uid == 0) {
			throw new StubServer.StubError(1, "not logged in");
		}
	}

	private static Set<Long> set(Map<Long, Set<Long>> lists, long uid) {
		return lists.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
	}
}
