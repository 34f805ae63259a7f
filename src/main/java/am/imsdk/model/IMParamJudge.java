package am.imsdk.model;

/**
 * Checks of the parameters the public API takes. A failed check leaves its reason in
 * getLastError().
 */
public final class IMParamJudge
{
	/**
	 * One reason is shared by every check and overwritten by the next failure. A passing check
	 * leaves the previous reason in place.
	 */
	private static String sLastError = "";
	
	private IMParamJudge()
	{
	}
	
	public static String getLastError()
	{
		return sLastError;
	}
	
	public static void setLastError(String lastError)
	{
		sLastError = lastError;
	}
	
	/**
	 * 1 to 64 characters without white space.
	 */
	public static boolean isAppKeyLegal(String appKey)
	{
		return isWordLegal(appKey, 64, "appKey");
	}
	
	/**
	 * 1 to 64 characters without white space; "" is not legal.
	 */
	public static boolean isCustomUserIDLegal(String customUserID)
	{
		return isWordLegal(customUserID, 64, "customUserID");
	}
	
	/**
	 * A customer-service ID is the agent's custom user ID, so the same rule applies.
	 */
	public static boolean isCustomerServiceIDLegal(String customerServiceID)
	{
		return isWordLegal(customerServiceID, 64, "customerServiceID");
	}
	
	/**
	 * 1 to 32 characters.
	 */
	public static boolean isPasswordLegal(String password)
	{
		return isTextLegal(password, 32, "password");
	}
	
	/**
	 * 1 to 256 characters without white space.
	 */
	public static boolean isFileIDLegal(String fileID)
	{
		return isWordLegal(fileID, 256, "fileID");
	}
	
	/**
	 * A group ID is a team ID as text: legal only when Long.parseLong accepts it.
	 */
	public static boolean isGroupIDLegal(String groupID)
	{
		if (groupID == null)
		{
			sLastError = "groupID is null";
			return false;
		}
		
		try
		{
			// Only whether it parses matters. 0 and negative numbers pass here, unlike in
			// isTeamIDLegal.
			Long.parseLong(groupID);
		}
		catch (NumberFormatException e)
		{
			sLastError = "groupID is illegal: " + groupID;
			return false;
		}
		return true;
	}
	
	public static boolean isTeamIDLegal(long teamID)
	{
		if (teamID <= 0)
		{
			sLastError = "teamID is illegal: " + teamID;
			return false;
		}
		return true;
	}
	
	/**
	 * 1 to 64 characters.
	 */
	public static boolean isGroupNameLegal(String groupName)
	{
		return isTextLegal(groupName, 64, "groupName");
	}
	
	/**
	 * 1 to 4096 characters.
	 */
	public static boolean isIMTextLegal(String text)
	{
		return isTextLegal(text, 4096, "text");
	}
	
	/**
	 * Up to 1024 characters; "" clears the info and is legal.
	 */
	public static boolean isCustomUserInfoLegal(String customUserInfo)
	{
		if (customUserInfo == null)
		{
			sLastError = "customUserInfo is null";
			return false;
		}
		// This is only an upper bound: unlike isTextLegal, an empty string passes.
		if (customUserInfo.length() > 1024)
		{
			sLastError = "customUserInfo is too long";
			return false;
		}
		return true;
	}
	
	private static boolean isTextLegal(String text, int maxLength, String name)
	{
		if (text == null)
		{
			sLastError = name + " is null";
			return false;
		}
		// The checks run null, then empty, then too long, so the reason names the first one that
		// fails.
		if (text.length() == 0)
		{
			sLastError = name + " is empty";
			return false;
		}
		if (text.length() > maxLength)
		{
			sLastError = name + " is too long";
			return false;
		}
		return true;
	}
	
	private static boolean isWordLegal(String word, int maxLength, String name)
	{
		// Length is checked before white space, so a 70-character appKey with a space reports "too
		// long".
		if (!isTextLegal(word, maxLength, name))
		{
			return false;
		}
		for (int i = 0; i < word.length(); i++)
		{
			// Tabs and line breaks count as white space too, not only spaces.
			if (Character.isWhitespace(word.charAt(i)))
			{
				sLastError = name + " contains white space";
				return false;
			}
		}
		return true;
	}
}
