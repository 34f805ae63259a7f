/*
 * Downloads a server file by its file ID as a two-step action. Step 1 runs UrlResolveTask in the
 * background. It posts the file ID, the caller's uid and an MD5 check code as a form, then reads a
 * short JSON reply whose "url" becomes realUrl. Step 2 runs ByteDownloadTask, which GETs realUrl
 * and reads exactly the advertised content length, up to 1 MiB, into buffer. Both tasks update the
 * shared counters bytesSent and progressOffset and report progress against getTotalSize.
 * Subclasses change the endpoint and form by overriding buildUrl and buildPostRequest.
 */
package am.imsdk.d.download;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载相关类，包括请求文件链接和下载文件数据的异步任务<br/>
 * 该类为基类，子类可覆写请求地址的生成
 */
public class FileDownloadTask extends TransferTask {
    // 内部类
    final class UrlResolveTask extends AsyncTask {
        /**
         * Copied from the outer uid before execute; if it is still 0, requestUrl returns ""
         * without any network call.
         */
        private long uid = 0L;

        protected final Object doInBackground(Object... params) {
            // 请求这个文件的URL地址
            return fetchUrl((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // 请求这个文件URL地址的回调
            handleUrlResponse((String) result);
        }

        /**
         * Any IOException, including a second UnknownHostException escaping the first execute,
         * becomes "", which handleUrlResponse reports as a server error.
         */
        private String fetchUrl(String... params) {
            try {
                return requestUrl(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e(new StringBuilder("fetchURL error! url=")
                    .append(params[0]).toString());
                return "";
            }
        }

        private String requestUrl(String fileID) throws IOException {
            if (uid == 0) {
                DTLog.e("mUID == 0");
                return "";
            }

            if (fileID == null) {
                DTLog.e("fileID == null");
                return "";
            }

            if (fileID.length() == 0) {
                DTLog.e("fileID.length() == 0");
                return "";
            }

            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Only the connect timeout is set to 5 seconds; reads from the reply use the client's
            // default socket timeout.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
            HttpPost httpPost = buildPostRequest(fileID, false);
            HttpResponse httpResponse = null;
            boolean unknowHostException = false;
            try {
                // Only UnknownHostException is caught here to trigger a retry; other IO errors
                // propagate to fetchUrl.
                httpResponse = httpClient.execute(httpPost);
            } catch (UnknownHostException e) {
                unknowHostException = true;
            }

            if (unknowHostException) {
                // The retry rebuilds the request with httpDnsLoseEfficacy true. The base buildUrl
                // ignores that flag, so only subclasses that honour it reach a different host.
                httpPost = buildPostRequest(fileID, true);
                try {
                    httpResponse = httpClient.execute(httpPost);
                } catch (Exception e) {
                    DTLog.e(new StringBuilder("httpClient.execute error! fileID=")
                        .append(fileID).toString());
                    return "";
                }
            }

            if (httpResponse == null) {
                DTLog.e("response == null");
                return "";
            }

            // bytesSent is reset to the size of the form body, not added to, so this is where
            // progress counting starts.
            bytesSent = httpPost.getEntity().getContentLength();
            progressOffset += bytesSent - 121;
            reportProgress(100.0 * bytesSent / getTotalSize());
            InputStream inputStream = httpResponse.getEntity().getContent();
            byte[] buffer = new byte[1024];
            int recvLength = 0, readLength = 0;
            long recvContent = httpResponse.getEntity().getContentLength();
            DTLog.d(new StringBuilder("downstep2:").append(recvContent).toString());
            // Fills the 1024-byte buffer until end of stream or until it is full.
            while (readLength != -1 && recvLength < 1024) {
                readLength = inputStream.read(buffer, recvLength, 1024 - recvLength);
                if (readLength != -1) {
                    recvLength += readLength;
                }
            }

            // A full buffer means the reply may be longer than 1023 bytes, so it is rejected
            // instead of being cut off.
            if (recvLength == 1024) {
                DTLog.e("recvLength == 1024");
                return "";
            }

            // The declared length must match what arrived. A reply without a declared length
            // reports -1 and therefore fails here.
            if (recvContent != recvLength) {
                DTLog.e("responseContentLength != recvLength");
                return "";
            }

            bytesSent += recvContent;
            progressOffset += recvContent - 188;
            reportProgress(100.0 * bytesSent / getTotalSize());
            // The JSON text is decoded as UTF-8 from only the bytes received.
            return new String(buffer, 0, recvLength, "UTF8");
        }

        private void handleUrlResponse(String result) {
            super.onPostExecute(result);

            // A null result is handled the same as an empty one.
            if (result == null) {
                result = "";
            }

            // Empty means some earlier check or request failed; it is reported as a server-side
            // error.
            if (result.length() == 0) {
                failServerError();
                return;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
            }  catch (JSONException e) {
                e.printStackTrace();
                DTLog.w("doneWithIMSDKError!");
                failSdkError();
                return;
            }

            // A missing "errcode" leaves 0 and counts as no error; any positive code means the
            // file ID was rejected.
            long errCode = 0;
            try {
                errCode = jsonObject.getLong("errcode");
            } catch (JSONException e) {
                // Here is no error code, so ignore it
            }

            if (errCode > 0) {
                fail("Illegal FileID");
                return;
            }

            try {
                realUrl = jsonObject.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                failSdkError();
                return;
            }

            // A present but empty "url" is treated as an SDK error, the same as a missing one.
            if (realUrl.length() == 0) {
                DTLog.w("doneWithIMSDKError!");
                failSdkError();
                return;
            }

            // realUrl is set before advancing, so the next step can start the byte download from
            // it.
            nextStep();
        }
    }

    /**
     * 用于文件下载的异步任务
     */
    final class ByteDownloadTask extends AsyncTask {
        protected final Object doInBackground(Object... params) {
            // 后台执行下载字节流
            return downloadBytes((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // 下载完成的回调
            finishDownload((byte[]) result);
        }

        private byte[] downloadBytes(String... params) {
            try {
                byte[] bytes = null;
                String realUrl = params[0];
                // A null or empty URL returns null, which finishDownload turns into a server
                // error.
                if (realUrl == null) {
                    DTLog.e("realURL == null");
                    return bytes;
                }
                if (realUrl.length() == 0) {
                    DTLog.e("realURL.length() == 0");
                    return bytes;
                }
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
                HttpGet httpGet = new HttpGet(realUrl);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                // The URL length is counted toward bytesSent as an estimate of the request size.
                bytesSent += realUrl.length();
                progressOffset += realUrl.length() - 166;
                reportProgress(100.0 * bytesSent / getTotalSize());

                if (httpResponse == null) {
                    DTLog.e("response == null");
                    return bytes;
                }

                InputStream inputStream = httpResponse.getEntity().getContent();
                int recvLength = 0, readLength = 0;
                long contentLength = httpResponse.getEntity().getContentLength();
                // A negative length means the server declared none; such replies are refused,
                // because the buffer is sized up front.
                if (contentLength < 0) {
                    DTLog.e("contentLength < 0");
                    failSdkError();
                    return bytes;
                }
                // Clamped to int so it can size an array; any value above 1 MiB is rejected just
                // below.
                mRealFileLength = (int) Math.min(contentLength, (long) Integer.MAX_VALUE);
                DTLog.d(new StringBuilder("mRealFileLength:").append(mRealFileLength).toString());
                // Files over maxImgBuffer are refused. For example, a 2,000,000-byte reply fails,
                // while a 1,048,576-byte reply is allowed.
                if (mRealFileLength > maxImgBuffer) {
                    DTLog.e("mRealFileLength > MAX_FILE_LENGTH");
                    failSdkError();
                    return bytes;
                }

                bytes = new byte[mRealFileLength];
                // Reads until the array is full or the stream ends. Each chunk adds to bytesSent
                // and reports progress, so the percentage rises during the download.
                while (readLength != -1 && recvLength < mRealFileLength) {
                    readLength = inputStream.read(bytes, recvLength, mRealFileLength - recvLength);
                    if (readLength != -1) {
                        recvLength += readLength;
                        bytesSent += readLength;
                        reportProgress(100.0 * bytesSent / getTotalSize());
                    }
                }

                // A stream that ends early yields null, not a partial array.
                if (mRealFileLength != recvLength) {
                    DTLog.e("mRealFileLength != recvLength");
                    bytes = null;
                }
                return bytes;
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e(new StringBuilder("downFile error! params[0]=")
                    .append(params[0]).toString());
                return null;
            }
        }

        private void finishDownload(byte[] bytes) {
            super.onPostExecute(bytes);
            // a download that got no whole file fails; one already failed stays as it is
            if (bytes == null) {
                failServerError();
                return;
            }
            // buffer is set before nextStep; ImageDownloadTask.onFinished decodes this buffer.
            buffer = bytes;
            nextStep();
        }
    }

    /**
     * Must pass IMParamJudge.isFileIDLegal before the action runs, or validateParams fails it.
     */
    public String fileId = "";
    /**
     * Filled from the step-1 reply and read by step 2.
     */
    protected String realUrl = "";
    /**
     * Stays 0 until step 2 learns the content length; getTotalSize switches formula on that.
     */
    public int mRealFileLength;
    /**
     * Largest file accepted, 1 MiB. It is also the total used for progress while the real length
     * is still unknown.
     */
    private static int maxImgBuffer = 1 * 1024 * 1024;
    protected long uid;
    /**
     * Holds the whole file after a successful download; it is null before then.
     */
    public byte[] buffer;

    public FileDownloadTask() {
        super();
        // The action runs two steps: resolve the URL, then download the bytes.
        stepCount = 2;
    }

    @Override
    public final void validateParams() {
        if (!IMParamJudge.isFileIDLegal(fileId)) {
            DTLog.w("doneWithIMSDKError!");
            failSdkError();
            return;
        }

        // Both the form and the check code need the signed-in uid; 0 means there is no user, which
        // is an SDK error.
        uid = IMPrivateMyself.getInstance().getUID();
        if (uid == 0) {
            DTLog.w("doneWithIMSDKError!");
            failSdkError();
            return;
        }
    }

    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1:
                // The uid is copied into the inner task because requestUrl runs off the main
                // thread and checks its own copy.
                UrlResolveTask task = new UrlResolveTask();
                task.uid = uid;
                task.execute(new String[]{fileId});
            break;
            case 2:
                DTLog.d(new StringBuilder("mRealURL:").append(realUrl).toString());
                // Rechecked because step 2 must not start a download without a URL.
                if (realUrl == null) {
                    DTLog.w("doneWithIMSDKError!");
                    failSdkError();
                    return;
                }
                if (realUrl.length() == 0) {
                    DTLog.w("doneWithIMSDKError!");
                    failSdkError();
                    return;
                }
                new ByteDownloadTask().execute(new String[]{realUrl});
                break;
            default:
                break;
        }
    }

    protected HttpPost buildPostRequest(String fileID, boolean httpDnsLoseEfficacy)
            throws UnsupportedEncodingException {
        // The check code is the MD5 of the file ID followed by the decimal uid. For example, file
        // ID "abc" with uid 42 hashes "abc42".
        String verCode = DTTool.getMD5String(new StringBuilder(String.valueOf(fileID)).append(uid).toString());
        String url = buildUrl(httpDnsLoseEfficacy);
        DTLog.d(new StringBuilder("httpAddress==").append(url).toString());
        HttpPost post = new HttpPost(url);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("fid",fileID));
        params.add(new BasicNameValuePair("fromuid",new StringBuilder(String.valueOf(uid)).toString()));
        params.add(new BasicNameValuePair("vercode",verCode));
        // The form is encoded as UTF-8; encoding can throw UnsupportedEncodingException, which is
        // declared.
        post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
        return post;
    }

    /**
     * The flag is unused here, so the base class always builds fileServer() + "/file/download".
     */
    protected String buildUrl(boolean httpDnsLoseEfficacy) {
        return new StringBuilder(fileServer())
            .append("/file")
            .append("/download").toString();
    }

    @Override
    public final long getTotalSize() {
        // Before the length is known, progress is measured against 1 MiB. After that it uses 475
        // plus the file length plus the offset accumulated above; for example, a 1000-byte file
        // with offset 0 gives 1475.
        if (mRealFileLength == 0) {
            return maxImgBuffer;
        } else {
            return 475 + mRealFileLength + progressOffset;
        }
    }
}
