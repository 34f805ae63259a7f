/*
 * Provides the file and JSON handling behind LastTimeCache: building a path under the app data
 * directory, creating the file on demand, reading it into a JSONObject and overwriting it with new
 * text. The put and get pairs work on a document of the form {"lasttimelist": [entry, ...]},
 * scanning the array in order and matching on the fields each pair uses. Put methods edit the
 * given document in place and return it, or build a new one when it is null, so the caller writes
 * back whatever they return. Read and parse failures become null documents or 0 results instead of
 * thrown exceptions.
 */
package am.imsdk.cache;

import am.sdk.core.app.env.AppEnv;
import am.imsdk.t.DTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LastTimeFileHelper {

	/**
	 * 返回文件的全路径，只使用前两个参数
	 * 
	 * @param args  --文件夹名称和文件名称
	 * @return
	 */
	public static String buildLocalPath(String... args){   
		String localPath    = null;
		String segment  = null;
		
		localPath = AppEnv.getDataDir();

		if (localPath != null){
			// An empty data directory is handled like a missing one, and the method returns null.
			if (localPath.length() == 0){
				localPath = null;
			} else if (localPath.endsWith(File.separator)){
				// Only args[0] and args[1] are read; extra segments are ignored, and fewer than
				// two throw ArrayIndexOutOfBoundsException.
				for (int i = 0; i < 2; i++){
					segment = args[i];
					if (i == 0){
						localPath = localPath + segment;
					} else {
						localPath = localPath + File.separator + segment;
					}
				}
			} else {
				for (int i = 0; i < 2; i++){
					segment = args[i];
					localPath = localPath + File.separator + segment;
				}
			}
		}
		return localPath;
	}
	
	/**
	 * 创建文件索引，返回创建成功返回true，失败返回false
	 * 
	 * @param localPath  需要创建的文件索引
	 * @return
	 */
	public static synchronized boolean ensureFileExists(String localPath) {
		// This method and writeTextFile are both static synchronized, so they share the class lock
		// and never run at the same time as each other.
		boolean fileExist = true;
		File file = new File(localPath);  

		// An existing path returns true at once, even if it names a directory rather than a file.
		if (!file.exists()) {
			// Missing parent folders are created first, because createNewFile cannot create a file
			// in a folder that does not exist.
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					DTLog.e("create localPath error:" + localPath);
					fileExist = false;
				}
			}

			if (fileExist){
				try {
					// createNewFile returns false if the path exists by now, which the method also
					// reports as false.
					fileExist = file.createNewFile();
					// 文件创建失败，返回
					if(!fileExist) {
						DTLog.e("file createNewFile error! filepath=" + file.toString());
						return fileExist;
					}
				} catch (IOException e) {
					e.printStackTrace();
					fileExist = false;
					DTLog.e("file createNewFile error! filepath=" + file.toString());
				}
			}
			return fileExist;
		}
		return true;
	}
	
	/**
	 * 将文本以UTF-8写入文件<br />
	 * 
	 * @param localFullPath 文件全路径
	 * @param textData 文本内容
	 * @return 是否写入成功
	 */   
	public static synchronized boolean writeTextFile(String localFullPath, String textData){ 
		// 转成byte[]  
		byte[] bytes = null;
		try {
			// Encoding before opening the stream means an encoding failure leaves the file
			// untouched.
			bytes = textData.getBytes("UTF8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}  
		
		// 保存文件
		FileOutputStream fos = null;
		try {
			// Opening without append truncates the file, so each call replaces the whole document
			// rather than adding to it.
			fos = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e("FileOutputStream error! localFullPath=" + localFullPath);
			return false;
		}
		try {
			fos.write(bytes);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("fileOutputStream.write error! ");
			return false;
		}finally {
			try {
				// Close runs even after a failed write, and a close error makes the method return
				// false even when the write itself succeeded.
				fos.close(); 
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("fileOutputStream.close error!");
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Returns null when the file cannot be opened or read, when it is empty, or when its text is
	 * not a JSON object; the put and get helpers treat null as no stored data.
	 */
	public static JSONObject readJsonFile(String localFullPath){
		
		JSONObject jsonObj = null;
		int len = 0;
		byte[] buf = null;
		String result = "";
		
		File myFile = new File(localFullPath);
		
		FileInputStream fis = null;
		try {    
			fis = new FileInputStream(myFile);    
		} catch (FileNotFoundException e) {    
			e.printStackTrace();
			DTLog.e(e.getMessage() + " \n filepath=" + localFullPath);
			return null;
		}   
		try {      
			// The buffer is sized by available() and filled with one read call, so a freshly
			// created empty file gives an empty string and parsing is skipped.
			len = fis.available();      
			buf = new byte[len];      
			fis.read(buf);      
			fis.close();  
		} catch (IOException e) {     
			e.printStackTrace();
			return null;     
		}
		result = EncodingUtils.getString(buf, "UTF-8");
		if (result != null && result.length() != 0){
			try {
				// On a parse failure jsonObj stays null, and that null is returned.
				jsonObj = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e(e.toString() + " json=" + result);
			}
		}
		return jsonObj;
	}
	
	
	public static JSONObject putUserLastTime(JSONObject document, long lastuid, int ntype, long destuid, long time) {
		// A null document, as from an empty or unreadable file, starts a new list holding only
		// this entry.
		if (document==null) {
			 document = new JSONObject();
			 JSONArray listArray = new JSONArray();
			 JSONObject newEntry = new JSONObject();
			try {
				newEntry.put("uid", lastuid);
				newEntry.put("ntype", ntype);
				newEntry.put("destuid", destuid);
				newEntry.put("time", time);
				listArray.put(newEntry);
				document.put("lasttimelist", listArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return document;
		} else {
			try {
				// A document without "lasttimelist", or an entry missing uid, ntype or destuid,
				// throws here and makes the method return null, which the caller reads as nothing
				// to write.
				JSONArray  list = document.getJSONArray("lasttimelist");
				for (int i = 0; i < list.length(); i++) {
					JSONObject entry = list.getJSONObject(i);
					// The first entry matching all three fields has its time replaced in place and
					// the scan stops, so a key never gains a second entry through this method.
					if(entry.getLong("uid") == lastuid
							&& entry.getInt("ntype") == ntype
							&& entry.getLong("destuid") == destuid) {// 当前用户已经存在
						list.getJSONObject(i).remove("time");
						list.getJSONObject(i).put("time", time);
						return document;
					}
				}
				//  当前用户还不存在列表中
				JSONObject newEntry = new JSONObject();
				newEntry.put("uid", lastuid);
				newEntry.put("ntype", ntype);
				newEntry.put("destuid", destuid);
				newEntry.put("time", time);
				list.put(newEntry);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return document;
		}
	}
	
	
	/**
	 * Returns the first matching time in list order, or 0 for a null document, no match, or a
	 * JSONException, which also ends the scan early if an earlier entry lacks a field. Example:
	 * with [{uid:1, ntype:2, destuid:3, time:50}], (1, 2, 3) gives 50 and (1, 2, 4) gives 0.
	 */
	public static long getUserLastTime(JSONObject document, long lastuid, int ntype, long destuid) {
		long result = 0;
		
		if (document == null) return result;
		try {
			JSONArray  list = document.getJSONArray("lasttimelist");
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				if( entry.getLong("uid") == lastuid
						&& entry.getInt("ntype") == ntype
						&& entry.getLong("destuid") == destuid) {
					return entry.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Same lookup as getUserLastTime but matching on topicId alone, the only key the comment
	 * file's entries carry.
	 */
	public static long getTopicLastTime(JSONObject document, long topicId) {
		long result = 0;
		if (document == null) return result;
		try {
			JSONArray  list = document.getJSONArray("lasttimelist");
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				if(entry.getLong("topicId") == topicId) {
					return entry.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same add-or-update scheme as putUserLastTime, matching on topicId alone, and returning null
	 * on a JSONException so that nothing is written.
	 */
	public static JSONObject putTopicLastTime(JSONObject document, long topicId, long time) {
		if (document==null) {
			 document = new JSONObject();
			 JSONArray listArray = new JSONArray();
			 JSONObject newEntry = new JSONObject();
			try {
				newEntry.put("topicId", topicId);
				newEntry.put("time", time);
				listArray.put(newEntry);
				document.put("lasttimelist", listArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return document;
		} else {
			try {
				JSONArray  list = document.getJSONArray("lasttimelist");
				for (int i = 0; i < list.length(); i++) {
					JSONObject entry = list.getJSONObject(i);
					if(entry.getLong("topicId") == topicId) {// 当前topicId已经存在
						list.getJSONObject(i).remove("time");
						list.getJSONObject(i).put("time", time);
						return document;
					}
				}
				JSONObject newEntry = new JSONObject();
				newEntry.put("topicId", topicId);
				newEntry.put("time", time);
				list.put(newEntry);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return document;
		}
	}
	
	
	/**
	 * Matches communityId and ntype together, so one community can hold a separate time per ntype;
	 * gives 0 if absent or if the document is null or malformed.
	 */
	public static long getCommunityLastTime(JSONObject document, long communityId, int ntype) {
		long result = 0;
		if (document == null) return result;
		try {
			JSONArray  list = document.getJSONArray("lasttimelist");
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				if(entry.getLong("communityId") == communityId
						&& entry.getInt("ntype") == ntype
						) {
					return entry.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Follows putUserLastTime on the (communityId, ntype) pair: a null document yields a new
	 * one-entry document, a match has its time replaced, and otherwise an entry is appended.
	 */
	public static JSONObject putCommunityLastTime(JSONObject document, long communityId, int ntype, long time) {
		if (document==null) {
			 document = new JSONObject();
			 JSONArray listArray = new JSONArray();
			 JSONObject newEntry = new JSONObject();
			try {
				newEntry.put("communityId", communityId);
				newEntry.put("ntype", ntype);
				newEntry.put("time", time);
				listArray.put(newEntry);
				document.put("lasttimelist", listArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return document;
		} else {
			try {
				JSONArray  list = document.getJSONArray("lasttimelist");
				for (int i = 0; i < list.length(); i++) {
					JSONObject entry = list.getJSONObject(i);
					if(entry.getLong("communityId") == communityId
							&& entry.getInt("ntype") == ntype) {// 当前communityId已经存在
						list.getJSONObject(i).remove("time");
						list.getJSONObject(i).put("time", time);
						return document;
					}
				}
				JSONObject newEntry = new JSONObject();
				newEntry.put("communityId", communityId);
				newEntry.put("ntype", ntype);
				newEntry.put("time", time);
				
				list.put(newEntry);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return document;
		}
	}
	
}
