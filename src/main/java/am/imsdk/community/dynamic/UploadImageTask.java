/*
 * Compresses one Bitmap to JPEG on a background thread, then starts a FileUploader with the bytes
 * on the main thread. Its progress, failure and completion callbacks refer back to this task.
 * owner is package-visible so those callbacks can reach the CreateTopicTask. CreateTopicTask
 * creates one instance per image.
 */
package am.imsdk.community.dynamic;

import am.imsdk.d.download.FileUploader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 上传图片处理 {@link AsyncTask from sdk}
 *
 */
final class UploadImageTask extends AsyncTask<Bitmap, Void, byte[]>
{
	/**
	 * 上传图片任务
	 */
    CreateTopicTask owner;

    UploadImageTask(CreateTopicTask task)
    {
        this.owner = task;
    }

    // bitmap compress 图片压缩
    @Override
    protected final byte[] doInBackground(Bitmap... params)
    {
        return compressBitmap(params);
    }

    private static byte[] compressBitmap(Bitmap[] params)
    {
        // Only the first argument is used; CreateTopicTask passes one bitmap per execute call.
        Bitmap bitmap = params[0];
        // create a buffer to store the image data
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // compress
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

        // get image data buffer
        byte[] buffer = out.toByteArray();
        try
        {
            // Closing a ByteArrayOutputStream has no effect on the bytes already copied out, so
            // buffer is complete either way.
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return buffer;
    }

    // 图片处理结束
    @Override
    protected final void onPostExecute(byte[] buffer)
    {
        uploadBytes(buffer);
    }

    private void uploadBytes(byte[] buffer)
    {
        // AsyncTask's default onPostExecute does nothing; the upload below is the work done here.
        super.onPostExecute(buffer);

        // upload image
        FileUploader task = new FileUploader();
        task.buffer = buffer;
        // A 60-second limit for the upload.
        task.timeoutSeconds = 60;
        task.failedListener = new UploadFailCallback(this);
        task.progressListener = new UploadProgressCallback(this);
        // The done callback receives the uploader as well as this task.
        task.doneEndListener = new UploadDoneCallback(this, task);
        task.start();
    }
};
