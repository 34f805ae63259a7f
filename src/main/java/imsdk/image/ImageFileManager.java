/*
 * Handles image files for chat: it opens a picker or the camera, makes a timestamped output Uri
 * for photos, and turns a picked Uri back into a file path. Every storage path comes from
 * getRootDir, which returns null until setContext has supplied a context. Once computed, the root
 * is cached in a static field, and later calls reuse it even after clearContext. It uses external
 * storage when that is mounted, and the app's private files directory otherwise.
 */
package imsdk.image;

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
 * 图片文件管理类
 *
 */
public final class ImageFileManager {

    /** 单例 */
    private static ImageFileManager instance = null;
    /** 保存图片目录 */
    private String imageDir = null;
    /** 默认新建文件夹名	 */
    private static String hiddenDirName = ".ik";

    /** 内部存储路径 */
    private static String rootDir = null;
    /** 存储表情路径 */
    private static String gifDir = null;
    /** 上下文 */
    private static Context context = null;

    /**
     * 获取单例
     */
    private static ImageFileManager getInstance() {
        // Created lazily on first call; the constructor reads getRootDir, so setContext must
        // already have been called.
        if (instance == null)
            instance = new ImageFileManager();
        return instance;
    }

    private ImageFileManager() {
        imageDir = getRootDir() + "im/";
    }

    private String getImageDir() {
        return imageDir;
    }

    /**
     * 从相册选择图片
     *
     */
    public static void pickImage(Activity activity, int resultId) {
        // Any openable content of an image MIME type can be chosen; the result goes to the
        // activity's onActivityResult under resultId.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, resultId);
    }

    /**
     * 拍照获取照片
     *
     */
    public static void captureImage(Activity activity, Uri uri, int resultId) {
        // 判断SD卡是否插入
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // With EXTRA_OUTPUT set, the camera app writes the photo to uri, so the caller already
            // knows the file when the result arrives.
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(intent, resultId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
    }

    /**
     * 生成保存拍照图片文件路径
     *
     * @return URI
     */
    public static Uri createCaptureUri() {

        // 本地存放目录
        File file = new File(getRootDir() + "im/dcim");

        // mkdirs creates any missing parent directories too; its return value is not checked, so a
        // failure only shows up when the camera tries to write.
        if (!file.exists()) {
            file.mkdirs();
        }

        // Naming files to the millisecond keeps separate captures from sharing a name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS",
                Locale.getDefault());
        // 拍照图片的命名
        File picFile = new File(file.getAbsolutePath() + "/"
                + sdf.format(Calendar.getInstance().getTime()) + ".jpg");

        return Uri.fromFile(picFile);
    }

    /**
     * 获取相册图片绝对路径
     */
    public static String getImagePath(Context context, Uri uri) {
        // Returns an empty string when nothing is found, and whatever was read so far when a step
        // throws.
        ContentResolver cr = context.getContentResolver();
        String path = "";
        Cursor cursor = null;
        try {
            // Content Uris are looked up in the media store's DATA column; any other Uri is taken
            // as text.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                // No row leaves path empty.
                if (cursor !=null && cursor.getCount() > 0 && cursor.moveToFirst())
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            } else path = uri.toString();

            if (path.length() != 0 && path.startsWith("file:"))
                path = path.replaceFirst("file:", "");
        }catch (Exception e){
            // 出错时返回已取得的路径
            return path;
        }finally {
            // Runs on every exit, including the early return from the catch, so the cursor is
            // always closed.
            if(cursor!=null){
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Must be called before any method that builds a path.
     */
    public static void setContext(Context context) {
        ImageFileManager.context = context;
    }

    public static void clearContext() {
        ImageFileManager.context = null;
    }

    private static String getRootDir() {
        if (context == null)
            return null;
        // The root is worked out only once; later changes to storage state do not move it.
        if (rootDir == null) {
            String place = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            if (place == null
                    || !Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                place = context.getFilesDir().getPath();
            }
            // A trailing separator lets callers append names directly, as in rootDir + "im/".
            if (!place.endsWith(File.separator)) {
                place += File.separator;
            }
            rootDir = place;
        }
        return rootDir;
    }

    /**
     * 获取GIF文件路径名
     */
    public static String getGifDir() {
        // Like the root, the GIF directory is built once and then reused.
        if (gifDir == null) {
            if (rootDir == null) {
                getRootDir();
            }
            gifDir = rootDir + "imGif" + File.separator;
        }

        return gifDir;
    }

    private static void deleteRecursively(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    else
                        child.deleteOnExit();
                }
            }
            dir.deleteOnExit();
        }
    }
}
