package imsdk.image;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储工具类
 */
public final class StorageUtils {
    private StorageUtils() {
        // Utility class; instantiating it, even through reflection, fails.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 判断sdcard是否被安装
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SD Card的根目录
     * <p/>
     * 如果没有SDCard则为null
     */
    private static String getSdCardPath() {
        boolean exist = isSdCardMounted();
        String sdpath = "";
        if (exist) {
            // Removable storage uses the reported external directory; non-removable storage uses a
            // fixed default path instead, where that path exists.
            if (Environment.isExternalStorageRemovable() || !new File(getDefaultSdCardPath()).exists()) {
                sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                sdpath = getDefaultSdCardPath();
            }
        } else {
            // Returns null when unmounted; getAvailableSizeAt then measures the data partition.
            return null;
        }

        return sdpath;
    }

    /**
     * 获取SD Card的根目录,没有SDCard时返回应用内部文件目录
     */
    private static String getStorageDir(Context context) {
        boolean isMount = isSdCardMounted();
        if (isMount) {
            if (Environment.isExternalStorageRemovable() || !new File(getDefaultSdCardPath()).exists()) {
                return Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            // The fixed path depends on API level; it is taken only where it exists.
            return getDefaultSdCardPath();
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }

    /**
     * 获取SDCard的剩余空间
     */
    private static long getSdCardAvailableSize() {
        if (isSdCardMounted()) {
            StatFs fs = new StatFs(getSdCardPath());
            // Four blocks are held back as a margin; with fewer than 4 available blocks the result
            // is negative.
            long count = fs.getAvailableBlocks() - 4L;

            // Block size times count: 1000 available blocks of 4096 bytes give 996 * 4096 =
            // 4,079,616 bytes. This is int times long, so the product is computed as a long.
            return fs.getBlockSize() * count;
        }
        return 0;
    }


    /**
     * 获取指定路径所在空间的剩余可用容量字节数
     *
     * @param filePath 文件路径
     * @return 剩余可用容量(字节)
     */
    @SuppressWarnings("deprecation")
    private static long getAvailableSizeAt(String filePath) {
        String path = "";
        // Paths under the SD card root are measured on that volume; everything else is measured on
        // the data partition.
        if (isSdCardMounted() && filePath.startsWith(getSdCardPath())) {
            path = getSdCardPath();
        } else {
            path = Environment.getDataDirectory().getAbsolutePath();
        }
        StatFs stat = new StatFs(path);

        long freeBlocks = stat.getAvailableBlocks() - 4L;

        return freeBlocks * stat.getBlockSize();
    }


    /**
     * 获取系统存储路径
     */
    private static String getSystemRootPath() {
        return Environment.getRootDirectory().getAbsolutePath();
    }

    /**
     * 获得默认的SD Card的路径
     */
    private static String getDefaultSdCardPath() {
        // Above JELLY_BEAN the default is /storage/sdcard0; otherwise it is /mnt/sdcard.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return File.separator + "storage" + File.separator + "sdcard0";
        }
        return File.separator + "mnt" + File.separator + "sdcard";
    }
}
