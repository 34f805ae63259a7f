/*
 * Looks up the Dalvik private dirty memory of the app's own process by walking ActivityManager's
 * running processes and querying each one's memory info.
 */
package imsdk.image;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;

/*
 * 用于获取进程信息的工具类。
 */
public final class ProcessMemory {

    /**
     * 获取当前进程的DalvikPrivateDirty内存大小（单位为KB）。
     * @param context 上下文。
     * @return DalvikPrivateDirty内存大小（单位为KB），未找到当前进程时返回0。
     */
    private static int getDalvikPrivateDirtyKb(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            int pid = appProcessInfo.pid;
            int uid = appProcessInfo.uid;
            String name = appProcessInfo.processName;
            
            // Memory is queried for every process before the name test; the single-pid array
            // yields one result at index 0.
            Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{ pid })[0];
            int dalvikPrivateDirty = memoryInfo.dalvikPrivateDirty;
            
            // Only an exact match with the package name counts, so a secondary process whose name
            // adds a colon suffix is passed over.
            if (name.equals(context.getPackageName())) {
                return dalvikPrivateDirty;
            }
        }
        
        return 0;
    }
}
