/*
 * Task that always fails: its parameter check logs a warning and reports an SDK error, and its
 * step method does nothing.
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

/**
 * 失败消息的任务
 *
 */
public final class FailingTask extends BaseAction {
	private IMUserMsg userMsg;

	@Override
	public final void validateParams() {
		DTLog.w("doneWithIMSDKError!");
		failSdkError();
		return;
	}

	@Override
	public final void executeStep(int step) {

	}
}
