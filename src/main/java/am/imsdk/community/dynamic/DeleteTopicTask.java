/*
 * Deletes a target over the socket as a two-step BaseAction: step 1 advances, and step 2 sends a
 * CommuDeleteCommand built from destId and type. Any failure goes through a CommunityRequest bound
 * to this task, which fails it with one fixed message. Any reply, whatever its content, finishes
 * it.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.commu.CommuDeleteCommand;
import am.imsdk.action.BaseAction;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 删除话题任务
 *
 */
public final class DeleteTopicTask extends BaseAction
{
    /**
     * 删除的话题Id
     */
    public long destId;
    
    /**
     * 删除类型
     */
    public int  type;
    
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
					CommuDeleteCommand tcmd = new CommuDeleteCommand();
					// No field is validated, so a zero destId is still sent.
					tcmd.destId = destId;
					tcmd.destType = type;
					// The CommunityRequest keeps this task and calls fail on it for every error
					// code.
					tcmd.failedCallback = new CommunityRequest(this);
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
