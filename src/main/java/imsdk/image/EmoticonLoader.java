/*
 * Builds the emoticon lookup tables from an XML list and keeps the animated emoticon files on
 * disk. parseFaceXml fills two ordered maps, one from inline text code to file name and one from
 * grid position to text code, adding a delete-button entry after every twenty faces.
 * downloadExpressions checks a preference flag and the gif directory's file count, and downloads
 * one bundle only when too few files exist. saveGifsFromJson splits that bundle into separate
 * files by the sizes in its JSON header. loadCachedGif decodes one stored file by name.
 */
package imsdk.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 本工具类封装了对表情资源的处理，例如表情配置文件的载入和分析、古怪图解析和保存。
 */
public final class EmoticonLoader {
	
	/**
	 * 古怪图资源是否已经下载。
	 */
	private static String gifLoadedKey = "gifLoaded";
	
	/**
	 * 所有表情的数量。
	 */
	private static int faceCount = 63;
	
	/**
	 * 最小表情数量。
	 */
	private static int minFaceCount = 61;
	
	/** 
	 * 文字-文件名键值对
	 */
	private static LinkedHashMap<String, String> faceTextToFileMap;

	/**
	 * 索引-文字键值对
	 */
	private static LinkedHashMap<Integer, String> faceIndexToTextMap;
	
	/**
	 * 文件名-表情位图缓存，后台线程也会写入。
	 */
    public static ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();
	
	/**
	 * 表情显示的宽高，由第一个解码出的表情决定。
	 */
	public static int emoticonWidth;
	
	public static int emoticonHeight;
	
	/**
	 * 已下载的古怪图文件数量。
	 */
	public static volatile int loadedCount;
	
	/**
	 * 要下载的古怪图文件总数。
	 */
	public static volatile int totalCount;
	
	/**
	 * 获取表情符号与文件名的键值对。
	 * @return 表情符号与文件名的键值对。
	 */
	public static LinkedHashMap<String, String> getFaceTextToFileMap() {
		return faceTextToFileMap;
	}
	
	public static LinkedHashMap<Integer, String> getFaceIndexToTextMap() {
		return faceIndexToTextMap;
	}
	
	public static boolean parseFaceXml(InputStream inputStream) {
		
		if (isFaceMapLoaded()) {
			return true;
		}
		
        // This local faceCount shadows the static field, which isFaceMapLoaded keeps using as the
        // required map size.
        int faceCount = 0;
        int faceIndex = 0;
        int deleteButtonCount = 0;
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int tag = parser.getEventType();
			
			// 判断是否完成了文件解析，否则继续解析
			while (tag != XmlPullParser.END_DOCUMENT) {
				switch (tag) {
					case XmlPullParser.START_DOCUMENT:
						
						// The maps are created only on START_DOCUMENT, so a new parse replaces any
						// partial tables from an earlier one.
						faceTextToFileMap = new LinkedHashMap<String, String>();
						faceIndexToTextMap = new LinkedHashMap<Integer, String>();
						
						break;
					case XmlPullParser.START_TAG:
						
						if (parser.getName().equals("Face")) {
							// Name and extension are read by attribute position, 2 and 3, so the
							// XML must keep that attribute order; for name smile and extension png
							// the key is {/fac:smile.png} and the file smile.png.
							String name = parser.getAttributeValue(2);
							String extension = parser.getAttributeValue(3);
							
							String text = "{" + "/" + "fac" + ":" + name + "." + extension + "}";
							String file = name + "." + extension;
							
							faceTextToFileMap.put(text, file);
							faceIndexToTextMap.put(faceIndex++, text);
						}
						
						break;
					case XmlPullParser.END_TAG:
						
						if (parser.getName().equals("Face")) {
	                        ++faceCount;
	                        
	                        // Counting the delete slot keeps pages of 21 slots: after the 20th
	                        // face the count is 20, so [DEL]0 goes to index 20 and the count
	                        // becomes 21; after 20 more faces it is 41 and [DEL]1 goes to index
	                        // 41.
	                        if (faceCount % 21 == 20) {
	                            faceTextToFileMap.put("[DEL]" + deleteButtonCount, "emoticon_delete_button@2x.png");
	                            faceIndexToTextMap.put(faceIndex++, "[DEL]" + deleteButtonCount++);
	                            
	                            ++faceCount;
	                        }
	                    }
						
						break;
					default:
						break;
				}
				
				tag = parser.next();
			}
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
			
			return false;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	public static boolean isFaceMapLoaded() {
		if (faceTextToFileMap != null && faceTextToFileMap.size() >= faceCount && faceIndexToTextMap != null && faceIndexToTextMap.size() >= faceCount) {
			return true;
		}
		
		return false;
	}

	public static Bitmap loadCachedGif(String gifName) {
		File gifDir = new File(ImageFileManager.getGifDir());
		File file = new File(gifDir, gifName);
		// A name that resolves outside the gif directory, for example one containing ../, returns
		// null just like a missing file.
		if (!isInsideDir(gifDir, file) || !file.exists()) {
			return null;
		}

		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths have .. segments resolved, and the trailing separator stops a
			// sibling directory whose name merely starts with the base name from passing; any
			// IOException counts as outside.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static void downloadExpressions(final Context context) {
		
    	SharedPreferences prefs = context.getSharedPreferences(gifLoadedKey, Context.MODE_PRIVATE);
    	
    	//只要已有足够的表情文件就跳过下载
		ImageFileManager.setContext(context);
		// The setContext call just above must precede this path lookup, and the context is cleared
		// right after it.
		File gifDir = new File(ImageFileManager.getGifDir());
		ImageFileManager.clearContext();
    	
    	// The flag alone is not trusted: with it set, too few files clear it and fall through to
    	// the download; without it, enough files set it and return.
    	if (prefs.getBoolean(gifLoadedKey, false)) {
    		if (gifDir.exists()) {
    			File files[] = gifDir.listFiles();
    			int length = files.length;
    			
    			//只要有62个表情文件即可
    			if (length >= faceCount - 1) {
    				return;
    			} else {
    				prefs.edit().putBoolean(gifLoadedKey, false).commit();
    			}
    		} else {
    			prefs.edit().putBoolean(gifLoadedKey, false).commit();
    		}
		} else {
			if (gifDir.exists()) {
	    		File files[] = gifDir.listFiles();
				int length = files.length;
				
				if (length >= faceCount - 1) {
	    			prefs.edit().putBoolean(gifLoadedKey, true).commit();
	    			return;
	    		}
			}
		}

		// Failure and progress are ignored, so the flag stays unset and the next call tries again.
		IMMyselfLocalChatMessageHistory.downloadExpressionFile(new IMMyself.OnActionDownloadProgressListener() {
			
			@Override
			public void onSuccess(byte[] data) {
				saveGifsFromJson(data, context);
			}
			
			@Override
			public void onFailure(String errorInfo) {}
			
			@Override
			public void onProgress(double progress) {}
		});
		
	}

	private static void saveGifsFromJson(byte[] data, Context context) {
		if (data == null) {
			Log.e("im", "parseGif downloadFile.mBuffer is null");
			return;
		}

		LinkedHashMap<String, Integer> gifList = null;
		
		try {
			String json = new String(data, "UTF-8");
			JSONArray jsonArray = null;
			// The header is taken from the first 1402 characters, an array of single-key objects
			// mapping file name to byte size; file bytes start at offset 1402 in the same order.
			String temp = json.substring(0, 1402);
			int i = 0;
			try {
				jsonArray = new JSONArray(temp);
				gifList = new LinkedHashMap<String, Integer>();
				// If one object fails to parse, the entries read before it are kept and still
				// written below.
				for (; i < jsonArray.length(); ++i) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String name = (String) jsonObj.keys().next();
					int size = jsonObj.getInt(name);
					gifList.put(name, size);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("im", "jsonArray.getJSONObject error! jsonArray=" + jsonArray + " i=" + i);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("im", "UnsupportedEncodingException error!");
		}

		if (gifList == null) {
			return;
		}

		int offset = 1402;
		for (Map.Entry<String, Integer> entry : gifList.entrySet()) {
			String name = entry.getKey();
			int size = entry.getValue();

			File gifDir = new File(ImageFileManager.getGifDir());
			File gifFile = new File(gifDir, name);
			if (!isInsideDir(gifDir, gifFile)) {
				Log.e("im", "invalid gif name: " + name);
				offset += size;
				continue;
			}
			if (!gifFile.exists()) {
				FileOutputStream fos = null;
				gifFile.getParentFile().mkdirs();

				try {
					fos = new FileOutputStream(gifFile);
					
					fos.write(data, offset, size);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("im", "fos.close error!");
						}
					}
				}
				// Advanced whether or not the write worked, so the next file is read from its own
				// position.
				offset += size;
			}else{
				offset += size;
			}
		}

		SharedPreferences prefs = context.getSharedPreferences(gifLoadedKey, Context.MODE_PRIVATE);
		// The flag is set even if some writes failed; the file-count check in downloadExpressions
		// catches a short directory on the next call.
		prefs.edit().putBoolean(gifLoadedKey, true).commit();
	}
}
