package imsdk.data.mainphoto;

import am.imsdk.facade.MainPhotoFacade;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * 用户(自己)的主页照片
 * */
public final class IMMyselfMainPhoto
{
    /**
     * 获取模块是否被初始化
     * */
    public static boolean isInitialized()
    {
        // Callers can check this before the getters, whose results depend on the facade's state.
        return MainPhotoFacade.isInitialized();
    }
    
    /**
     * 设置初始化完成的监听器
     * @param listener 初始化完成后的回调接口
     * */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        // Passing the listener on lets callers wait for initialisation instead of polling
        // isInitialized.
        MainPhotoFacade.setInitializedListener(listener);
    }
    
    /**
     * 上传该用户的主页照片
     * @param sourceBitmap 原主页照片
     * @param listener 上传图片的回调接口
     * */
    public static void upload(Bitmap sourceBitmap, IMSDK.OnActionProgressListener listener)
    {
        // Upload progress and the result come only through the listener; nothing is returned.
        MainPhotoFacade.uploadMainPhoto(sourceBitmap, listener);
    }

    /**
     * 获取该用户的主页照片。
     * @return 主页图片
     * */
    public static Bitmap get()
    {
        return MainPhotoFacade.getMainPhoto();
    }

    /**
     * 获取该用户的主页照片的本地路径
     * @return 返回主页路径的URI对象
     * */
    public static Uri getLocalUri()
    {
        return MainPhotoFacade.getMainPhotoUri();
    }

    /**
     * 获取该用户的主页照片的本地缓存bytes
     * @return 返回主页图片的bytes
     * */
    public static byte[] getLocalBuffer()
    {
        return MainPhotoFacade.getMainPhotoBytes();
    }
    
    /**
     * 获取该用户的缩放后的主页照片
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 缩放后的主页图片
     * */
    public static Bitmap get(int maxWidth, int maxHeight)
    {
        // Both limits are in pixels and are passed to the facade unchanged.
        return MainPhotoFacade.getScaledMainPhoto(maxWidth, maxHeight);
    }
    
    /**
     * 获取该用户的主页照片的本地缩放路径
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 返回缩放图片的URI对象
     * */
    public static Uri getLocalUri(int maxWidth, int maxHeight)
    {
        return MainPhotoFacade.getScaledMainPhotoUri(maxWidth, maxHeight);
    }
    
    /**
     * 获取该用户的主页照片的本地缩放bytes对象
     * @param maxWidth 最大宽度(以像素为单位)
     * @param maxHeight 最大高度(以像素为单位)
     * @return 返回主页图片的缩放bytes对象
     * */
    public static byte[] getLocalBuffer(int maxWidth, int maxHeight)
    {
        return MainPhotoFacade.getScaledMainPhotoBytes(maxWidth, maxHeight);
    }
    
    /**
     * 在失败的时候，可以通过此接口获取失败信息
     * @return 输出错误信息
     * */
    public static String getLastError()
    {
        // Only meaningful right after a call in this module has failed.
        return MainPhotoFacade.getLastError();
    }
}
