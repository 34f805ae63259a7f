/*
 * Uploads an in-memory byte buffer of at most 256 KiB to a file server in two steps. Step 1 posts
 * an MD5 fingerprint of the buffer, the user's uid and a derived check code, then reads back a
 * JSON reply with token, key and upload URL. Step 2 sends the buffer with that key and token as
 * multipart/form-data to the URL and stores the returned "fid" in fileId. The two AsyncTasks share
 * state through the owning uploader: the three token fields, plus bytesSent and progressOffset,
 * which feed every progress report as bytesSent divided by getTotalSize. Step 2 depends on step 1
 * having filled the token fields.
 */
package am.imsdk.d.download;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import am.imsdk.action.BaseAction.ProgressListener;

import imsdk.data.IMMyself;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/** 上传任务<br>
 * 根据 executeStep 编号依次执行上传任务 <br>
 * 1. 从服务端获取上传用的 token, key, uploadUrl <br>
 * 2. 最终上传文件 */
public final class FileUploader extends TransferTask {

	/**
	 * A stepCount of 2 matches the two cases handled in executeStep.
	 */
	public FileUploader() {
		super();
		this.stepCount = 2;
		this.timeoutSeconds = 20;
	}

	@Override
	public void start() {
		// A null or empty buffer is logged and start returns without calling super.start, so no
		// step runs and no fail call is made here.
		if (this.buffer == null) {
			DTLog.e("mBuffer == null");
			return;
		}
		if (this.buffer.length == 0) {
			DTLog.e("mBuffer.length == 0");
			return;
		}
		super.start();
	}

	@Override
	public void onPrepare() {
		// nothing to do
	}

	@Override
	public void onFinished() {
		// do nothing
	}

	@Override
	public void onFailed(String reason) {
		// nothing to do
	}

	@Override
	public void validateParams() {
		// The checks run in order and each returns after its fail call, so at most one failure is
		// reported. Content problems get a message, while session problems use failSdkError.
		if (this.buffer == null || this.buffer.length == 0) {
			DTLog.w("upload mBuffer is null");
			this.fail("upload file is null");
			return;
		}

		// 262144 bytes is 256 KiB; a buffer of exactly that size still passes.
		if (this.buffer.length > 262144) {
			DTLog.w("mBuffer.length:" + this.buffer.length);
			this.fail("File to Upload is Over Size.");
			return;
		}

		if (IMPrivateMyself.getInstance().getUID() == 0) {
			DTLog.w("IMPrivateMyself.getInstance().getUID() == 0");
			this.failSdkError();
			return;
		}

		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			DTLog.w("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logined"
					+ " , status="
					+ IMPrivateMyself.getInstance().getLoginStatus());
			this.failSdkError();
			return;
		}
	}

	@Override
	public long getTotalSize() {
		// Returning 1 for a missing buffer keeps the divisor of every progress report nonzero.
		if (this.buffer == null) {
			DTLog.e("mBuffer == null");
			return 1;
		}
		// The total is the buffer length plus fixed constants plus progressOffset, which each
		// phase adjusts by the gap between a measured size and a constant. For example, a
		// 1000-byte buffer with offset 0 gives 1000+2109+44+63 = 3216. A 120-byte token request
		// then adds 120-101 = 19, giving 3235.
		return this.buffer.length + 2109 + 44 + 63 + this.progressOffset;
	}

	@Override
	public void executeStep(int stepIdx) {
		// Any index other than 1 or 2 does nothing.
		switch (stepIdx) {
		case 1:
			// 获取 token
			new TokenFetchTask().execute(this.buffer);
			break;

		case 2:
			// 上传文件
			if (this.uploadToken.length() == 0) {
				DTLog.w("mUploadToken.length() == 0");
				this.failSdkError();
				break;
			}

			if (this.uploadKey.length() == 0) {
				DTLog.w("mUploadKey.length() == 0");
				this.failSdkError();
				break;
			}

			if (this.uploadUrl.length() == 0) {
				DTLog.w("mUploadURL.length() == 0");
				this.failSdkError();
				break;
			}

			// The values are copied into the task's own fields, and onPreExecute checks them again
			// before any network work.
			MultipartUploadTask uploadTask = new MultipartUploadTask();
			uploadTask.uploadToken = this.uploadToken;
			uploadTask.uploadKey = this.uploadKey;
			uploadTask.uploadUrl = this.uploadUrl;
			uploadTask.execute(this.buffer);
			break;
		}
	}

	/** 获取 token 任务*/
	final class TokenFetchTask extends AsyncTask<byte[], Object, String> {
		@Override
		protected String doInBackground(byte[]... params) {
			try {
				// Any IOException, including a second UnknownHostException from the retry, is
				// logged and turned into "", which onPostExecute treats as failure.
				return requestToken(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("fetchToken error! params[0]=" + params[0]);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				result = "";
			}
			if (result.length() == 0) {
				this.mOwner.fail("file upload error!");
				return;
			}
			// If any of token, key or url is missing, a JSONException is raised and the step
			// fails. nextStep is reached only after all three are stored.
			try {
				JSONObject response = new JSONObject(result);
				this.mOwner.uploadToken = response.getString("token");
				this.mOwner.uploadKey = response.getString("key");
				this.mOwner.uploadUrl = response.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("upload result: " + result + "\n" + e.getMessage());
				this.mOwner.fail("file upload error!");
				return;
			}
			this.mOwner.nextStep();
		}
		
		/** 从文件服务器获取上传用的 token<br>
		 * <hr>
		 * <li> POST /file/upload <br>
		 * <b>Param:</b><br>
		 * <li>{@code @param} String hash <b>[Required]</b> 文件签名 <br>
		 * <li>{@code @param} long fromuid <b>[Required]</b> 自己 uid<br>
		 * <li>{@code @param} String vercode <b>[Required]</b> 签名校验码<br>
		 * <hr>
		 * <b>Server会返回:</b><br>
		 * <li>token - 存储空间凭证 <br>
		 * <li>key - 文件名字 <br>
		 * <li>url - 存储空间Url <br>
		 *  */
		private String requestToken(byte[] buffer) throws IOException {
			String result = "";

			// A new client is built on every call, using HTTP/1.1 with a 5-second connect timeout.
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);

			// The fingerprint is the MD5 of the whole buffer. It is sent as "hash" and is also the
			// base of vercode.
			String fingerPrint = DTTool.getMD5String(buffer);
			HttpPost request = buildTokenRequest(fingerPrint);
			HttpResponse response = null;
			// An unknown host is retried exactly once with a freshly built request. Other
			// IOExceptions propagate to doInBackground.
			try {
				response = httpClient.execute(request);
			} catch (UnknownHostException e) {
				request = buildTokenRequest(fingerPrint);
				response = httpClient.execute(request);
			}

			// bytesSent is set, not added to, from the request body length, so the count starts
			// fresh for this step. progressOffset then grows by that length minus 101.
			this.mOwner.bytesSent = request.getEntity()
					.getContentLength();
			this.mOwner.progressOffset = this.mOwner.progressOffset
					+ (this.mOwner.bytesSent - 101);
			this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
					/ this.mOwner.getTotalSize());

			if (response == null) {
				DTLog.e("response == null");
				return result;
			}
			InputStream inputStream = response.getEntity().getContent();

			// The reply is read into a fixed 1024-byte array, filling from recvLength until read
			// returns -1.
			final int kBufferSize = 1024;
			byte[] resultBuffer = new byte[kBufferSize];
			int recvLength = 0;
			int len = 0;
			long responseContentLength = response.getEntity().getContentLength();
			int readLength;

			while (len != -1 ) {
				readLength = (kBufferSize - recvLength);
				len = inputStream.read(resultBuffer, recvLength, readLength);
				if (len != -1) {
					recvLength += len;
				}
			}
			
			// If the declared length differs from the bytes read, "" is returned, which fails the
			// step in onPostExecute.
			if (responseContentLength!= recvLength) {
				DTLog.e("responseContentLength != recvLength");
				return "";
			}
			
			// The response length is counted as transferred, and the offset grows by that length
			// minus 538.
			this.mOwner.bytesSent = this.mOwner.bytesSent + responseContentLength;
			
			this.mOwner.progressOffset = this.mOwner.progressOffset 
					+ (responseContentLength - 538);
			this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
					/ this.mOwner.getTotalSize());
			
			result = new String(resultBuffer, 0, recvLength, "UTF8");
			return result;
		}
		
		/** 构造获取上传用的token的request *<br>
		 * <hr>
		 * <li> POST /file/upload <br>
		 * <b>Param:</b><br>
		 * <li>{@code @param} String hash <b>[Required]</b> 文件签名 <br>
		 * <li>{@code @param} long fromuid <b>[Required]</b> 自己 uid<br>
		 * <li>{@code @param} String vercode <b>[Required]</b> 签名校验码<br>
		 *  */
		private HttpPost buildTokenRequest(String fingerPrint) throws UnsupportedEncodingException {
			// vercode is the MD5 of the fingerprint followed by the uid in decimal. For example,
			// fingerprint "abc" and uid 42 hash "abc42".
			String url = fileServer() + "/file/upload";
			HttpPost request = new HttpPost(url);
			String vercode = DTTool.getMD5String(fingerPrint
					+ IMPrivateMyself.getInstance().getUID());

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("hash", fingerPrint));
			params.add(new BasicNameValuePair("fromuid", new StringBuilder()
					.append(IMPrivateMyself.getInstance().getUID()).toString()));
			params.add(new BasicNameValuePair("vercode", vercode));

			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			return request;
		}

		/**
		 * The task is bound to the enclosing uploader, whose fields it reads and writes.
		 */
		private TokenFetchTask() {
			super();
			this.mOwner = FileUploader.this;
		}

		private FileUploader mOwner;

	}

	/** 文件上传任务<br> 
	 * 使用服务端返回的 key, token, url 进行文件上传*/
	final class MultipartUploadTask extends AsyncTask<byte[], Object, String> {
		
		@Override
		protected void onPreExecute() {
			
			// Each empty value fails the upload and cancels the task before doInBackground. A
			// cancelled AsyncTask gets onCancelled instead of onPostExecute, so no second failure
			// comes from there.
			if (this.uploadToken.length() == 0) {
				DTLog.w("mUploadToken is null");
				this.mOwner.failSdkError();
				this.cancel(true);
				return;
			}

			if (this.uploadKey.length() == 0) {
				DTLog.w("mUploadKey is null");
				this.mOwner.failSdkError();
				this.cancel(true);
				return;
			}

			if (this.uploadUrl.length() == 0) {
				DTLog.w("mUploadURL is null");
				this.mOwner.failSdkError();
				this.cancel(true);
				return;
			}
			
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(byte[]... params) {
			// The multipart body is written by hand in this order: a leading CRLF, the key part,
			// the token part, the file part header, the raw bytes and a closing boundary line.
			// Progress is reported after each write.
			String result = "";

			try {
				byte[] fileBuffer = params[0];
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String fileKey = "file";

				StringBuilder builder = new StringBuilder();

				URL url = new URL(this.uploadUrl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				httpURLConnection.setReadTimeout(5 * 1000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				// This boundary must match the one written between parts in the body.
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data" + ";boundary=" + boundary);

				builder.append(lineEnd);

				builder.append(twoHyphens);
				builder.append(boundary);
				builder.append(lineEnd);
				builder.append("Content-Disposition: form-data; name=\""
						+ "key" + "\"" + lineEnd);
				builder.append(lineEnd);
				builder.append(this.uploadKey);
				builder.append(lineEnd);

				builder.append(twoHyphens);
				builder.append(boundary);
				builder.append(lineEnd);
				builder.append("Content-Disposition: form-data; name=\""
						+ "token" + "\"" + lineEnd);
				builder.append(lineEnd);
				builder.append(this.uploadToken);
				builder.append(lineEnd);

				builder.append(twoHyphens);
				builder.append(boundary);
				builder.append(lineEnd);

				DataOutputStream dataOutputStream = new DataOutputStream(
						httpURLConnection.getOutputStream());

				// bytesSent counts the encoded header bytes, and the offset grows by their length
				// minus 701.
				byte[] peramBytes = builder.toString().getBytes();
				dataOutputStream.write(peramBytes);
				this.mOwner.bytesSent = this.mOwner.bytesSent
						+ peramBytes.length;
				this.mOwner.progressOffset = this.mOwner.progressOffset
						+(peramBytes.length - 701);
				this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
						/ this.mOwner.getTotalSize());

				builder.setLength(0);
				builder.append("Content-Disposition: form-data; name=\""
						+ fileKey + "\"; filename=\"" + "filename" + "\""
						+ lineEnd);
				builder.append(lineEnd);
				peramBytes = builder.toString().getBytes();
				dataOutputStream.write(peramBytes);
				this.mOwner.bytesSent = this.mOwner.bytesSent
						+ peramBytes.length;

				// The file part header adjusts the offset by its length minus 769.
				this.mOwner.progressOffset = this.mOwner.progressOffset
						+(peramBytes.length - 769);
				this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
						/ this.mOwner.getTotalSize());

				// File bytes raise bytesSent but leave the offset alone, because the buffer length
				// is already part of getTotalSize.
				dataOutputStream.write(fileBuffer);
				this.mOwner.bytesSent = this.mOwner.bytesSent
						+ fileBuffer.length;
				this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
						/ this.mOwner.getTotalSize());

				String end = lineEnd + twoHyphens + boundary + lineEnd;
				byte[] endBytes = end.getBytes();
				dataOutputStream.write(endBytes);
				// The body is flushed and closed before the response code is read.
				dataOutputStream.flush();
				dataOutputStream.close();

				this.mOwner.bytesSent = this.mOwner.bytesSent
						+ endBytes.length;
				
				this.mOwner.progressOffset = this.mOwner.progressOffset
						+(endBytes.length - 44);
				this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
						/ this.mOwner.getTotalSize());

				// 检查状态码
				int responseCode = httpURLConnection.getResponseCode();
				// Only status 200 reads a reply body. Any other code disconnects and returns "",
				// which onPostExecute reports as failSdkError.
				if (responseCode == 200) {
					InputStream inputStream = httpURLConnection
							.getInputStream();
					int readLength = 0;
					int len = 0;
					byte[] resultBuffer = new byte[1024];

					// At most 1024 bytes are read. The loop stops at end of stream or when the
					// array is full; a full array is only logged.
					while (len != -1 && readLength < 1024) {
						len = inputStream.read(resultBuffer, readLength,
								(1024 - readLength));
						if (len != -1) {
							readLength += len;
						}
					}

					if (readLength == 1024) {
						DTLog.w("recvLength == 1024");
					}
					// The reply length is counted as transferred, and the offset grows by it minus
					// 63.
					this.mOwner.bytesSent = this.mOwner.bytesSent
							+ readLength;
					this.mOwner.progressOffset = this.mOwner.progressOffset
							+(readLength - 63);
					this.mOwner.reportProgress(100.0 * this.mOwner.bytesSent
							/ this.mOwner.getTotalSize());

					inputStream.close();
					httpURLConnection.disconnect();

					result = new String(resultBuffer, 0, readLength,
							"UTF8");
					return result;
				}

				httpURLConnection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				this.mOwner.failSdkError();
				return result;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty result, from a non-200 status or an IOException, fails the upload.
			// Otherwise "fid" must be present before fileId is set and nextStep runs.
			if (result.length() == 0) {
				DTLog.w("result.length() == 0");
				this.mOwner.failSdkError();
				return;
			}

			try {
				JSONObject responseObject = new JSONObject(result);
				this.mOwner.fileId = responseObject.getString("fid");
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				this.mOwner.failSdkError();
				return;
			}

			this.mOwner.nextStep();
		}

		/**
		 * These are filled from the owner by executeStep before execute is called.
		 */
		private String uploadToken = "";
		private String uploadKey = "";
		private String uploadUrl = "";

		private FileUploader mOwner;

		private MultipartUploadTask() {
			super();
			this.mOwner = FileUploader.this;
		}


	}
	
	/**
	 * Forwards every write to the wrapped stream and counts the bytes in bytesWritten. The
	 * inherited single-array write goes through the three-argument override, so it is counted too.
	 */
	public final static class ProgressOutputStream extends FilterOutputStream {

		private ProgressOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			out.write(buffer, offset, length);
			this.bytesWritten += length;
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			this.bytesWritten++;
		}

		private final ProgressListener listener;
		private long bytesWritten;

	}

	/**
	 * writeTo delegates unchanged to the wrapped entity.
	 */
	public final class ProgressHttpEntity extends HttpEntityWrapper {
		@Override
		public void writeTo(OutputStream out) throws IOException {
			super.writeTo(out);
		}

		private FileUploader mOwner;

		private ProgressHttpEntity(HttpEntity entity) {
			super(entity);
		}
	}

	/**
	 * The same boundary is used in the Content-Type header and in every delimiter line of the
	 * body.
	 */
	private static String boundary = "----WebKitFormBoundaryLL7ybo6JOpDyMqfb";

	/**
	 * The caller sets buffer before start; fileId is set from the server's "fid" after step 2
	 * succeeds.
	 */
	public byte[] buffer = null;
	public String fileId = "";

	/**
	 * Set by TokenFetchTask.onPostExecute and read by executeStep case 2.
	 */
	private String uploadToken = "";
	private String uploadKey = "";
	private String uploadUrl = "";
}
