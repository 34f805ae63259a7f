/*
 * Posts a comment on a topic over the socket as a two-step BaseAction. validateParams rejects a
 * zero topic id or empty content. Step 1 only advances, and step 2 sends a CommuCreateCommCommand
 * whose callbacks end the action. On success the server's comm_id is stored in commId for the
 * caller to read once the action finishes.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.commu.CommuCreateCommCommand;
import am.imsdk.action.BaseAction;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建评论任务
 *
 */
public final class CreateCommTask extends BaseAction
{
    /**
     * 话题Id
     */
    public long topicId;
    
    /**
     * 评论Id
     */
    public long commId;
    
    /**
     * 评论内容
     */
    public String content;
    
    /**
     * 回复评论所回复的评论ID
     */
    public long editCommId;

    /**
     * 校验参数逻辑是否正确
     */
    @Override
    public final void validateParams()
    {
    	// 直接打回调用户填写不合理数据
        if (this.topicId == 0 || this.content == null
                || this.content.length() == 0)
        {
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
        }
        else
        {
            // stepCount 2 matches the two cases in executeStep: step 1 only advances, and step 2
            // sends.
            this.stepCount = 2;
        }
    }
    
    /**
     * 网络请求任务 发送请求
     */
    @Override
    public final void executeStep(int step)
    {
        switch (step)
        {
            case 1:
                nextStep();
                break;

            case 2:
            	{
					CommuCreateCommCommand tcmd = new CommuCreateCommCommand();
					// editCommId is sent as the command's commId.
					tcmd.commId = editCommId;
					tcmd.topicId = topicId;
					tcmd.text = content;

					tcmd.failedCallback = new FailedCallback() {
						@Override
						public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
						{
							//社交关系ID不存在
					        if ( errorCode == 111L )
					        {
					            // Error code 111 gets its own message; every other code falls to
					            // the generic one below.
					            fail("commId is no exist");
					        }
					        else
					        {
					        	fail("create comm failed");
					        }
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
								// If comm_id is missing, getLong throws JSONException, which
								// onRecvEnd declares, and finish is not reached.
								commId = json.getLong("comm_id");
								// 任务结束
								finish();
							}
							else
							{
								// A null reply body counts as a failure, not a success without an
								// id.
								fail("create comm failed");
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
