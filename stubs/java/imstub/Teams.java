package imstub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stub's teams (groups) and their members.
 */
final class Teams {
	static final class Team {
		long id;
		long owner;
		String name = "";
		String coreinfo = "";
		String exinfo = "";
		int type;
		int maxcount = 100;
		final List<Long> members = new CopyOnWriteArrayList<>();
	}

	final Map<Long, Team> byId = new ConcurrentHashMap<>();

	Team get(long id) {
		return byId.get(id);
	}
}
