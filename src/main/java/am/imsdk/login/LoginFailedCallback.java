/*
 * Handles a failed login request for a LoginTask, but only while that task is still the current
 * LoginTask instance and not over, so late replies to a replaced task are dropped. Receive errors
 * with a known code fail the task with a fixed message. Other failures only reconnect and leave
 * the task at its current step.
 */
package am.imsdk.login;

import am.imsdk.command.CommandFactory;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;

import org.json.JSONObject;

final class LoginFailedCallback implements FailedCallback {
    LoginTask owner;
    
    LoginFailedCallback(LoginTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCommonFailed(ErrorResult result, long code, JSONObject json) {
        // 当前登录Task已被替换或已结束，不往下走。
        if (!(owner == LoginTask.getInstance() && !owner.isOver())) {
            return;
        }
        
        if ((result == ErrorResult.RecvError)) {
            if (100 == code) {
                owner.fail("Wrong Password");
            } else if (14==code) {
                owner.fail("Login Conflict");
            } else if (108==code) {
                owner.fail("CustomUserID don't Exist");
            } else {
                // Other codes fail with the JSON text, or "Error code:" plus the number.
                owner.fail(null != json ? json.toString() : ("Error code:" + code));
            }
        } else {
            // Network error: reconnect.
            CommandFactory.getInstance().reconnect();
        }
    }

}
