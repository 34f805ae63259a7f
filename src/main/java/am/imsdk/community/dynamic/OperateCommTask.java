/*
 * Sends a CommuOptCancelCommand with destId, destType and notificationType as a two-step
 * BaseAction: step 1 advances, and step 2 sends. Any failure, whatever its code, fails the action
 * with one message, and any reply finishes it. No field is validated first.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.commu.CommuOptCancelCommand;
import am.imsdk.action.BaseAction;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 删除赞或评论任务
 *
 */
public final class OperateCommTask extends BaseAction
{
    /**
     * 操作主体的Id
     */
    public long destId;
    
    /**
     * 通知类型
     */
    public int  notificationType;
    
    /**
     * 删除类型
     */
    public int  destType;

    /**
     * 需要执行的网络任务数量
     */
    @Override
    public final void validateParams()
    {
    	// 网络请求
        this.stepCount = 2;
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
					CommuOptCancelCommand tcmd = new CommuOptCancelCommand();
					tcmd.destId = destId;
					tcmd.destType = destType;
					// notificationType is passed through unchanged; this task never reads it.
					tcmd.notificationType = notificationType;

					tcmd.failedCallback = new FailedCallback() {
						@Override
						public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
						{
							// Unlike OperateTopicTask, error codes are not told apart here.
							fail("community operate failed");
						}
					};

					tcmd.receiveEndCallback = new ReceiveEndCallback()
					{
						// 接收到所有服务端数据
						@Override
						public void onRecvEnd(JSONObject json)
						{
							// 任务结束
							finish();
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
