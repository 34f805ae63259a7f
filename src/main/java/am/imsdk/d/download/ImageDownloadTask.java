/*
 * A FileDownloadTask that fetches an image and turns it into a bitmap. When thumbnailWidth is
 * positive, it targets the "/file/image" endpoint and adds the width and height to the form. If
 * the host cannot be resolved, it retries at a fixed server address. When the action ends,
 * onFinished decodes the downloaded bytes and stores the bitmap and raw bytes in IMImagesMgr, then
 * saves them. A non-zero width stores them as a thumbnail, and zero stores them as a full photo.
 */
package am.imsdk.d.download;

import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public final class ImageDownloadTask extends FileDownloadTask {
    // 一些变量
    /**
     * 缩略图的宽度
     */
	public int thumbnailWidth = 0;
    /**
     * 缩略图的高度
     */
	public int thumbnailHeight = 0;
    /**
     * 位图对象
     */
	public Bitmap bitmap;

    /**
     * The implicit super() call still sets the two-step sequence.
     */
    public ImageDownloadTask() {

	}

    /**
     * 构建链接
     * @param httpDnsLoseEfficacy 是否使用IP地址访问
     * @return 链接
     */
	@Override
	protected final String buildUrl(boolean httpDnsLoseEfficacy) {
		String url = "";

		// A zero width uses the base URL, so a full photo gets no fallback address on the retry.
		if (thumbnailWidth == 0) {
			url = super.buildUrl(false);
		} else {
			StringBuilder builder = new StringBuilder();
			// On the retry after an unknown host, a fixed server address replaces fileServer().
			String server = httpDnsLoseEfficacy ? "http://203.0.113.10:8889" : fileServer();
			// A negative width still reaches the plain download endpoint, even though this branch
			// was taken.
			url = builder.append(server).append("/file").append(
					thumbnailWidth > 0 ? "/image" : "/download").toString();
		}
		return url;
	}

    /**
     * A thumbnail's form also carries its size, to which the server scales the picture
     */
	@Override
	protected final HttpPost buildPostRequest(String fileID, boolean httpDnsLoseEfficacy)
			throws UnsupportedEncodingException {
		// The base form is built first; for thumbnails its entity is then replaced by a fuller
		// form.
		HttpPost post = super.buildPostRequest(fileID, httpDnsLoseEfficacy);
		if (thumbnailWidth > 0) {
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("fid", fileID));
			params.add(new BasicNameValuePair("fromuid", String.valueOf(uid)));
			// The check code matches the base class: MD5 of the file ID followed by the uid.
			params.add(new BasicNameValuePair("vercode", DTTool.getMD5String(fileID + uid)));
			params.add(new BasicNameValuePair("width", String.valueOf(thumbnailWidth)));
			params.add(new BasicNameValuePair("high", String.valueOf(thumbnailHeight)));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		return post;
	}

    /**
     * 下载完成后的回调，将图片解析成位图并保存
     */
	@Override
	public final void onFinished() {
		// Each early return leaves bitmap unset, and nothing is cached.
		if (buffer == null) {
			DTLog.e("mBuffer == null");
			return;
		}

		if (buffer.length == 0) {
			DTLog.e("mBuffer.length == 0");
			return;
		}

		DTLog.d(new StringBuilder("mBuffer.length:").append(buffer.length).toString());
		// decodeByteArray returns null for bytes that are not a decodable image.
		bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

		if (bitmap == null) {
			DTLog.e("mBitmap == null");
			return;
		}

		// Any non-zero width, negative included, is stored as a thumbnail keyed by file ID, width
		// and height; zero stores the full photo.
		if (thumbnailWidth != 0) {
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(fileId, thumbnailWidth, thumbnailHeight);
			thumbnail.setBitmap(bitmap);
			thumbnail.setBuffer(buffer);
			thumbnail.saveFile();
		} else {
			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileId);
			photo.setBitmap(bitmap);
			photo.setBuffer(buffer);
			photo.saveFile();
		}
	}
}
