/*
 * Hands a successful login reply to its LoginTask. The reply is ignored once that task is no
 * longer the current LoginTask or is over; otherwise it goes into mCmdResult before the task
 * finishes.
 */
package am.imsdk.login;

import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONObject;

final class LoginReceiveEndCallback implements ReceiveEndCallback {

    LoginTask owner;

    LoginReceiveEndCallback(LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // 当前登录Task已被替换或已结束，不往下走。
        if(!(owner == LoginTask.getInstance() && !owner.isOver())){
            return;
        } 
        
        owner.mCmdResult = json;
        owner.finish();
    }
}
