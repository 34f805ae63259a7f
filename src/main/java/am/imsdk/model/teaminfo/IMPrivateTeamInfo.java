package am.imsdk.model.teaminfo;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One team's info and member uids, saved in a file named by the team ID.
 */
public final class IMPrivateTeamInfo extends BaseLocalFile
{
	public enum TeamType
	{
		/**
		 * Unknown stands for any value the server sends that no type has.
		 */
		Group(0), Unknown(-1);
		
		private final int mValue;
		
		TeamType(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return mValue;
		}
		
		/**
		 * Unknown for a value no type has.
		 */
		public static TeamType fromInt(int value)
		{
			for (TeamType type : values())
			{
				if (type.mValue == value)
				{
					return type;
				}
			}
			return Unknown;
		}
	}
	
	public long mTeamID;
	public TeamType mTeamType = TeamType.Group;
	public String mTeamName = "";
	public long mFounderUID;
	public long mOwnerUID;
	public String mCoreInfo = "";
	public String mExInfo = "";
	public int mMaxCount;
	private ArrayList mUIDList = new ArrayList();
	
	public IMPrivateTeamInfo()
	{
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		// Team ID 0 gives no file name.
		if (mTeamID == 0)
		{
			return false;
		}
		mLocalFileName = String.valueOf(mTeamID);
		return true;
	}
	
	/**
	 * Reads one team's entry of a reply: uid (the founder, also taken as owner), teamid, teamname,
	 * maxcount, and the optional teamtype, coreinfo and exinfo. Absent optional keys keep their
	 * values.
	 */
	public void parseServerData(JSONObject json) throws JSONException
	{
		// A missing required key throws JSONException; fields set before it keep their new values.
		mTeamID = json.getLong("teamid");
		mFounderUID = json.getLong("uid");
		// This reply gives no separate owner, so the founder is taken as owner.
		mOwnerUID = mFounderUID;
		mTeamName = json.getString("teamname");
		mMaxCount = json.getInt("maxcount");
		if (json.has("teamtype"))
		{
			mTeamType = TeamType.fromInt(json.getInt("teamtype"));
		}
		if (json.has("coreinfo"))
		{
			mCoreInfo = json.getString("coreinfo");
		}
		if (json.has("exinfo"))
		{
			mExInfo = json.getString("exinfo");
		}
	}
	
	/**
	 * The member uids (Long).
	 */
	public ArrayList getUIDList()
	{
		// The live list, not a copy; changes here change the team info.
		return mUIDList;
	}
	
	public void setUIDList(ArrayList uidList)
	{
		// Copied so later changes to the caller's list do not reach this team.
		mUIDList = new ArrayList(uidList);
	}
	
	/**
	 * The members' custom user IDs; members whose ID is not known yet are left out.
	 */
	public ArrayList<String> getCustomUserIDsList()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (Object uid : mUIDList)
		{
			// Elements must be Long; anything else fails the cast.
			String customUserID = IMUsersMgr.getInstance().getCustomUserID((Long) uid);
			// "" means the uid has no known custom user ID yet.
			if (customUserID.length() > 0)
			{
				result.add(customUserID);
			}
		}
		return result;
	}
}
