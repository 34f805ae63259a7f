package imstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import am.imsdk.command.CommandType;

/**
 * Users around a location: each user's last position is the one sent with their latest around
 * request; the reply lists the other users with a known position, nearest first, a page at a time.
 */
final class Around {
	/**
	 * Users per page. The SDK takes a page shorter than this as the last one; past the end the
	 * list is empty.
	 */
	static final int PAGE = 28;

	private Around() {
	}

	static void install(StubServer s) {
		// uid -> {longitude (xpos), latitude (ypos)}
		Map<Long, double[]> positions = new ConcurrentHashMap<>();

		// body {xpos, ypos, level, page}: "page" is how many users the client already holds
		// (it adds up the sizes of the pages it got), so the reply starts there
		s.on(CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue(), (c, body) -> {
			if (c.uid == 0) {
				throw new StubServer.StubError(1, "not logged in");
			}
			double x = body.getDouble("xpos");
			double y = body.getDouble("ypos");
			int from = Math.max(0, body.optInt("page"));
			positions.put(c.uid, new double[] {x, y});

			List<Map.Entry<Long, double[]>> others = new ArrayList<>();
			for (Map.Entry<Long, double[]> e : positions.entrySet()) {
				if (e.getKey() != c.uid) {
					others.add(e);
				}
			}
			others.sort((a, b) -> Double.compare(distance(x, y, a.getValue()), distance(x, y, b.getValue())));

			JSONArray list = new JSONArray();
			for (int i = from; i < others.size() && i < from + PAGE; i++) {
				Map.Entry<Long, double[]> e = others.get(i);
				list.put(new JSONObject().put("uid", e.getKey()).put("xpos", e.getValue()[0])
						.put("ypos", e.getValue()[1]));
			}
			return new JSONObject().put("userlocations", list);
		});
	}

	/** Great-circle distance in metres from (longitude x, latitude y) to a position. */
	static double distance(double x, double y, double[] to) {
		double lat1 = Math.toRadians(y);
		double lat2 = Math.toRadians(to[1]);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(to[0] - x);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
