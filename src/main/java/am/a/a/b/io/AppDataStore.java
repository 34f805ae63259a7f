/*
 * Static helpers delete directory trees, read and write whole files as bytes and test for a file,
 * while instances carry an HTTP request's URL, timeouts, headers, params and body text. The file
 * helpers share no state; each opens and closes its own stream and reports failure by a logged
 * false or null result rather than an exception. Instance setters reject negative timeouts, so the
 * -1 set by the URL constructors can only come from those constructors.
 */
package am.a.a.b.io;

import am.imsdk.http.cache.HttpUtils;
import am.imsdk.t.DTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 联网请求数据基类
 */
public class AppDataStore {
    public String url;
    public int connectTimeout;
    public int readTimeout;
    public String content;
    public Map headers;
    public Map params;

    /**
     * 递归删除指定路径及其下所有文件
     *
     * @param dirPathFull 目录路径path
     */
    public static void deleteDirectory(String dirPathFull) {
        // An empty path is logged and ignored; a path that does not exist passes through
        // deleteRecursively without effect, since it is neither a directory nor existing.
        if (dirPathFull.length() == 0) {
            DTLog.e("directoryFullPath.length() == 0");
            return;
        }
        File file = new File(dirPathFull);
        deleteRecursively(file);
    }

    /**
     * 递归删除指定文件
     *
     * @param file 指定的文件
     */
    private static void deleteRecursively(File file) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory, so the order of these steps matters.
        if (file.isDirectory()) {
            // When listFiles returns null the directory itself is also left in place, since this
            // returns before the delete below.
            if (file.listFiles() == null) {
                return;
            }
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        // A failed delete is only logged, so the caller gets no signal that part of the tree
        // survived.
        if (file.exists() && !file.delete()) {
            DTLog.w("file.delete error! file=" + file.toString());
        }

    }

    /**
     * 递归删除指定文件所在的文件夹
     *
     * @param fileFullPath 文件路径path,
     *                     如: “/sdcard/imagefile/object.dt”
     *                     会删除“/sdcard/imagefile/”及其下所有子节点
     */
    private static void deleteParentDirectory(String fileFullPath) {
        DTLog.d("fileFullPath:" + fileFullPath);

        if (fileFullPath.length() == 0) {
            DTLog.e("fileFullPath.length() == 0");
            return;
        }

        File file = new File(fileFullPath);
        // The whole parent directory is removed, so any sibling files next to the given file are
        // deleted too.
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        deleteRecursively(parentFile);
    }

    /**
     * 写二进制文件到指定绝对路径
     *
     * @param bytes         待写入字节数组
     * @param localFullPath 绝对路径path，例：/sdcard/data.dt
     */
    public static boolean writeBytes(byte[] bytes, String localFullPath) {
        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream creates the file or truncates an existing one; a missing parent
            // directory makes this throw and the method returns false.
            fileOutputStream = new FileOutputStream(localFullPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            DTLog.e("FileOutputStream error! localFullPath=" + localFullPath);
            return false;
        }
        try {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            DTLog.e("fileOutputStream.write error!");
            return false;
        } finally {
            // A close failure returns false from the finally block, which replaces a true already
            // returned by a successful write.
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("fileOutputStream.close error!");
                return false;
            }
        }
    }

    /**
     * 读取指定文件二进制数据
     *
     * @param filePathFull 文件绝对路径
     * @return 二进制数据byte[]
     */
    public static byte[] readBytes(String filePathFull) {
        // Missing files give null; a directory passes this check but then fails to open and also
        // gives null.
        File file = new File(filePathFull);
        if (!file.exists()) { // 文件不存在
            return null;
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            // The buffer is sized by available() and filled with a single read call, so the result
            // holds the whole file only when that estimate and read cover it.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);

            fileInputStream.close();

            return buffer;
        } catch (IOException e) {
            try {
                fileInputStream.close();
            } catch (IOException closeError) {
            }
            return null;
        }
    }

    /**
     * 读取指定文件二进制数据，从指定位置开始（到文件结尾的二进制数据）
     *
     * @param localFullPath 文件绝对路径
     * @param offset        指定位置
     * @return 二进制数据byte[]
     */
    private static byte[] readBytesFromOffset(String localFullPath, int offset) {
        // Negative offsets are rejected before any file access.
        if (offset < 0) {// 参数错误
            DTLog.e("offset < 0");
            return null;
        }

        File file = new File(localFullPath);
        if (!file.exists()) { // 文件不存在
            return null;
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            // An offset equal to or past the available size gives null, e.g. a 10-byte file with
            // offset 10.
            if (fileInputStream.available() <= offset) { // offset指定位置非法
                fileInputStream.close();

                return null;
            }
            // For a 10-byte file and offset 4 this makes a 6-byte buffer, then skips 4 bytes and
            // reads the remaining 6.
            byte[] buffer = new byte[fileInputStream.available() - offset];
            fileInputStream.skip(offset);
            fileInputStream.read(buffer);

            fileInputStream.close();

            return buffer;
        } catch (IOException e) {
            try {
                fileInputStream.close();
            } catch (IOException closeError) {
            }
            return null;
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param fullPath 文件全路径
     * @return 是否存在
     */
    public static boolean fileExists(String fullPath) {
        File file = new File(fullPath);
        // Directories report false, so only existing non-directory paths count.
        return file.exists() && !file.isDirectory();
    }

    /**
     * Leaves headers null and timeouts at 0, so setHeaders must run before addHeader, getHeader or
     * setUserAgent on an instance made here.
     */
    public AppDataStore() {
    }

    public AppDataStore(String url) {
        this.url = url;
        // Both timeouts start at -1, a value the setters below never accept.
        this.connectTimeout = -1;
        this.readTimeout = -1;
        this.headers = new HashMap<>();
    }

    public AppDataStore(String url, Map params) {
        this.url = url;
        this.params = params;
        this.connectTimeout = -1;
        this.readTimeout = -1;
        this.headers = new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeoutInMillis) {
        if (connectTimeoutInMillis < 0) {
            throw new IllegalArgumentException("timeout can not be negative");
        }
        this.connectTimeout = connectTimeoutInMillis;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeoutInMillis) {
        if (readTimeoutInMillis < 0) {
            throw new IllegalArgumentException("timeout can not be negative");
        }
        this.readTimeout = readTimeoutInMillis;
    }

    public Map getParams() {
        return this.params;
    }

    public void setParams(Map params) {
        this.params = params;
    }


    /**
     * 获取url编码字符串
     */
    public String encodeParams() {
        // The parameter map is handed to HttpUtils for URL encoding.
        return HttpUtils.encodeParams(this.params);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getHeader(String key) {
        // The stored value is cast to String, so a non-String value put in through setHeaders
        // throws ClassCastException here.
        return (String) headers.get(key);
    }

    /**
     * 设置User-Agent参数
     *
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        // Replaces any User-Agent value set earlier, since the map holds one value per key.
        headers.put("User-Agent", userAgent);
    }

    public Map getHeaders() {
        return headers;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
