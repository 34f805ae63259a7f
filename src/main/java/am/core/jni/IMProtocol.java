/*
 * Declares the Java side of a native protocol library: first use of the class loads the library
 * named by libraryName, and each static method calls native code for setup, version, closing,
 * error text, sending and receiving.
 */
package am.core.jni;

/**
 * 底层协议库，对外接口
 */

public class IMProtocol {

    private static final String libraryName = "imsdk";

    static {
        System.loadLibrary(libraryName);
    }

    /**
     * 获取SDK版本号
     */
    public native static int GetSdkVersion();

    /**
     * 初始化
     */
    public native static int InitIMSDK(String server, int type);

    /**
     * 关闭
     */
    public native static int Close();

    /**
     * 获取错误信息
     */
    public native static String GetErrorMessage();

    /**
     * 发送数据
     */
    public native static int SendIMSDK(byte[] data, int offset, int length);

    /**
     * 接收数据
     */
    public native static int RecvIMSDK(byte[] buffer, int offset, int maxLength);
}
