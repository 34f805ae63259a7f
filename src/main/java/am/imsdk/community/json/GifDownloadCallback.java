/*
 * Links the emoticon download to its unpacking. An instance holds the FileDownloadTask and Context
 * it was built with, and when the task reports completion it passes both to EmoticonLoader's
 * two-argument downLoadGif. Two private static helpers read process memory and screen density.
 */
package am.imsdk.community.json;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.t.DTLog;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;

import java.util.List;

public class GifDownloadCallback implements BaseAction.ActionDoneEndListener{
	FileDownloadTask request;
	Context context;
	
	/**
	 * Leaves request and context null, so these package-private fields must be assigned before
	 * onActionDoneEnd runs.
	 */
	public GifDownloadCallback(){}
	/**
	 * <p>Description: 打印手机进程内存大小</p>
	 * @param context
	 */
	private static int getAppMemorySize(Context context){
		ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		  List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		  // Queries memory for each running process until one's name equals the package name, then
		  // returns that process's dalvikPrivateDirty in kilobytes. It returns 0 when no process
		  // matches.
		  for(RunningAppProcessInfo procInfo:procInfos){
			  int pid = procInfo.pid;
			  int uid = procInfo.uid;
			  String processName = procInfo.processName;
			  Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] { pid });
			  int memorySize = memoryInfo[0].dalvikPrivateDirty;
			  if(processName.equals(context.getPackageName())){
			   DTLog.d("processName="+processName+",pid="+pid+",uid="+uid+",memorySize="+memorySize+"kb");
			   return memorySize;
			  }
		  }
		  return 0;
	}
	private static float getScreenDensity(Context context){
	    return context.getResources().getDisplayMetrics().density;
	}
	
	
	
	GifDownloadCallback(FileDownloadTask request, Context context) {
		super();
		this.request = request;
		this.context = context;
	}
	/*
	(non-Javadoc)
	 * @see am.imsdk.action.BaseAction.ActionDoneEndListener#onActionDoneEnd()
	 */
	@Override
	public void onActionDoneEnd() {
		EmoticonLoader.downLoadGif(request, context);
	}
	

}
