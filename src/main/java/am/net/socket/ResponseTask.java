/*
 * Runs the delivery of one reply. It parses the raw reply text, calls the command's result or
 * error hook and the matching callback, and then calls onEnd, even when the JSON text fails to
 * parse.
 */
package am.net.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers a reply to its command on the main thread: error code 0 goes to onResult and
 * receiveEndCallback, any other code to onError and failedCallback with RecvError.
 */
final class ResponseTask implements Runnable {
    private final SocketManager manager;
    private final SocketManager.Response response;

    ResponseTask(SocketManager manager, SocketManager.Response response) {
        this.manager = manager;
        this.response = response;
    }

    public void run() {
        SocketCommand cmd = response.command;
        // A reply whose command was sent under a uid other than the manager's current one is
        // dropped here, before onEnd, so none of its hooks run.
        if (cmd.getSenderUid() != manager.uid) {
            DTLog.e("cmd.getSenderUID() != mUID，mUID=" + manager.uid);
            return;
        }

        try {
            // A null reply body reaches the hooks and callbacks as a null JSONObject.
            JSONObject json = response.json == null ? null : new JSONObject(response.json);
            if (response.errorCode == 0) {
                cmd.onResult(json);
                if (cmd.receiveEndCallback != null) {
                    cmd.receiveEndCallback.onRecvEnd(json);
                }
            } else {
                cmd.onError(response.errorCode, json);
                if (cmd.failedCallback != null) {
                    cmd.failedCallback.onCommonFailed(SocketCommand.ErrorResult.RecvError,
                            response.errorCode, json);
                }
            }
        } catch (JSONException error) {
            error.printStackTrace();
            DTLog.e(cmd.getClass().getSimpleName() + " response error: " + error.getMessage());
        }
        cmd.onEnd();
    }
}
