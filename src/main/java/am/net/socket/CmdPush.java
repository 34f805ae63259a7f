package am.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame the server pushes (sequence id 0), handled on the main thread.
 */
public abstract class CmdPush {
    public abstract void onRecv(JSONObject json) throws JSONException;

    /**
     * A push whose header error-code field carries a parameter.
     */
    public void onRecv(long pushParam, JSONObject json) throws JSONException {
        // Pushes that don't use the parameter need only override the one-argument onRecv.
        onRecv(json);
    }
}
