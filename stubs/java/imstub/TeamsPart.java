package imstub;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Teams (groups): list, info and members, and the owner's writes: create, delete, add and remove
 * members, set name and custom info. A member may remove himself (quit). The notices members get
 * are team messages the client sends through the Messages part.
 */
public final class TeamsPart {
	private TeamsPart() {
	}

	static void install(StubServer s) {
		AtomicLong lastTeamId = new AtomicLong(1000);

		// {uid} -> {teamidlist}: the teams the user belongs to
		s.on(CommandType.IM_CMD_TEAM_GET_ALL.getValue(), (c, body) -> {
			long uid = body.optLong("uid", c.uid);
			JSONArray ids = new JSONArray();
			for (Teams.Team t : s.teams.byId.values()) {
				if (t.members.contains(uid)) {
					ids.put(t.id);
				}
			}
			return new JSONObject().put("teamidlist", ids);
		});

		// {teamidlist} -> {teaminfolist}; unknown ids are left out
		s.on(CommandType.IM_CMD_TEAM_GET_INFO.getValue(), (c, body) -> {
			JSONArray ids = body.optJSONArray("teamidlist");
			JSONArray infos = new JSONArray();
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Teams.Team t = s.teams.get(ids.getLong(i));
				if (t != null) {
					infos.put(info(t));
				}
			}
			return new JSONObject().put("teaminfolist", infos);
		});

		// {teamid} -> {members}
		s.on(CommandType.IM_CMD_TEAM_GET_MEMBERS.getValue(), (c, body) -> {
			Teams.Team t = team(s, body);
			return new JSONObject().put("members", new JSONArray(t.members));
		});

		// {teamname, teamtype} -> the new team's info; the caller owns it and is its one member
		s.on(CommandType.IM_CMD_TEAM_CREATE.getValue(), (c, body) -> {
			loggedIn(c);
			Teams.Team t = new Teams.Team();
			t.owner = c.uid;
			t.name = body.optString("teamname");
			t.type = body.optInt("teamtype");
			t.members.add(c.uid);
			synchronized (s.teams) {
				do {
					t.id = lastTeamId.incrementAndGet();
				} while (s.teams.byId.containsKey(t.id));
				s.teams.byId.put(t.id, t);
			}
			return info(t);
		});

		// {teamid}: owner only
		s.on(CommandType.IM_CMD_TEAM_DELETE.getValue(), (c, body) -> {
			Teams.Team t = owned(s, c, body);
			s.teams.byId.remove(t.id);
			return new JSONObject();
		});

		// {teamid, uid}: owner only
		s.on(CommandType.IM_CMD_TEAM_ADD_MEMBER.getValue(), (c, body) -> {
			Teams.Team t = owned(s, c, body);
			long uid = body.getLong("uid");
			if (s.accounts.get(uid) == null) {
				throw new StubServer.StubError(102, "uid " + uid + " unknown");
			}
			synchronized (t) {
				if (t.members.contains(uid)) {
					throw new StubServer.StubError(112, "already a member");
				}
				if (t.members.size() >= t.maxcount) {
					throw new StubServer.StubError(5, "team is full");
				}
				t.members.add(uid);
			}
			return new JSONObject();
		});

		// {teamid, uid}: the owner removes another member, or a member removes himself
		s.on(CommandType.IM_CMD_TEAM_REMOVE_MEMBER.getValue(), (c, body) -> {
			loggedIn(c);
			Teams.Team t = team(s, body);
			long uid = body.getLong("uid");
			boolean quit = uid == c.uid && uid != t.owner;
			boolean byOwner = c.uid == t.owner && uid != t.owner;
			if (!quit && !byOwner) {
				throw new StubServer.StubError(1, "not allowed");
			}
			if (!t.members.remove(uid)) {
				throw new StubServer.StubError(112, "not a member");
			}
			return new JSONObject();
		});

		// {teamid, teamname?, exinfo?}: owner only
		s.on(CommandType.IM_CMD_TEAM_SET_INFO.getValue(), (c, body) -> {
			Teams.Team t = owned(s, c, body);
			if (body.has("teamname")) {
				t.name = body.getString("teamname");
			}
			if (body.has("exinfo")) {
				t.exinfo = body.getString("exinfo");
			}
			return new JSONObject();
		});
	}

	private static JSONObject info(Teams.Team t) throws JSONException {
		return new JSONObject().put("uid", t.owner).put("teamid", t.id).put("teamname", t.name)
				.put("maxcount", t.maxcount).put("teamtype", t.type).put("coreinfo", t.coreinfo)
				.put("exinfo", t.exinfo);
	}

	private static void loggedIn(StubServer.Conn c) throws StubServer.StubError {
		if (c.uid == 0) {
			throw new StubServer.StubError(1, "not logged in");
		}
	}

	private static Teams.Team team(StubServer s, JSONObject body) throws Exception {
		long id = body.getLong("teamid");
		Teams.Team t = s.teams.get(id);
		if (t == null) {
			throw new StubServer.StubError(102, "team " + id + " unknown");
		}
		return t;
	}

	private static Teams.Team owned(StubServer s, StubServer.Conn c, JSONObject body) throws Exception {
		loggedIn(c);
		Teams.Team t = team(s, body);
		if (t.owner != c.uid) {
			throw new StubServer.StubError(1, "not the owner of team " + t.id);
		}
		return t;
	}
}
