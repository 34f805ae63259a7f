/*
 * Applies the optType operation to a target over the socket as a two-step BaseAction whose second
 * step sends a CommuOptCommand. Failures are mapped to messages by error code and, for a missing
 * target, by destType. Any reply finishes the action.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.commu.CommuOptCommand;
import am.imsdk.action.BaseAction;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

/**
 * 操作（赞，取消赞）任务
 *
 */
public final class OperateTopicTask extends BaseAction
{
    /**
     * 操作主体的Uid
     */
    public long destId;
    
    /**
     * 目标类型
     */
    public int  destType;
    
    /**
     * 赞一次为1；取消赞为-1
     */
    public int  optType;
    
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
					CommuOptCommand tcmd = new CommuOptCommand();
					tcmd.destId = destId;
					tcmd.destType = destType;
					// optType is sent as given; nothing here keeps it to 1 or -1.
					tcmd.optType = optType;

					tcmd.failedCallback = new FailedCallback() {
						@Override
						public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
						{
							// Server code 111 means the target does not exist, and destType 1 tells
							// whether it was a topic or a relation.
							if (errorCode == 111L)
							{
								// 不存在该话题
								if (destType == 1)
								{
									fail("topicId is no exist");
									// The return after each fail keeps the generic message at the
									// end from raising a second failure.
									return;
								}
								// 社交关系不存在
								fail("commId is no exist");
								return;
							}
							// 同一个人操作一个社交关系不止一个
							if (errorCode == 112L)
							{
								// Code 112 gets its own message so callers can tell a repeated
								// operation from other errors.
								fail("operate repeat");
								return;
							}
							// Any code other than 111 or 112 ends here.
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
