package am.imsdk.model.serverfile.audio;

import am.a.a.b.io.AppDataStore;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import java.io.File;

/**
 * A voice clip, keyed by its file ID: a client ID until it is uploaded, then the server's. The
 * file at getLocalFullPath() holds the raw audio bytes.
 */
public final class IMAudio extends BaseLocalFile
{
	public String mFileID = "";
	public byte[] mBuffer;
	
	public IMAudio()
	{
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		if (mFileID == null || mFileID.length() == 0)
		{
			return false;
		}
		mLocalFileName = DTTool.getMD5String(mFileID);
		return true;
	}
	
	@Override
	public boolean saveFile()
	{
		String path = getLocalFullPath();
		if (path.length() == 0 || mBuffer == null)
		{
			return false;
		}
		new File(path).getParentFile().mkdirs();
		return AppDataStore.writeBytes(mBuffer, path);
	}
	
	@Override
	public boolean readFromFile()
	{
		String path = getLocalFullPath();
		if (path.length() == 0)
		{
			return false;
		}
		byte[] buffer = AppDataStore.readBytes(path);
		if (buffer == null)
		{
			return false;
		}
		mBuffer = buffer;
		return true;
	}
}
