/*
 * On a successful register reply, stores the JSON in the owning UserLoginTask's cmdResult for
 * onFinished to read, then finishes the task.
 */
package am.imsdk.login;

import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

final class RegisterReceiveEndCallback implements ReceiveEndCallback {
    UserLoginTask owner;
    
    RegisterReceiveEndCallback(UserLoginTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onRecvEnd(JSONObject json) {
        owner.cmdResult = json;
        owner.finish();
    }
}
