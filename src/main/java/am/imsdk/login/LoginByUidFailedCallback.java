/*
 * Turns a failed uid-login request into an outcome for its UserLoginTask. A receive error with a
 * known server code fails the task with a fixed message. Any other failure reconnects the socket
 * and sends the task back to step 1, which waits for a connection before sending again.
 */
package am.imsdk.login;

import am.imsdk.command.CommandFactory;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;

import org.json.JSONObject;

final class LoginByUidFailedCallback implements FailedCallback {
    UserLoginTask owner;
    
    LoginByUidFailedCallback(UserLoginTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCommonFailed(ErrorResult result, long code, JSONObject json) {
        if ((result == ErrorResult.RecvError)) {
            if (100 == code) {
                owner.fail("Wrong Password");
            } else if (108==code) {
                owner.fail("CustomUserID don't Exist");
            } else if (110==code) {
                // 不能用普通用户账号登录客服账号
                owner.fail("CustomUserID isn't Common-User Account");
            } else if (115==code) {
                // 不能用客服账号登录普通用户账号
                owner.fail("CustomUserID isn't Customer-Service Account");
            } else {
                // Unknown codes fail with the reply JSON text, or with the bare code when no JSON
                // came back; code 42 with null json gives "Error code:42".
                owner.fail(null != json ? json.toString() : ("Error code:" + code));
            }
        } else {
            // Network error: reconnect and retry from step 1.
            CommandFactory.getInstance().reconnect();
            owner.restartAtStep(1);
        }
    }
}
