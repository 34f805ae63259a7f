package imsdk.data.mainphoto;

import am.imsdk.facade.MainPhotoManager;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;

/**
 * 用户提供给外部使用API的主页照片
 * */
public final class IMSDKMainPhoto
{
    /**
     * bitmap 请求主页照片回调接口
     * */
    public static interface OnBitmapRequestProgressListener
    {
        /**
         * 请求时的进度回调
         * @param progressPercentage 当前进度
         * */
        public void onProgress(double progressPercentage);
        
        /**
         * 请求成功时的回调
         * @param bitmap 返回图片的位图对象
         * @param byteBuffer 返回图片的缓存bytes
         * */
        public void onSuccess(Bitmap bitmap, byte[] byteBuffer);
        
        /**
         * 请求失败时的回调
         * @param errorMessage 返回错误信息
         * */
        public void onFailure(String errorMessage);
    }
    
    /**
     * 下载图片的回调接口
     * */
    public static interface onDownloadImageListener
    {
        /**
         * 进度
         * @param progressPercentage 当前进度
         * */
        public void onProgress(double progressPercentage);
        
        /**
         * 下载成功
         * @param fileID 下载的图片的fileID
         * @param bitmap 下载完成的图片位图对象
         * */
        public void onSuccess(String fileID, Bitmap bitmap);
        
        /**
         * 下载失败
         * @param code 状态码
         * @param message 错误描述
         * */
        public void onFailure(int code, String message);
    }
    
    /**
     * 添加主页图片状态改变的监听接口
     * @param customUserID 监听的对象账号ID
     * @param listener 回调接口
     * */
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        // Listeners are registered per user ID, but removal below takes only the listener.
        MainPhotoManager.addListener(customUserID, listener);
    }
    
    /**
     * 移除主页图片状态改变的监听接口
     * */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Removal has no user ID, so it applies to the listener regardless of which user it was
        // added for.
        MainPhotoManager.removeListener(listener);
    }
    
    /**
     * 请求该用户主页图片
     * @param customUserID 用户账号ID
     * @param timestamp 请求参数
     * @param requestProgressListener 请求的回调
     * */
    public static long request(String customUserID, long timestamp, OnBitmapRequestProgressListener requestProgressListener)
    {
        // Returns the ID the manager hands back for this download; the timestamp is passed on
        // unchanged.
        return MainPhotoManager.downloadMainPhoto(customUserID, timestamp, requestProgressListener);
    }
    
    /**
     * 请求该用户主页的缩放图片
     * @param customUserID 用户账号ID
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @param requestProgressListener 请求的回调
     * */
    public static long request(String customUserID, int maxWidth, int maxHeight, OnBitmapRequestProgressListener requestProgressListener)
    {
        // The sized variant uses its own manager call rather than the timestamp-based download.
        return MainPhotoManager.downloadMainPhotoSized(customUserID, maxWidth, maxHeight, requestProgressListener);
    }
    
    /**
     * 获取某用户主页图片的本地路径
     * @param customUserID 用户ID
     * @return 返回主页路径的URI对象
     * */
    public static Uri getLocalUri(String customUserID)
    {
        return MainPhotoManager.getMainPhotoUri(customUserID);
    }
    
    /**
     * 获取某用户主页照片的本地缓存bytes
     * @param customUserID 用户ID
     * @return 返回主页图片的bytes
     * */
    public static byte[] getLocalBuffer(String customUserID)
    {
        return MainPhotoManager.getMainPhotoBuffer(customUserID);
    }
    
    /**
     * 获取某用户主页图片的本地缩放路径
     * @param customUserID 用户ID
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 返回缩放图片的URI对象
     * */
    public static Uri getLocalUri(String customUserID, int maxWidth, int maxHeight)
    {
        // Scaled results use the thumbnail calls of the manager, separate from the full-size ones.
        return MainPhotoManager.getMainPhotoThumbnailUri(customUserID, maxWidth, maxHeight);
    }
    
    /**
     * 获取某用户的主页照片的本地缩放bytes对象
     * @param customUserID 用户ID
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 返回主页图片的缩放bytes对象
     * */
    public static byte[] getLocalBuffer(String customUserID, int maxWidth, int maxHeight)
    {
        return MainPhotoManager.getMainPhotoThumbnailBuffer(customUserID, maxWidth, maxHeight);
    }
    
    /**
     * 获取某用户主页图片的FileID
     * @param customUserID 用户ID
     * @return 返回照片FileID
     * */
    public static String getFileID(String customUserID)
    {
        return MainPhotoManager.getMainPhotoFileID(customUserID);
    }
    
    /**
     * 获取某用户的主页照片
     * @param customUserID 用户ID
     * @return 获取用户的主页图片
     * */
    public static Bitmap get(String customUserID)
    {
        return MainPhotoManager.getMainPhoto(customUserID);
    }
    
    /**
     * 获取某用户的主页照片的缩略图
     * @param customUserID 用户ID
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 获取用户的主页图片缩略图
     * */
    public static Bitmap get(String customUserID, int maxWidth, int maxHeight)
    {
        return MainPhotoManager.getMainPhotoThumbnail(customUserID, maxWidth, maxHeight);
    }
    
    /**
     * 图片下载
     * @param customUserID 用户账号ID
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param requestProgressListener 下载的回调
     * */
    public static void downloadImage(String customUserID, int maxWidth, int maxHeight, onDownloadImageListener requestProgressListener)
    {
        // Results arrive on onDownloadImageListener, whose failure callback carries a code as well
        // as a message.
        MainPhotoManager.downloadMainPhotoImage(customUserID, maxWidth, maxHeight, requestProgressListener);
    }
    
    /**
     * 图片下载，不指定宽高
     * */
    public static void downloadImage(String customUserID, onDownloadImageListener requestProgressListener)
    {
        // Width and height of 0 are passed to mean no size limit for this download.
        MainPhotoManager.downloadMainPhotoImage(customUserID, 0, 0, requestProgressListener);
    }
    
    /**
     * 在失败的时候，可以通过此接口获取失败信息
     * @return 输出错误信息
     * */
    public static String getLastError()
    {
        // Reports the last error recorded by MainPhotoManager for any call in this class.
        return MainPhotoManager.getLastError();
    }
}
