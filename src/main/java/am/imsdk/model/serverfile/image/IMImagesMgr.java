package am.imsdk.model.serverfile.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * The app-wide cache of images and thumbnails by file ID.
 */
public final class IMImagesMgr
{
	private HashMap mPhotos = new HashMap();		// file ID -> IMImagePhoto
	private HashMap mThumbnails = new HashMap();	// file ID_widthxheight -> IMImageThumbnail
	
	private static volatile IMImagesMgr sSingleton;
	
	private IMImagesMgr()
	{
	}
	
	/**
	 * The image with this file ID, its bytes loaded from its file if there is one; never null.
	 */
	public IMImagePhoto getPhoto(String fileID)
	{
		IMImagePhoto photo = (IMImagePhoto) mPhotos.get(fileID);
		if (photo == null)
		{
			photo = new IMImagePhoto();
			photo.mFileID = fileID;
			photo.readFromFile();
			mPhotos.put(fileID, photo);
		}
		return photo;
	}
	
	/**
	 * A new image with a client file ID, holding the bitmap and its JPEG bytes.
	 */
	public IMImagePhoto getPhoto(Bitmap bitmap)
	{
		IMImagePhoto photo = new IMImagePhoto();
		photo.mFileID = "local-" + UUID.randomUUID().toString().replace("-", "");
		photo.setBitmap(bitmap);
		// Always JPEG at quality 80, whatever format the bitmap came from.
		photo.setBuffer(toJPEG(bitmap));
		mPhotos.put(photo.mFileID, photo);
		return photo;
	}
	
	/**
	 * The thumbnail of this size, loaded from its file if there is one; never null. While it has
	 * no bitmap it is scaled from the full image, when that is here, to fit the size, and saved.
	 */
	public IMImageThumbnail getThumbnail(String fileID, int width, int height)
	{
		// Same text as the thumbnail's file-name source, so map key and file match.
		String key = fileID + "_" + width + "x" + height;
		IMImageThumbnail thumbnail = (IMImageThumbnail) mThumbnails.get(key);
		if (thumbnail == null)
		{
			thumbnail = new IMImageThumbnail();
			thumbnail.mFileID = fileID;
			thumbnail.mWidth = width;
			thumbnail.mHeight = height;
			thumbnail.readFromFile();
			mThumbnails.put(key, thumbnail);
		}
		
		// Scales only while the thumbnail has no bitmap; getPhoto may read the full image's file
		// and decode it.
		Bitmap bitmap = thumbnail.getBitmap() == null ? getPhoto(fileID).getBitmap() : null;
		// A size of 0 or less never scales, so such a thumbnail stays without a bitmap.
		if (bitmap != null && width > 0 && height > 0)
		{
			// The smaller ratio fits both sides and keeps the aspect: 800x600 into 100x100 gives
			// min(0.125, 0.167) = 0.125, so 100x75.
			float scale = Math.min((float) width / bitmap.getWidth(),
					(float) height / bitmap.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			thumbnail.setBitmap(scaled);
			thumbnail.setBuffer(toJPEG(scaled));
			// Saved so the next load reads the thumbnail from its file instead of scaling again.
			thumbnail.saveFile();
		}
		return thumbnail;
	}
	
	/**
	 * Files the image under its new ID; the caller sets the image's mFileID.
	 */
	public void replacePhotoFileID(String clientFileID, String fileID)
	{
		// Without an image under the client ID nothing is filed. Its file stays named by the old
		// ID's MD5.
		IMImagePhoto photo = (IMImagePhoto) mPhotos.remove(clientFileID);
		if (photo != null)
		{
			mPhotos.put(fileID, photo);
		}
	}
	
	private static byte[] toJPEG(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream.toByteArray();
	}
	
	public static IMImagesMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMImagesMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMImagesMgr();
				}
			}
		}
		return sSingleton;
	}
}
