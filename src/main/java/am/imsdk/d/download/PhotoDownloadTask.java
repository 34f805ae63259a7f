/*
 * Downloads an image file. Once finished, it decodes the received bytes into a Bitmap, attaches
 * bitmap and bytes to the photo that IMImagesMgr holds for fileId, and saves it. buildPostRequest
 * makes the form-encoded POST with fid, uid and an MD5 check code, adding size parameters when
 * width is positive.
 */
package am.imsdk.d.download;

import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/** 图片下载专用类 */
public final class PhotoDownloadTask extends FileDownloadTask {

	@Override
	public void onFinished() {
		// A missing, empty or undecodable buffer returns early without touching the stored photo.
		if (this.buffer == null) {
			DTLog.e("mBuffer == null");
			return;
		}
		if (this.buffer.length == 0) {
			DTLog.e("mBuffer.length == 0");
			return;
		}

		DTLog.d("mBuffer.length:" + this.buffer.length);
		this.bitmap = BitmapFactory.decodeByteArray(this.buffer, 0,
				this.buffer.length);
		if (this.bitmap == null) {
			DTLog.e("mBitmap == null");
			return;
		}

		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(
				this.fileId);
		photo.setBitmap(this.bitmap);
		photo.setBuffer(this.buffer);

		photo.saveFile();
	}

	@Override
	protected HttpPost buildPostRequest(String fid, boolean loadIpWhileFailed) {
		// For example, fid "f1" and uid 7 give the MD5 of "f17".
		String vercode = DTTool.getMD5String(fid + this.uid);

		// A width of 0 takes the inherited buildUrl(false). Otherwise the host is a fixed fallback
		// when loadIpWhileFailed is set, or fileServer() when it is not. The path is /file/image
		// for positive widths and /file/download for negative ones.
		String url = this.width == 0 ? buildUrl(false) : ((loadIpWhileFailed ? "http://203.0.113.10:8889" : fileServer()) + "/file/"
				+ ((this.width > 0) ? "image" : "download"));
		HttpPost request = new HttpPost(url);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("fromuid",
				new StringBuilder().append(this.uid).toString()));
		params.add(new BasicNameValuePair("vercode", vercode));

		if (this.width > 0) {
			params.add(new BasicNameValuePair("width",
					new StringBuilder().append(this.width).toString()));
			// Height is sent under the parameter name "high".
			params.add(new BasicNameValuePair("high",
					new StringBuilder().append(this.height).toString()));
		}

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}

		return request;
	}

	/**
	 * Width 0 selects buildUrl; a positive width also sends width and height.
	 */
	public int width;
	public int height;

	public Bitmap bitmap;
}
