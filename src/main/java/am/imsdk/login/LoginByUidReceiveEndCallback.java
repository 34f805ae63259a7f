/*
 * On a successful uid-login reply, stores the JSON in the owning UserLoginTask's cmdResult for
 * onFinished to read, then finishes the task.
 */
package am.imsdk.login;

import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

final class LoginByUidReceiveEndCallback implements ReceiveEndCallback {
    UserLoginTask owner;
    
    LoginByUidReceiveEndCallback(UserLoginTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onRecvEnd(JSONObject json) {
        owner.cmdResult = json;
        owner.finish();
    }
}
