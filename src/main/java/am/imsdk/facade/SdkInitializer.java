/*
 * Brings the SDK up for a context and app key. After both are checked, server addresses are
 * configured once per context, the stored app settings are reconciled, and a reconnect is
 * requested unless already connected. Addresses come from the "IMSDK.im" properties when im_ip and
 * im_port are both present; otherwise built-in defaults are used. A different app key, or settings
 * without a positive client data version, wipes the app's data directory before new settings are
 * saved. Failures are reported only through IMParamJudge's last error, because initialize returns
 * nothing.
 */
package am.imsdk.facade;

import am.sdk.core.app.env.AppEnv;
import am.sdk.core.config.SdkEnvironment;
import am.net.socket.SocketManager;
import am.a.a.b.io.AppDataStore;
import am.imsdk.command.CommandFactory;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;

import android.content.Context;

import java.util.Properties;

public final class SdkInitializer {
	public static void initialize(Context context, String appKey) {
		// A null context or an illegal key stops here, leaving any earlier configuration in place.
		if (context == null) {
			IMParamJudge.setLastError("context couldn't be null");
			return;
		}
		
		if (!IMParamJudge.isAppKeyLegal(appKey)) {
			IMParamJudge.setLastError("appKey is illegal");
			return;
		}

		// The context is compared by reference, so calling again with the same context skips
		// address setup but still reruns the settings checks and the reconnect.
		if (AppEnv.getContext() != context) {
			AppEnv.setContext(context);
			AppEnv.setConfigName("IMSDK.im");

			SdkEnvironment.initialize();

			Properties p = AppEnv.getProperties();
			String imDomainName = (String) p.get("im_domain");
			String imIP = (String) p.get("im_ip");
			String imPort = (String) p.get("im_port");
			// Only the pair im_ip plus im_port switches to the configured servers. im_domain or
			// the sis keys alone, without that pair, leave the defaults in use.
			if (imIP != null && imPort != null) {
				String sisDomainName = (String) p.get("sis_domain");
				String sisIP = (String) p.get("sis_ip");
				String sisPort = (String) p.get("sis_port");
				boolean privateSis = sisDomainName != null && sisIP != null && sisPort != null;
				if (privateSis) {
					// A complete sis configuration names a private sis server, asked as the default
					// one is for IM addresses besides the im address.
					CommandFactory.getInstance().setSisDomainName(sisDomainName);
					CommandFactory.getInstance().setSisDefaultAddress(sisIP + ":" + sisPort);
				}

				if (imDomainName != null)
				{
					CommandFactory.getInstance().setPrivateDomainName(imDomainName);
				}

				// The preferred and im addresses are set before resolving. A private sis then
				// resolves the sis addresses, and without one resolvePrivateSis is called instead.
				CommandFactory.getInstance().setPreferredAddress(imIP + ":" + imPort);
				CommandFactory.getInstance().setImAddress(appKey);
				if (privateSis) {
					CommandFactory.getInstance().resolveSisAddresses();
				} else {
					CommandFactory.getInstance().resolvePrivateSis();
				}
			} else {
				// No server configuration given: use the default servers
				CommandFactory.getInstance().setSisDomainName("sis.chatservice.example");
				CommandFactory.getInstance().setSisDefaultAddress("203.0.113.10:18000");

				CommandFactory.getInstance().setPrivateDomainName("msg.chatservice.example");
				CommandFactory.getInstance().setPreferredAddress("203.0.113.20:443");
				CommandFactory.getInstance().setImAddress(appKey);
				CommandFactory.getInstance().resolveSisAddresses();
			}
		}
		
		IMAppSettings.getInstance().readFromFile();
		// A stored key that differs from this one wipes the data directory and recreates the
		// settings. They are then reloaded from the cleared storage, the new key is stored, and
		// the file is saved.
		if (!IMAppSettings.getInstance().mAppKey.equals(appKey))
		{
			AppDataStore.deleteDirectory(AppEnv.getDataDir());
			IMAppSettings.newInstance();
			
			IMAppSettings.getInstance().readFromFile();
			IMAppSettings.getInstance().mAppKey = appKey;
			IMAppSettings.getInstance().saveFile();
		}
		
		// A client data version of 0 or less triggers a wipe and a fresh users manager. Version 1
		// is then saved, so later starts skip this step.
		if (IMAppSettings.getInstance().mClientDataVersion <= 0)
		{
			AppDataStore.deleteDirectory(AppEnv.getDataDir());
			
			IMUsersMgr.newInstance();
			IMAppSettings.getInstance().mClientDataVersion = 1;
			IMAppSettings.getInstance().saveFile();
		}

		// If the socket is already connected there is nothing more to do; any other status asks
		// for a reconnect.
		if (CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected)
		{
			return ;
		}
		CommandFactory.getInstance().reconnect();
	}
}
