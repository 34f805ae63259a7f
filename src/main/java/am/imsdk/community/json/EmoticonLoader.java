/*
 * Keeps emoticon data in two parts. parseFaceXml turns a face list XML into two ordered maps, one
 * from identifiers to image file names and one from running positions to identifiers, with a
 * delete entry closing each page. The Context-taking downLoadGif compares a SharedPreferences flag
 * with the number of entries in the gif directory. When images look missing, it starts one file
 * download. On completion GifDownloadCallback calls the two-argument downLoadGif, which cuts the
 * bytes into files there and sets the flag.
 */
package am.imsdk.community.json;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmoticonLoader {
	private static ConcurrentHashMap<String, Bitmap> IMAGE_CACHE = new ConcurrentHashMap<String, Bitmap>();
	private static String GIF_LOADED_KEY = "gifLoaded";
	private static int FACE_COUNT = 63;
	private static int EXPECTED_FILE_COUNT = 61;

	/**
	 * Keys are "{/fac:dir.file}" identifiers and "[DEL]n" markers, and values are "dir.file" names
	 * or the delete image name. Both maps stay null until parseFaceXml meets START_DOCUMENT.
	 */
	private static LinkedHashMap faceNameMap = null;
	private static LinkedHashMap faceIndexMap = null;

	private static volatile int loadState;
	private static volatile int loadProgress;

	private static LinkedHashMap getFaceNameMap() {
		return faceNameMap;
	}

	private static LinkedHashMap getFaceIndexMap() {
		return faceIndexMap;
	}

	private static boolean parseFaceXml(InputStream inputStream) {
		// The data counts as loaded when both maps hold at least FACE_COUNT entries. A smaller
		// result is parsed again, and START_DOCUMENT replaces the maps rather than adding to them.
		if (isFaceDataLoaded()) {
			return true;
		}
		if (inputStream == null) {
			return false;
		}
		int eventType = 0;
		int faceEle = 0;
		int faceIndex = 0, delCount = 0;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					faceNameMap = new LinkedHashMap();
					faceIndexMap = new LinkedHashMap();
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Face")) {
						// Attributes are taken by position rather than by name: the third is the
						// directory and the fourth is the file.
						String dir = parser.getAttributeValue(2);
						String file = parser.getAttributeValue(3);
						String identifier = "{/fac:" + dir + "." + file + "}";
						faceNameMap.put(identifier, dir + "." + file);
						faceIndexMap.put(faceIndex++, identifier);
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Face")) {
						faceEle++;
						// every page of 21 cells ends with a delete button
						if (faceEle % 21 == 20) {
							faceNameMap.put("[DEL]" + delCount,
									"emoticon_delete_button@2x.png");
							faceIndexMap.put(faceIndex++, "[DEL]" + delCount++);
							faceEle++;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling such
	 * as "imGif2" from matching a base of "imGif". An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(String dir, File file) {
		try {
			String basePath = new File(dir == null ? "" : dir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isFaceDataLoaded() {
		if (faceNameMap == null || faceNameMap.size() < FACE_COUNT
				|| faceIndexMap == null || faceIndexMap.size() < FACE_COUNT) {
			return false;
		} else {
			return true;
		}
	}

	
	private static Bitmap loadBitmap(String imageUri) {
		String gifDir = ImageFileHelper.getGifDirectory();
		if(gifDir == null)
			return null;
		File gifFile = new File(gifDir, imageUri);  
		
		if(!gifFile.exists())
			return null;
		return BitmapFactory.decodeFile(gifFile.getAbsolutePath());
	}

	private static void downLoadGif(Context context) {
		DTLog.d("begin downLoadGif");
		if(context == null)
			return;
		SharedPreferences sp  = context.getSharedPreferences("gifLoaded", 0);
		
		// The context is needed only while getGifDirectory first picks a root. The path then stays
		// cached in ImageFileHelper, so the unpacking step still gets it after clearContext.
		ImageFileHelper.setContext(context);
		String gifDir = ImageFileHelper.getGifDirectory();
		if(gifDir == null)
			return;
		File gifDirFile = new File(gifDir);
		ImageFileHelper.clearContext();
		// If the flag is set but there are fewer than 62 entries, the flag is cleared and the
		// files are downloaded again. If the flag is unset but there are 62 or more entries, the
		// flag is set and the method returns. listFiles counts subdirectories too.
		if(sp.getBoolean(EmoticonLoader.GIF_LOADED_KEY, false)) {
			if((!gifDirFile.exists()) || gifDirFile.listFiles() == null || gifDirFile.listFiles().length < 62) {
				sp.edit().putBoolean(EmoticonLoader.GIF_LOADED_KEY, false).commit();
			} else {
				return;
			}
		} else {
			if(gifDirFile.exists() && gifDirFile.listFiles() != null && gifDirFile.listFiles().length >= 62) {
				sp.edit().putBoolean(EmoticonLoader.GIF_LOADED_KEY, true).commit();
				return;
			}
		}
		FileDownloadTask request = new FileDownloadTask();
		request.mRealFileLength = 582045;
		request.timeoutSeconds = 30;
		request.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
		// Progress and failure are ignored. Only the unpacking step sets the flag, so after a
		// failure the next call downloads again.
		request.progressListener = new BaseAction.ProgressListener() {
			@Override
			public void onProgress(double progress) {
			}
		};
		request.doneEndListener = new GifDownloadCallback(request, context);
		
		request.failedListener = new BaseAction.ActionFailedListener() {
			@Override
			public void onActionFailed(String message) {
			}
		};
		request.start();
	}

	/**
	 * Splits the downloaded buffer: a 1402-byte JSON index of file names and
	 * lengths, followed by the file contents in that order.
	 */
	static void downLoadGif(FileDownloadTask request, Context context) {
		byte[] buffer = request.buffer;
		if (buffer == null)
			return;
		int off = 0;
		String indexText = null;
		try {
			// The cut is made by characters after decoding, so it matches the byte offset 1402
			// used below only while the index text is single-byte.
			indexText = new String(buffer, "UTF-8");
			indexText = indexText.substring(0, 1402);
			JSONArray jsonArray = null;
			int i = 0;
			LinkedHashMap map = null;
			try {
				jsonArray = new JSONArray(indexText);
				map = new LinkedHashMap();
				for (i = 0; i < jsonArray.length(); i++) {
					JSONObject data = jsonArray.getJSONObject(i);
					Iterator iterator = data.keys();
					// Each object gives one name-to-length pair through its first key. A repeated
					// name keeps its first position in the map but takes the later length.
					String key = (String) iterator.next();
					map.put(key, data.getInt(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("JSONException error! res1=" + indexText + " jsonArray="
						+ jsonArray + " i=" + i);
			}
			// map is null only when the array itself failed to parse. An error on a later element
			// keeps the pairs read so far, and those are still unpacked.
			if (map == null) {
				return;
			}
			// Contents follow the index in its order. With a=100 and b=50, a is bytes 1402 to 1501
			// and b is bytes 1502 to 1551.
			off = 1402;
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				int len = (Integer) entry.getValue();
				String gifDir = ImageFileHelper.getGifDirectory();
				File f = new File(gifDir, key);
				// An entry whose name resolves outside the gif directory is not written, and the
				// check below means existing files are never overwritten.
				if (!isInsideDirectory(gifDir, f)) {
					DTLog.e("skip entry outside gif directory: " + key);
					off += len;
					continue;
				}
				if (f.exists()) {
					off += len;
					continue;
				}
				f.getParentFile().mkdirs();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					fos.write(buffer, off, len);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
							fos = null;
						} catch (IOException e) {
							e.printStackTrace();
							DTLog.e("fos.close error!");
						}
					}
				}
				// Advanced even when the write failed, so the following entries stay aligned.
				off += len;
			}
			request.buffer = null;
			SharedPreferences sp = context.getSharedPreferences("gifLoaded", 0);
			// The flag is set even when some writes failed. The count check in the other
			// downLoadGif clears it on a later call if fewer than 62 entries exist.
			sp.edit().putBoolean(EmoticonLoader.GIF_LOADED_KEY, true).commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException error!");
		}
	}
}
