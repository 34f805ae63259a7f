/*
 * Changes the logged-in user's password in a single step: after validation it sends the old and
 * new passwords and finishes on any reply. A server error code of 100 fails with old password
 * incorrect; any other failure, network errors included, fails with IMSDK Error.
 */
package am.imsdk.action;

import am.imsdk.command.request.ChangePasswordRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONObject;

public final class ChangePasswordAction extends BaseAction {
    public String oldPassword;
    public String newPassword;

    private long uid;

    public ChangePasswordAction() {
        this.stepCount = 1;
        this.timeoutSeconds = 10;
    }

    @Override
    public final void validateParams() {
        // Both passwords must be non-blank after trimming and must differ; the 32-character limit
        // is checked on the untrimmed strings, so a 33-character value padded with spaces is
        // rejected.
        if (this.newPassword == null
                || this.newPassword.trim().length() == 0) {
            this.fail("newPassword is null");
            return;
        }

        if (this.oldPassword == null
                || this.oldPassword.trim().length() == 0) {
            this.fail("newPassword is null");
            return;
        }

        if (this.newPassword.equals(this.oldPassword)) {
            this.fail("password cannot be equal");
            return;
        }

        if (this.newPassword.length() > 32 || this.oldPassword.length() > 32) {
            this.fail("password length is too long");
            return;
        }

        if (this.timeoutSeconds <= 0) {
            this.timeoutSeconds = 10;
        }
    }

    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1: {
                // Fails if the logged-in user changed after start captured the uid, so the request
                // is not sent on another user's behalf.
                if (IMPrivateMyself.getInstance().getUID() != this
                        .getUid()) {
                    this.fail("uid is not my own");
                    return;
                }

                ChangePasswordRequest request = new ChangePasswordRequest();
                request.newPassword = this.newPassword;
                request.oldPassword = this.oldPassword;

                request.failedCallback = new SocketCommand.FailedCallback() {
                    @Override
                    public void onCommonFailed(
                            SocketCommand.ErrorResult errorResult, long error,
                            JSONObject json) {
                        // Only code 100 gets its own message; the ErrorResult is not inspected, so
                        // a network failure with any other code is also reported as IMSDK Error.
                        if (error == 100) {
                            ChangePasswordAction.this
                                    .fail("old password incorrect");
                        } else {
                            DTLog.w("doneWithIMSDKError!");
                            ChangePasswordAction.this.failSdkError();
                        }
                    }
                };
                request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
                    @Override
                    public void onRecvEnd(JSONObject json) {
                        ChangePasswordAction.this.finish();
                    }
                };
                request.send();
            }
        }
    }
}
