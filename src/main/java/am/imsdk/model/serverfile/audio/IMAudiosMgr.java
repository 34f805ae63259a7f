package am.imsdk.model.serverfile.audio;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The app-wide cache of voice clips by file ID.
 */
public final class IMAudiosMgr
{
	private HashMap mAudios = new HashMap();		// file ID -> IMAudio
	
	private static volatile IMAudiosMgr sSingleton;
	
	private IMAudiosMgr()
	{
	}
	
	/**
	 * The clip with this file ID, its bytes loaded from its file if there is one; never null.
	 */
	public IMAudio getAudio(String fileID)
	{
		IMAudio audio = (IMAudio) mAudios.get(fileID);
		if (audio == null)
		{
			audio = new IMAudio();
			audio.mFileID = fileID;
			// A missing file leaves mBuffer null; the clip is cached anyway, so its file is not
			// read again later.
			audio.readFromFile();
			mAudios.put(fileID, audio);
		}
		return audio;
	}
	
	/**
	 * A new clip with a client file ID, holding the given bytes (may be null). Its folder is made
	 * so that a recorder can write straight to getLocalFullPath().
	 */
	public IMAudio getAudio(byte[] buffer)
	{
		IMAudio audio = new IMAudio();
		// "local-" plus the 32 hex digits of a random UUID, so client IDs do not collide.
		audio.mFileID = "local-" + UUID.randomUUID().toString().replace("-", "");
		audio.mBuffer = buffer;
		// Made here so a recorder can write to the path before any saveFile().
		new File(audio.getLocalFullPath()).getParentFile().mkdirs();
		mAudios.put(audio.mFileID, audio);
		return audio;
	}
	
	/**
	 * Files the clip under its new ID; the caller sets the clip's mFileID.
	 */
	public void replaceClientFileID(String clientFileID, String fileID)
	{
		// Without a clip under the client ID nothing is filed. The clip's file stays named by the
		// old ID's MD5.
		IMAudio audio = (IMAudio) mAudios.remove(clientFileID);
		if (audio != null)
		{
			mAudios.put(fileID, audio);
		}
	}
	
	public static IMAudiosMgr getInstance()
	{
		// The field is volatile, so a thread that skips the lock still sees a fully built
		// instance.
		if (sSingleton == null)
		{
			synchronized (IMAudiosMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAudiosMgr();
				}
			}
		}
		return sSingleton;
	}
}
