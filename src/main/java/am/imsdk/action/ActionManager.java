/*
 * Keeps one process-wide registry of running actions and the user id they started under.
 * BaseAction registers itself on start and deregisters on finish or fail. onUidChanged fails every
 * still-running action when the id drops from a nonzero value to 0.
 */
package am.imsdk.action;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

public final class ActionManager {
    private long uid;
    private ArrayList actionsList; // type : BaseAction

    private static volatile ActionManager instance;

    private ActionManager() {
        this.actionsList = new ArrayList();
        this.uid = IMPrivateMyself.getInstance().getUID();
    }

    // add action
    public final void addAction(BaseAction action) {
        if (this.actionsList.contains(action)) {
            DTLog.e("mActionsList.contains(action)");
            return;
        }
        this.actionsList.add(action);
    }

    // remove action
    public final void removeAction(BaseAction action) {

        if (!this.actionsList.contains(action)) {
            DTLog.e("!mActionsList.contains(action)");
            return;
        }
        this.actionsList.remove(action);
    }

    // user logged out, fail all unfinished actions
    public final void onUidChanged(long newUid) {
        // Only a change from a nonzero id to 0 fails actions: 5 to 0 fails them, while 5 to 7 or 0
        // to 0 only stores the new id.
        if (newUid == 0 && newUid != this.uid) {
            int i = this.actionsList.size() - 1;
            // Walks backwards because fail ends by calling removeAction, which shrinks the list;
            // counting down keeps the remaining indices valid.
            for (; i >= 0; --i) {
                BaseAction action = (BaseAction) this.actionsList.get(i);
                if (!action.isOver()) {
                    action.fail("User Logout");
                }
            }
        }
        this.uid = newUid;
    }

    public static ActionManager getInstance() {
        synchronized (ActionManager.class) {
            if (instance == null) {
                instance = new ActionManager();
            }
        }
        return instance;
    }

    private static void reset() {
        synchronized (ActionManager.class) {
            instance = new ActionManager();
        }
    }
}
