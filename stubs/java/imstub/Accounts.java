package imstub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub's users: uid, custom user ID (cid), password and the info the SDK stores per user.
 */
final class Accounts {
	static final class User {
		long uid;
		String cid;
		String password;
		// plain JSON text {"n": nickname, "p": photo file id}
		String baseinfo = "{}";
		// the user's custom user info
		String exinfo = "";
	}

	final Map<Long, User> byUid = new ConcurrentHashMap<>();
	final Map<String, User> byCid = new ConcurrentHashMap<>();

	User get(long uid) {
		return byUid.get(uid);
	}

	User find(String cid) {
		return byCid.get(cid);
	}

	synchronized void add(User u) {
		byUid.put(u.uid, u);
		byCid.put(u.cid, u);
	}
}
