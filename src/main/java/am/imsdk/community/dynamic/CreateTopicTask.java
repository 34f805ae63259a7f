/*
 * Publishes a topic with optional images as a two-step BaseAction. Step 1 starts one
 * UploadImageTask per bitmap, each compressing and uploading on its own; with no bitmaps it
 * advances at once. Step 2 sends a CommuCreateTopicCommand with title, editTopicId, content and
 * any image URLs, then stores the returned topic_id in topicId before finishing. imageUrls is
 * package-visible and is created empty in step 1.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.commu.CommuCreateTopicCommand;
import am.imsdk.action.BaseAction;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传动态
 *
 */
public final class CreateTopicTask extends BaseAction
{
	/**
	 * 话题标题
	 */
	public String title;
	
    /**
     * 上传的动态内容
     */
    public String content;
    
    /**
     * 上传动态所带的图片列表
     */
    public List   bitmaps;
    
    /**
     * 动态的话题ID
     */
    public long   editTopicId;
    
    /**
     * 动态生成的话题ID
     */
    public long   topicId;

    /**
     * 上传图片返回的地址
     */
    List          imageUrls;
    
    /**
     * 校验参数逻辑是否正确
     */
    @Override
    public final void validateParams()
    {
    	// 直接打回调用户填写不合理数据
        if (this.content == null || this.content.length() == 0)
        {
            // Only content is required; title and editTopicId are sent as they stand.
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
        }
        else
        {
        	// 图片上传 网络请求
            this.stepCount = 2;
        }
    }
    
    /**
     * 图片上传任务 Bitmap数据压缩处理 上传
     */
    @Override
    public final void executeStep(int step)
    {
        switch (step)
        {
            case 1:
            	// 传了图片
                if (bitmaps != null && bitmaps.size() != 0)
                {
                    // A new list for each run, created before any upload starts.
                    imageUrls = new ArrayList();

                    for (int i = 0; i < bitmaps.size(); ++i)
                    {
                        // One upload task per bitmap, each element cast to Bitmap, so a non-Bitmap
                        // element throws ClassCastException. With images present, this step does
                        // not call nextStep itself.
                        UploadImageTask task = new UploadImageTask(this);
                        task.execute((Bitmap) bitmaps.get(i));
                    }
                }
                // 没传图片 直接下一步
                else
                {
                    nextStep();
                }
                break;
                
            case 2:
                {
					CommuCreateTopicCommand tcmd = new CommuCreateTopicCommand();
					tcmd.title = title;
					// editTopicId goes into the command's topicId; this task's own topicId is set
					// only from the response.
					tcmd.topicId = editTopicId;
					tcmd.text = content;

					if (imageUrls != null && imageUrls.size() > 0)
					{
						// Elements must be Strings; toArray into a String[] throws
						// ArrayStoreException otherwise. With no URLs, images is left unset.
						tcmd.images = (String[]) imageUrls.toArray(new String[imageUrls.size()]);
					}
					tcmd.failedCallback = new FailedCallback() {
						@Override
						public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
						{
							fail("create topic failed");
						}
					};

					tcmd.receiveEndCallback = new ReceiveEndCallback()
					{
						// 接收到所有服务端数据
						@Override
						public void onRecvEnd(JSONObject json) throws JSONException
						{
							if (json != null)
							{
								// If topic_id is missing, getLong throws JSONException and finish
								// is not reached.
								topicId = json.getLong("topic_id");
								// 任务结束
								finish();
							}
							else
							{
								fail("create topic failed");
							}
						}
					};
					tcmd.send();
				}
                break;
                
            default:
                break;
        }
    }
};
