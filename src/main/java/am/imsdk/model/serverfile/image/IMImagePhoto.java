package am.imsdk.model.serverfile.image;

import am.a.a.b.io.AppDataStore;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * A full-size image, keyed by its file ID: a client ID until it is uploaded, then the server's.
 * The file at getLocalFullPath() holds the encoded image bytes; the bitmap is decoded from them
 * when first asked for.
 */
public final class IMImagePhoto extends BaseLocalFile
{
	public String mFileID = "";
	private byte[] mBuffer;
	private transient Bitmap mBitmap;
	
	public IMImagePhoto()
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
			mBitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
		}
		return mBitmap;
	}
	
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
		mBuffer = buffer;
	}
	
	public int getBufferLength()
	{
		return mBuffer == null ? 0 : mBuffer.length;
	}
	
	/**
	 * 0 without a bitmap.
	 */
	public int getWidth()
	{
		return getBitmap() == null ? 0 : getBitmap().getWidth();
	}
	
	public int getHeight()
	{
		return getBitmap() == null ? 0 : getBitmap().getHeight();
	}
	
	/**
	 * The local file's URI.
	 */
	public Uri getUri()
	{
		return Uri.fromFile(new File(getLocalFullPath()));
	}
}
