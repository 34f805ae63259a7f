package am.imsdk.model.serverfile;

import am.a.a.b.io.AppDataStore;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * A file kept on the file server, keyed by its file ID: a client ID until it is uploaded, then the
 * server's. The file at getLocalFullPath() holds its raw bytes; an image's bitmap is decoded from
 * them when first asked for.
 */
public abstract class IMServerFile extends BaseLocalFile
{
	public String mFileID = "";
	public byte[] mBuffer;
	/**
	 * Not saved; rebuilt from mBuffer.
	 */
	private transient Bitmap mBitmap;
	
	@Override
	public boolean generateLocalFullPath()
	{
		if (mFileID == null || mFileID.length() == 0)
		{
			return false;
		}
		// The MD5 of the file ID names the file, so any ID gives a 32-character hex name.
		mLocalFileName = DTTool.getMD5String(mFileID);
		return true;
	}
	
	@Override
	public boolean saveFile()
	{
		String path = getLocalFullPath();
		// An empty path means no file name could be made, as for an empty file ID.
		if (path.length() == 0 || mBuffer == null)
		{
			return false;
		}
		// Makes the folders first, so the write does not fail on a fresh install.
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
		// Cleared so the next getBitmap() decodes the bytes just read.
		mBitmap = null;
		return true;
	}
	
	/**
	 * Null while there are no bytes that decode.
	 */
	public Bitmap getBitmap()
	{
		if (mBitmap == null && mBuffer != null && mBuffer.length > 0)
		{
			// decodeByteArray gives null for bytes that do not decode; then each call tries again.
			mBitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
		}
		return mBitmap;
	}
	
	/**
	 * Leaves mBuffer as it is; callers set both.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}
	
	public byte[] getBuffer()
	{
		return mBuffer;
	}
	
	public void setBuffer(byte[] buffer)
	{
		// Keeps any bitmap already decoded.
		mBuffer = buffer;
	}
	
	/**
	 * The local file's URI.
	 */
	public Uri getUri()
	{
		return Uri.fromFile(new File(getLocalFullPath()));
	}
}
