package imsdk.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 把媒体内容的 Uri 解析为本地文件路径。
 */
public final class MediaPathUtils
{
	/**
	 * The _data column of the first row the query finds, or null when there is none.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		
		// The finally block closes the cursor on every path, including the early return and a
		// throw from getColumnIndexOrThrow.
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection,
					selectionArgs, null);
			
			// query may return null, and moveToFirst is false on an empty result; both fall
			// through to null.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		}
		
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
}
