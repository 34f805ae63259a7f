/*
 * Turns JSON replies about community topics, comments and batch operations into model objects, and
 * builds JSON request arrays from stats objects. Raw strings go through parseJsonObject, and the
 * parse methods then read one named array. Parsed items carry only user ids, so a caller fills a
 * uid-to-user map with parseUserInfosIntoMap and passes it to an attach method, which updates the
 * same list objects in place. JSON errors are printed and swallowed, so a caller may get null, a
 * partial list or default values instead of an exception.
 */
package am.imsdk.community.json;

import am.imsdk.community.dynamic.DynamicStats;
import am.imsdk.community.dynamic.DynamicStatsExt;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.CMTopicOptInfo;
import imsdk.data.community.CMUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//JSON序列化和反序列化工具
public final class CommunityJsonParser 
{
	/**
	 * Returns null both for a null or empty string and for text that fails to parse, so callers
	 * need only one null check.
	 */
	public static JSONObject parseJsonObject(String cmdString)
	{
		if(cmdString == null || cmdString.length() == 0)
		{
			return null;
		}
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(cmdString);
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
			DTLog.e("IMBroadcastReceiverUtils parseToJSONObject error! jsonstr="
					+ cmdString + " error=" + jsonException.getMessage());
		}
		return jsonObject;
	}
	
	//解析话题列表
	private static List<CMTopicInfo> parseTopicListFromJson(String cmdString)
	{
		// Parses the string first, so an empty or malformed string yields null.
		return parseTopicList(parseJsonObject(cmdString));
	}
	
	@SuppressWarnings("unchecked")
	public static List<CMTopicInfo> parseTopicList(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return null;
		}
		List<CMTopicInfo> topicList = null;
		try
		{
			if(!jsonObject.has("topiclists"))
			{
				return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("topiclists");
			topicList = new ArrayList<CMTopicInfo>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				CMTopicInfo topicinfo = new CMTopicInfo();
				topicinfo.setTopicId(object.getLong("topic_id"));
				topicinfo.setUid(object.getLong("uid"));
				topicinfo.setTopicTime(object.getLong("ctime"));
				if(object.has("comment_cnt"))
				{
					topicinfo.setCommentNums(object.getInt("comment_cnt"));
				}
				if(object.has("praise_cnt"))
				{
					topicinfo.setPraiseNums(object.getInt("praise_cnt"));
				}
				if(object.has("despise_cnt"))
				{
					topicinfo.setDespiseNums(object.getInt("despise_cnt"));
				}
				if(object.has("title"))
				{
					topicinfo.setTopicTitle(object.getString("title"));
				}
				if(object.has("txt"))
				{
					topicinfo.setTopicContent(object.getString("txt"));
				}
				if(object.has("images"))
				{
					JSONArray images = object.getJSONArray("images");
					String[] topicImage = new String[images.length()];
					for( int j = 0; j < images.length(); j++)
					{
						topicImage[j] = images.getString(j);
					}
					topicinfo.setTopicImages(topicImage);
				}
				// Drops topics marked deleted: del_flag 1 is skipped, while a missing flag, 0 or 2
				// keeps the topic.
				if(!object.has("del_flag") || (object.getInt("del_flag") != 1))
				{
					topicList.add(topicinfo);
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		
		return topicList;
	}

	@SuppressWarnings("unchecked")
	public static List<CMTopicInfo> parseTopicInfoList(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return null;
		}
		List<CMTopicInfo> topicList = null;
		try
		{
			if(!jsonObject.has("topicinfos"))
			{
				return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("topicinfos");
			topicList = new ArrayList<CMTopicInfo>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				CMTopicInfo topicinfo = new CMTopicInfo();
				topicinfo.setTopicId(object.getLong("topic_id"));
				topicinfo.setUid(object.getLong("uid"));
				topicinfo.setTopicTime(object.getLong("ctime"));
				if(object.has("comment_cnt"))
				{
					topicinfo.setCommentNums(object.getInt("comment_cnt"));
				}
				if(object.has("praise_cnt"))
				{
					topicinfo.setPraiseNums(object.getInt("praise_cnt"));
				}
				if(object.has("despise_cnt"))
				{
					topicinfo.setDespiseNums(object.getInt("despise_cnt"));
				}
				if(object.has("title"))
				{
					topicinfo.setTopicTitle(object.getString("title"));
				}
				if(object.has("txt"))
				{
					topicinfo.setTopicContent(object.getString("txt"));
				}
				if(object.has("images"))
				{
					JSONArray images = object.getJSONArray("images");
					String[] topicImage = new String[images.length()];
					for( int j = 0; j < images.length(); j++)
					{
						topicImage[j] = images.getString(j);
					}
					topicinfo.setTopicImages(topicImage);
				}
				if(!object.has("del_flag") || (object.getInt("del_flag") != 1))
				{
					topicList.add(topicinfo);
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		
		return topicList;
	}
	
	/**
	 * Looks up each topic's uid in the map and sets it as the creator; a uid missing from the map
	 * sets the creator to null. The same list is returned after being changed in place.
	 */
	public static List<CMTopicInfo> attachTopicCreators(
			List<CMTopicInfo> list, Map<Long, CMUserInfo> creatorMap)
	{
		for (CMTopicInfo topic : list)
		{
			CMUserInfo creater = creatorMap.get(topic.getUid());
			topic.setTopicCreator(creater);
		}
		return list;
	}
	
	/**
	 * Walks every comment in every group and sets its creator from the map by the comment's uid;
	 * an unknown uid gives a null creator.
	 */
	public static List<CMTopicCommInfo> attachCreatorsToTopicComms(
			List<CMTopicCommInfo> list, Map<Long, CMUserInfo> creatorMap)
	{
		for (CMTopicCommInfo topic : list)
		{
			for(int i = 0; i < topic.getComminfoList().size() ; i++)
			{
				CMUserInfo creater = creatorMap.get(topic.getComminfoList().get(i).getUid());
				topic.getComminfoList().get(i).setCommCreator(creater);
			}
		}
		return list;
	}
	
	
	/**
	 * Same lookup as attachTopicCreators, applied to a flat comment list.
	 */
	public static List<CMCommInfo> attachCommCreators(
			List<CMCommInfo> list, Map<Long, CMUserInfo> creatorMap)
	{
		for (CMCommInfo comm : list)
		{
            CMUserInfo creater = creatorMap.get(comm.getUid());
            comm.setCommCreator(creater);
		}
		return list;
	}
	
	/**
	 * The users in each operation list hold only a uid, as parseBatchOpts builds them. Custom id,
	 * head picture and nickname are copied from the map entry, and a user whose uid is absent
	 * keeps its current values instead of being cleared.
	 */
	public static List<CMTopicOptInfo> attachOptUserInfos(
			List<CMTopicOptInfo> list, Map<Long, CMUserInfo> creatorMap)
	{
		for (CMTopicOptInfo topic : list)
		{
			for(int i = 0; i < topic.getUserInfoList().size(); i++)
			{
				CMUserInfo optUser = topic.getUserInfoList().get(i);
				CMUserInfo src = creatorMap.get(optUser.getUid());
				if(null != src)
				{
					optUser.setCustomUserID(src.getCustomUserID());
					optUser.setHeadPicture(src.getHeadPicture());
					optUser.setNickname(src.getNickname());
				}
			}
		}
		return list;
	}
	
	/**
	 * Copies custom id, head picture and nickname onto each user found in the map by uid, and
	 * leaves users not in the map unchanged.
	 */
	public static List<CMUserInfo> attachUserInfos(
			List<CMUserInfo> list, Map<Long, CMUserInfo> creatorMap)
	{
		for (CMUserInfo infos : list)
		{
			CMUserInfo src = creatorMap.get(infos.getUid());
			if(null != src)
			{
				infos.setCustomUserID(src.getCustomUserID());
				infos.setHeadPicture(src.getHeadPicture());
				infos.setNickname(src.getNickname());
			}
		}
		return list;
	}

    /**
     * Builds one request per topic with at least one comment; topics with zero comments are left
     * out. Each request asks for the first page with time 0 and 20 items. For example, topics with
     * comment counts 3, 0 and 5 give a two-element array.
     */
    private static JSONArray buildTopicCommentRequests(List<CMTopicInfo> list,
                                                           int ntype)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< list.size(); i++)
        {
            if(list.get(i).getCommentNums() > 0)
            {
            	JSONObject jsonObject = new JSONObject();
            	try {
            		jsonObject.put("topicid", list.get(i).getTopicId());
            		jsonObject.put("ntype", ntype);
            		jsonObject.put("time", 0);
            		jsonObject.put("pagenum", 20);
            		jsonArray.put(jsonObject);
            	} catch (JSONException jsonException) {
            		jsonException.printStackTrace();
            	}
            }
        }
        return jsonArray;
    }
	
	/**
	 * Each stats entry gives one request, and an entry whose put fails is left out of the array.
	 */
	public static JSONArray buildTopicRequestArray(List<DynamicStats> list)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< list.size(); i++)
        {
        	JSONObject jsonObject = new JSONObject();
        	try {
				// The topicId of each DynamicStats is sent as the topic id, and its count is sent as
				// the page size.
				jsonObject.put("topicid", list.get(i).getTopicId());
				// The entry's status is sent as ntype and its timestamp as the paging time.
				jsonObject.put("ntype", list.get(i).getStatus());
				jsonObject.put("time", list.get(i).getTimestamp());
				jsonObject.put("pagenum", list.get(i).getCount());
				jsonArray.put(jsonObject);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
        }
        return jsonArray;
    }
	
	@SuppressWarnings("unchecked")
	public static List<CMTopicCommInfo> parseCommentLists(String cmdString)
	{
		JSONObject jsonObject = parseJsonObject(cmdString);
		if( null == jsonObject)
		{
			return null;
		}
		List<CMTopicCommInfo> topicList = null;
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("commlists");
			topicList = new ArrayList<CMTopicCommInfo>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				
				if(object.has("comminfo"))
				{
					JSONArray contentObject = object.getJSONArray("comminfo");
					CMTopicCommInfo topicinfo = new CMTopicCommInfo();
					List<CMCommInfo> commlist = new ArrayList<CMCommInfo>();
		    		for(int j = 0; j< contentObject.length(); j++)
		    		{
		    			CMCommInfo comm = new CMCommInfo();
		    			comm.setTopicId(contentObject.getJSONObject(j).getLong("topic_id"));//topicid
		    			comm.setUid(contentObject.getJSONObject(j).getLong("uid"));
		    			comm.setCommId(contentObject.getJSONObject(j).getLong("comm_id"));
		    			comm.setCommContent(contentObject.getJSONObject(j).getString("txt"));
		    			comm.setCommTime(contentObject.getJSONObject(j).getLong("ctime"));
		    			if(contentObject.getJSONObject(j).has("praise_cnt"))
						{
		    				comm.setPraiseNums(contentObject.getJSONObject(j).getInt("praise_cnt"));
						}
		    			if(contentObject.getJSONObject(j).has("despise_cnt"))
						{
		    				comm.setDespiseNums(contentObject.getJSONObject(j).getInt("despise_cnt"));
						}
		    			// Comments with del_flag 1 are left out of the group, while a group left
		    			// empty is still added.
		    			if(!contentObject.getJSONObject(j).has("del_flag") || (contentObject.getJSONObject(j).getInt("del_flag") != 1))
						{
							commlist.add(comm);
						}
		    		}
		    		topicinfo.setComminfoList(commlist);
		    		topicinfo.setTopicId(object.getLong("topic_id"));//topicid
		    		if(object.has("end_time"))
		    		{
		    			// An end_time of 0 or less marks the group as over, for example end_time 0
		    			// gives over true, and 1500 gives over false with 1500 kept as the paging
		    			// time.
		    			topicinfo.setOver((object.getLong("end_time") <= 0));
		    			topicinfo.setEnd_time(object.getLong("end_time"));
		    		}
		    		else
		    		{
		    			// A group without end_time is treated as finished, with time 0.
		    			topicinfo.setOver(true);
		    			topicinfo.setEnd_time(0);
		    		}
		    		topicList.add(topicinfo);
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return topicList;
	}
	
	@SuppressWarnings("unchecked")
	public static List<CMCommInfo> parseCommentInfos(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return null;
		}
		List<CMCommInfo> topicList = null;
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("commlists");
			topicList = new ArrayList<CMCommInfo>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				
				if(object.has("comminfo"))
				{
					JSONArray contentObject = object.getJSONArray("comminfo");
		    		for(int j = 0; j< contentObject.length(); j++)
		    		{
		    			CMCommInfo comm = new CMCommInfo();
		    			comm.setTopicId(contentObject.getJSONObject(j).getLong("topic_id"));//topicid
		    			comm.setUid(contentObject.getJSONObject(j).getLong("uid"));
		    			comm.setCommId(contentObject.getJSONObject(j).getLong("comm_id"));
		    			comm.setCommContent(contentObject.getJSONObject(j).getString("txt"));
		    			comm.setCommTime(contentObject.getJSONObject(j).getLong("ctime"));
						// This unbraced if guards only the add below, so a comment with del_flag 1
						// is built but never added.
						if(!contentObject.getJSONObject(j).has("del_flag") || (contentObject.getJSONObject(j).getInt("del_flag") != 1))
		    			topicList.add(comm);
		    		}
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return topicList;
	}
	
	/**
	 * Only the last element of "commlists" decides the result, because each one overwrites isLast.
	 * An empty array, a null object or a missing key gives true. An element without last_comm, or
	 * with a value of 0 or less, also gives true.
	 */
	public static boolean isLastCommentPage(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return true;
		}
		boolean isLast = true;
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("commlists");
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				
				if(object.has("last_comm"))
				{
					isLast = (object.getInt("last_comm") <= 0);
				}
				else
				{
					isLast = true;
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return isLast;
	}
	
	/**
	 * Sends each topic's id as the community id, with time 0, order 2 and page size 50.
	 */
	private static JSONArray buildCommunityRequests(List<CMTopicInfo> list,
            int ntype)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< list.size(); i++)
        {
            	JSONObject jsonObject = new JSONObject();
            	try {
            		jsonObject.put("communityid", list.get(i).getTopicId());
            		jsonObject.put("ntype", ntype);
            		jsonObject.put("time", 0);
            		jsonObject.put("order", 2);
            		jsonObject.put("pagenum", 50);
            		jsonArray.put(jsonObject);
            	} catch (JSONException jsonException) {
            		jsonException.printStackTrace();
            	}
            }
        return jsonArray;
    }
	
	/**
	 * Unlike buildTopicRequestArray, the entry's count is sent as "order" and its page number as
	 * "pagenum".
	 */
	public static JSONArray buildCommunityRequestArray(List<DynamicStatsExt> list)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< list.size(); i++)
        {
        	JSONObject jsonObject = new JSONObject();
        	try {
				jsonObject.put("communityid", list.get(i).getCommunityId());
				jsonObject.put("ntype", list.get(i).getStatus());
				jsonObject.put("time", list.get(i).getTimestamp());
				jsonObject.put("order", list.get(i).getCount());
				jsonObject.put("pagenum", list.get(i).getPageNo());
				jsonArray.put(jsonObject);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
        }
        return jsonArray;
    }
	
	/**
	 * Puts each element into the array unchanged, so elements must be values JSONArray accepts.
	 */
	public static JSONArray toJsonArray(List list)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< list.size(); i++)
        {
        	jsonArray.put(list.get(i));
        }
        return jsonArray;
    }
	
	@SuppressWarnings("unchecked")
	public static List<CMTopicOptInfo> parseBatchOpts(String cmdString)
	{
		JSONObject jsonObject = parseJsonObject(cmdString);
		if( null == jsonObject)
		{
			return null;
		}
		List<CMTopicOptInfo> topicList = null;
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("batchopts");
			topicList = new ArrayList<CMTopicOptInfo>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				if(object.has("opt_userid"))
				{
					JSONArray contentObject = object.getJSONArray("opt_userid");
					CMTopicOptInfo topicinfo = new CMTopicOptInfo();
					List<CMUserInfo> userList = new ArrayList<CMUserInfo>();
		    		for(int j = 0; j< contentObject.length(); j++)
		    		{
		    			CMUserInfo optinfo = new CMUserInfo();
		    			optinfo.setUid(contentObject.getLong(j));
						userList.add(optinfo);
		    		}
		    		topicinfo.setCommunityId(object.getLong("communityid"));
		    		topicinfo.setUserInfoList(userList);
		    		topicinfo.setNtype(object.getInt("ntype"));
		    		// Same rule as for comment groups: end_time of 0 or less, or a missing
		    		// end_time, marks the record as over.
		    		if(object.has("end_time"))
		    		{
		    			topicinfo.setEndTime(object.getLong("end_time"));
			    		topicinfo.setOver((object.getLong("end_time") <= 0));
		    		}
		    		else
		    		{
		    			topicinfo.setEndTime(0);
			    		topicinfo.setOver(true);
		    		}
		    		topicList.add(topicinfo);
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return topicList;
	}
	
	/**
	 * The caller supplies the map, which must not be null when users are present, and the same map
	 * is returned. A null JSON object returns null rather than the map. A repeated uid replaces
	 * the earlier entry. On a parse error the entries already added stay in the map.
	 */
	public static Map<Long, CMUserInfo> parseUserInfosIntoMap(
			Map<Long, CMUserInfo> map, JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return null;
		}
		try
		{
		    JSONArray array = jsonObject.getJSONArray("infolist");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jObject = array.getJSONObject(i);
                CMUserInfo userInfo = new CMUserInfo();
                userInfo.setUid(jObject.getLong("uid"));
                userInfo.setCustomUserID(jObject.getString("cid"));
                // baseinfo is Base64 text that decodes to a JSON object. Its "p" key holds the
                // head picture and its "n" key holds the nickname, and each is optional.
                String baseInfo = DTTool.getBase64DecodedString(jObject
                        .getString("baseinfo"));

                // An empty or null decoded string leaves the picture and nickname unset while
                // still storing the user.
                if (null != baseInfo && baseInfo.length() > 0)
                {
                    JSONObject baseObject = new JSONObject(baseInfo);
                    if (baseObject.has("p"))
                    {
                        userInfo.setHeadPicture(baseObject.getString("p"));
                    }
                    if (baseObject.has("n"))
                    {
                        userInfo.setNickname(baseObject.getString("n"));
                    }
                }
                map.put(jObject.getLong("uid"), userInfo);
            }
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return map;
	}

	public static CMTopicOptInfo parseBatchOpt(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return null;
		}
		CMTopicOptInfo optInfo = new CMTopicOptInfo();
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("batchopts");
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				
				if(object.has("opt_userid"))
				{
					JSONArray contentObject = object.getJSONArray("opt_userid");
					List<CMUserInfo> userList = new ArrayList<CMUserInfo>();
		    		for(int j = 0; j< contentObject.length(); j++)
		    		{
		    			CMUserInfo optinfo = new CMUserInfo();
		    			optinfo.setUid(contentObject.getLong(j));
		    			userList.add(optinfo);
		    		}
		    		optInfo.setUserInfoList(userList);
				}
                optInfo.setCommunityId(object.getLong("communityid"));
                optInfo.setNtype(object.getInt("ntype"));
                if (object.has("end_time"))
                {
                    optInfo.setEndTime(object.getLong("end_time"));
                    optInfo.setOver((object.getLong("end_time") <= 0));
                }
                else
                {
                    optInfo.setEndTime(0);
                    optInfo.setOver(true);
                }
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return optInfo;
	}
	
	/**
	 * Uses the same last-element-wins rule as isLastCommentPage, but reads end_time. A value of 0
	 * or less, or a missing field, counts as over, for example end_time 0 gives true and 300 gives
	 * false.
	 */
	public static boolean isBatchOptOver(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return true;
		}
		boolean isLast = true;
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("batchopts");
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				
				if(object.has("end_time"))
				{
					isLast = (object.getLong("end_time") <= 0);
				}
				else
				{
					isLast = true;
				}
			}
		} 
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return isLast;
	}
}
