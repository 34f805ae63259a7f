package am.imsdk.model.serverfile.image;

import am.imsdk.model.serverfile.IMServerFile;

/**
 * A full-size image; its file holds the encoded image bytes.
 */
public final class IMImagePhoto extends IMServerFile
{
	public int getBufferLength()
	{
		// 0 with no bytes.
		return mBuffer == null ? 0 : mBuffer.length;
	}
	
	/**
	 * 0 without a bitmap.
	 */
	public int getWidth()
	{
		// Decodes the bytes on first call.
		return getBitmap() == null ? 0 : getBitmap().getWidth();
	}
	
	public int getHeight()
	{
		return getBitmap() == null ? 0 : getBitmap().getHeight();
	}
}
