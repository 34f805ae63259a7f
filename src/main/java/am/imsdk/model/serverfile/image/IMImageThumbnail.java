package am.imsdk.model.serverfile.image;

import am.imsdk.model.serverfile.IMServerFile;
import am.imsdk.t.DTTool;

/**
 * A reduced image, keyed by the full image's file ID and the size asked for; its file holds the
 * encoded image bytes.
 */
public final class IMImageThumbnail extends IMServerFile
{
	int mWidth;
	int mHeight;
	
	@Override
	public boolean generateLocalFullPath()
	{
		if (mFileID == null || mFileID.length() == 0)
		{
			return false;
		}
		// The size is part of the name, so each size of one image has its own file: ID "abc" at
		// 100x80 hashes "abc_100x80".
		mLocalFileName = DTTool.getMD5String(mFileID + "_" + mWidth + "x" + mHeight);
		return true;
	}
}
