/*
 * Failure handler for custom user id lookups: server code 102 fails the action with CustomUserID
 * don't Exist, and every other failure goes through failWithError's IMSDK or network mapping.
 */
package am.imsdk.action;

import am.net.socket.SocketCommand;

import org.json.JSONObject;

final class CustomUserIdFailCallback implements SocketCommand.FailedCallback {
    private BaseAction action;

    CustomUserIdFailCallback(BaseAction action) {
        this.action = action;
    }

    @Override
    public void onCommonFailed(SocketCommand.ErrorResult errorResult,
                               long errorCode, JSONObject json) {
        if (errorCode == 102L) {
            this.action.fail("CustomUserID don't Exist");
        } else {
            this.action.failWithError(errorResult);
        }
    }
}
