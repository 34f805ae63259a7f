/*
 * Works out where image files live on the device and wraps a few image intents. The root is
 * external storage when it is mounted; otherwise it is the app's internal files directory, taken
 * from a Context given through setContext. The root and the gif directory under it are cached in
 * static fields, so they are fixed after first use. A lazily created instance holds the "im/"
 * directory under that root.
 */
package am.imsdk.community.json;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 图片助手
 * 
 */
public final class ImageFileHelper {
	private static ImageFileHelper instance = null;

	private static ImageFileHelper getInstance() {
		if (instance == null) {
			instance = new ImageFileHelper();
		}
		return instance;
	}

	private String imDir = null;
	private static String FILE_SUFFIX = ".ik";

	static private String rootDir = null;
	static private String gifDir = null;
	/**
	 * Only getRootPath's internal-storage fallback reads this, so it matters only the first time
	 * the root is resolved.
	 */
	static private Context appContext = null;

	private ImageFileHelper() {
		imDir = getRootPath() + "im/";
	}

	private String getImDir() {
		return imDir;
	}

	private static void openGallery(Activity activity, int requestCode) {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);

	}

	private static void openCamera(Activity activity, Uri uri, int requestCode) {

		// The camera is asked to write to uri only when external storage is mounted; otherwise a
		// toast asks for an SD card.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				activity.startActivityForResult(intent, requestCode); // 采用ForResult打开
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}

	private static Uri createCaptureUri() {

		// Creates root + "im/dcim" on demand. The capture file itself is only named here, not
		// created.
		File f = new File(getRootPath() + "im/dcim");
		if (!f.exists())
			f.mkdirs();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS",
				Locale.getDefault());// 防止在一秒钟内拍照两次出现覆盖问题，使用当前日期加上秒钟为照片文件命名 ，防
										// 止覆盖之前照的照片
		return Uri.fromFile(new File(f.getAbsolutePath() + "/" + sdf.format(Calendar.getInstance().getTime()) + ".jpg"));
	}

	private static String getRealPathFromUri(Context context, Uri contentUri) {

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		String realPath = "";
		try {
			if ("content".equalsIgnoreCase(contentUri.getScheme())) {
				cursor = cr.query(contentUri, new String[] { MediaStore.Images.ImageColumns.DATA },
						null, null, null);
				if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
					realPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				}
			} else {
				realPath = contentUri.toString();
			}
			if (realPath.length() != 0 && realPath.startsWith("file:")) {
				realPath = realPath.replaceFirst("file:", "");
			}
		} catch (Exception e) {
			return realPath;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return realPath;
	}

	// ---------------------------Public Methods------------------------------

	/**
	 * 设置context
	 * @param context
	 */
	public static void setContext(Context context) {
		appContext = context;
	}

	public static void clearContext() {
		appContext = null;
	}

	/**
	 * 取内SDCARD的绝对路径
	 * 
	 * @return
	 */
	private static String getRootPath() {
		if (rootDir == null) {
			String rootpath = null;
			rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Falls back to internal storage when no external path exists or it is not mounted, so
			// appContext must be set in that case.
			if (rootpath == null) {
				rootpath = appContext.getFilesDir().getPath();
			} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				rootpath = appContext.getFilesDir().getPath();
			}
			// The trailing separator lets callers append names directly. For example,
			// "/storage/emulated/0" becomes "/storage/emulated/0/", and the gif directory becomes
			// "/storage/emulated/0/imGif/".
			if (!rootpath.endsWith(File.separator)) {
				rootpath = rootpath + File.separator;
			}
			rootDir = rootpath;
		}

		return rootDir;
	}

	public static String getGifDirectory() {
		if (gifDir == null) {
			if (rootDir == null) {
				// Called for its side effect of filling rootDir.
				getRootPath();
			}

			gifDir = rootDir + "imGif" + File.separator;
		}
		return gifDir;
	}

	/**
	 * 把当前文件及子目录从文件系统中删除
	 * 
	 * @param file
	 */
	private static void deleteRecursively(File file) {
		if (file.exists() == false)
			return;
		if (file.isDirectory()) {
			// Recurses into subdirectories first, marking every file and then the directory itself
			// with deleteOnExit.
			for (File child : file.listFiles()) {
				if (child.isDirectory())
					deleteRecursively(child);
				else
					child.deleteOnExit();
			}
		}
		file.deleteOnExit();
	}
}
