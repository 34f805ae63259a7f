/*
 * Thin static wrappers that fetch image bitmaps by fid from the IMImagesMgr singleton and resolve
 * a user name to a uid through IMUsersMgr, returning null when the manager gives back no image
 * object.
 */
package am.imsdk.cache;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import android.graphics.Bitmap;

/**
 * 获取用户头像图片的相关逻辑类
 * 
 */
public final class UserImageHelper {
	
	// 获取最后一次登录的用户uid
	private static long getLastLoginUid() {
		// Reads the mLastLoginUid field of the IMAppSettings singleton directly.
		return IMAppSettings.getInstance().mLastLoginUid;
	}
	
	// level为0时获取原图，否则获取缩略图
	private static Bitmap getThumbnailOrPhoto(String fid, int level, int type) {
		// Level 0 selects the full photo by fid; any other level asks for a thumbnail of that
		// level and type, and either path yields null when no image object comes back.
		if (level == 0) {
			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fid);
			if (photo != null) {
				return photo.getBitmap();
			}
		} else {
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(fid, level,type);
			if (thumbnail != null) {
				return thumbnail.getBitmap();
			}
		}
		return null;
	}
	
	
	// 获取fid类型的图片Bitmap
	public static Bitmap getPhotoBitmap(String fid) {
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fid);
		if (photo != null) {
			return photo.getBitmap();
		}
		return null;
	}

	// 通过用户名获取uid
	public static long getUidByName(String name) {
		return IMUsersMgr.getInstance().getUID(name);
	}
}
