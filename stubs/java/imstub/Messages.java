package imstub;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Message routing: a user message is pushed to the recipient's live connections, a team message
 * to every other member's. Nothing is kept for users who are offline.
 */
public final class Messages {
	private Messages() {
	}

	static void install(StubServer s) {
		AtomicLong lastMsgId = new AtomicLong();

		s.on(CommandType.IM_CMD_IM_SEND_USER_MSG.getValue(), (c, body) -> {
			long to = body.getLong("touid");
			if (s.accounts.get(to) == null) {
				throw new StubServer.StubError(102, "uid " + to + " unknown");
			}
			JSONObject reply = accept(c, lastMsgId);
			s.push(to, CommandType.IM_PUSH_CMD_IM_USER_MSG.getValue(), 0,
					message(c, body, reply).put("touid", to));
			return reply;
		});

		s.on(CommandType.IM_CMD_IM_SEND_TEAM_MSG.getValue(), (c, body) -> {
			long teamId = body.getLong("teamid");
			Teams.Team team = s.teams.get(teamId);
			if (team == null) {
				throw new StubServer.StubError(102, "team " + teamId + " unknown");
			}
			if (!team.members.contains(c.uid)) {
				throw new StubServer.StubError(1, "not a member of team " + teamId);
			}
			JSONObject reply = accept(c, lastMsgId);
			JSONObject push = message(c, body, reply).put("teamid", teamId);
			for (long member : team.members) {
				if (member != c.uid) {
					s.push(member, CommandType.IM_PUSH_CMD_IM_TEAM_MSG.getValue(), 0, push);
				}
			}
			return reply;
		});
	}

	/**
	 * Pushes a system message {content, sendtime} to the live connections of the user with this
	 * custom user ID; nothing in the protocol asks for one, so tests call this.
	 */
	public static void pushSystemMsg(StubServer s, String cid, String content) throws JSONException {
		s.push(s.accounts.find(cid).uid, CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), 0,
				new JSONObject().put("content", content).put("sendtime", now()));
	}

	/** The reply to a sent message: a new msgid and the server's send time. */
	private static JSONObject accept(StubServer.Conn c, AtomicLong lastMsgId) throws Exception {
		if (c.uid == 0) {
			throw new StubServer.StubError(1, "not logged in");
		}
		return new JSONObject().put("msgid", lastMsgId.incrementAndGet()).put("sendtime", now());
	}

	/** The push body both message kinds share; the caller adds touid or teamid. */
	private static JSONObject message(StubServer.Conn c, JSONObject body, JSONObject reply)
			throws JSONException {
		return new JSONObject().put("fromuid", c.uid).put("type", body.getInt("type"))
				.put("content", body.optString("content")).put("msgid", reply.getLong("msgid"))
				.put("sendtime", reply.getLong("sendtime"));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
