/*
 * Turns a failed register request into an outcome for its UserLoginTask: codes 100 and 9 get fixed
 * messages, and other server codes fail with the reply JSON or the code. A failure that is not a
 * receive error reconnects and restarts the task at step 1, which waits for the socket before step
 * 2 sends again.
 */
package am.imsdk.login;

import am.imsdk.command.CommandFactory;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;

import org.json.JSONObject;

final class RegisterFailedCallback implements FailedCallback {
    UserLoginTask owner;
    
    RegisterFailedCallback(UserLoginTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCommonFailed(ErrorResult result, long code, JSONObject json) {
        if ((result == ErrorResult.RecvError)) {
            if (100 == code) {
                owner.fail("Wrong Password");
            } else if (9==code) {
                owner.fail("CustomUserID Already Exist");
            } else {
                owner.fail(null != json ? json.toString() : ("Error code:" + code));
            }
        } else {
            // Network error: reconnect and retry from step 1.
            CommandFactory.getInstance().reconnect();
            owner.restartAtStep(1);
        }
    }
}
