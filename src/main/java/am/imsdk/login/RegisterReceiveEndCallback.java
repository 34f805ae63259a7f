package am.imsdk.login;

import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

final class RegisterReceiveEndCallback implements ReceiveEndCallback {
    LoginTask2 owner;
    
    RegisterReceiveEndCallback(LoginTask2 owner) {
        this.owner = owner;
    }
    
    @Override
    public void onRecvEnd(JSONObject json) {
        owner.cmdResult = json;
        owner.finish();
    }
}
