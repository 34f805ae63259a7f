/*
 * Tests main photos in both directions between the SDK user and a peer that drives the stub server
 * directly. The post, signed, upload and download helpers play the peer's side of the stub's HTTP
 * file server. A signed form obtains either an upload slot or a download URL. The slot's key and
 * token are then sent with the file in a multipart body. The test uploads a bitmap through the SDK
 * and checks that the peer finds its file ID in the base info and downloads identical bytes. It
 * then publishes the peer's own PNG and fetches it through the SDK, both scaled and whole.
 */
package imsdk.data.mainphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTTool;
import avatar.AvatarUploadTask;
import imsdk.data.IMSDK;
import imtest.Peer;
import imtest.StubTestCase;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 22: main photos, uploaded by one user and downloaded whole by the other. */
public class MainPhotoJobsTest extends StubTestCase {
    /** POSTs the body (a form unless the type is given) to the stub's file server. */
    private JSONObject post(String url, String type, byte[] body) throws Exception {
        // A path starting with "/" is resolved against the stub's HTTP port on the loopback
        // address; a full URL, such as the url field of an upload slot, is used unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url
                : "http://127.0.0.1:" + server.httpPort() + url).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST, because no method is
        // set.
        c.setDoOutput(true);
        // A null type leaves the connection's default content type in place, which the form bodies
        // built by signed rely on.
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // The whole reply is parsed as one JSON object; an HTTP error status makes getInputStream
        // throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The form with the peer's signature of the signed value. */
    private static byte[] signed(Peer peer, String signed, String form) {
        // vercode is the MD5 of the signed value with the peer's UID appended: the file hash for
        // an upload, the file ID for a download.
        String sign = "&fromuid=" + peer.uid + "&vercode=" + DTTool.getMD5String(signed + peer.uid);
        return (form + sign).getBytes(StandardCharsets.UTF_8);
    }

    /** Uploads the file as the peer; returns its file id. */
    private String upload(Peer peer, byte[] file) throws Exception {
        String hash = DTTool.getMD5String(file);
        // The slot reply supplies the key, the token and the url the multipart body is posted to.
        JSONObject slot = post("/file/upload", null, signed(peer, hash, "hash=" + hash));
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        // Each field part opens with the boundary line "--B" and ends in CRLF; key and token must
        // precede the file part.
        for (String name : new String[] {"key", "token"}) {
            parts.write(("--B\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + slot.getString(name) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        parts.write("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n"
                .getBytes(StandardCharsets.UTF_8));
        parts.write(file);
        // "--B--" closes the body; B must match the boundary named in the Content-Type passed
        // below.
        parts.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        return post(slot.getString("url"), "multipart/form-data; boundary=B", parts.toByteArray())
                .getString("fid");
    }

    /** Downloads the file as the peer. */
    private byte[] download(Peer peer, String fid) throws Exception {
        // A download takes two steps: a signed form returns a URL, which is then fetched with a
        // plain GET.
        String url = post("/file/download", null, signed(peer, fid, "fid=" + fid)).getString("url");
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void photoUploadedAndDownloadedWholeByTheOtherUser() throws Exception {
        try (Peer leo = new Peer(server.tcpPort(), "photo_leo", "secret1")) {
            registerAndLogin("photo_kate", "secret1");
            // The 40 by 30 size is checked again once the peer decodes what was uploaded.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            // A one-element array lets the anonymous listener record the outcome: null means no
            // outcome yet, "ok" means success, and anything else is the error text.
            final String[] uploaded = new String[1];
            IMMyselfMainPhoto.upload(photo, new IMSDK.OnActionProgressListener() {
                public void onSuccess() {
                    uploaded[0] = "ok";
                }

                public void onFailure(String error) {
                    uploaded[0] = error;
                }

                public void onProgress(double progress) {
                }
            });
            waitFor(() -> uploaded[0] != null);
            assertEquals("ok", uploaded[0]);
            // empty bytes and no bitmap: nothing to upload
            AvatarUploadTask empty = new AvatarUploadTask();
            empty.imageBytes = new byte[0];
            empty.failedListener = error -> uploaded[0] = error;
            empty.start();
            waitFor(() -> "IMSDK Error".equals(uploaded[0]));

            // Leo finds Kate's photo in her base info and downloads it
            JSONObject ask = new JSONObject().put("keys", new JSONArray().put("baseinfo"))
                    .put("uidlist", new JSONArray().put(IMPrivateMyself.getInstance().getUID()));
            // baseinfo arrives as Base64-encoded JSON, and its "p" field holds the photo's file
            // ID.
            String baseinfo = leo.call(CommandType.IM_CMD_USER_GET_INFO, ask).body
                    .getJSONArray("infolist").getJSONObject(0).getString("baseinfo");
            String fid = new JSONObject(new String(Base64.getDecoder().decode(baseinfo),
                    StandardCharsets.UTF_8)).getString("p");
            // The SDK's file ID for kate must be the same one her base info carries.
            assertEquals(fid, IMSDKMainPhoto.getFileID("photo_kate"));
            byte[] bytes = download(leo, fid);
            // The peer's bytes equal the SDK's local buffer, so the upload stored the photo
            // unchanged.
            assertArrayEquals(IMMyselfMainPhoto.getLocalBuffer(), bytes);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            assertEquals(40, image.getWidth());
            assertEquals(30, image.getHeight());

            // Kate downloads the photo Leo uploads, scaled and whole
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The 20 by 10 PNG has a 2:1 aspect ratio, which makes the scaled sizes below easy to
            // check.
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            String leoFid = upload(leo, png.toByteArray());
            // Leo stores the new file ID under "p" in his base info, where the SDK looks it up by
            // user ID.
            leo.call(CommandType.IM_CMD_USER_SET_INFO, new JSONObject().put("baseinfo",
                    new JSONObject().put("p", leoFid).toString()));

            // downloads by user ID: Kate has asked nothing of Leo yet; a scaled copy is no whole one
            Request sized = new Request();
            // A 10 by 10 box yields a width of 10; the following call with no size yields the full
            // width of 20.
            IMSDKMainPhoto.downloadImage("photo_leo", 10, 10, sized);
            waitFor(() -> sized.done);
            assertEquals(10, sized.bitmap.getWidth());
            Request full = new Request();
            IMSDKMainPhoto.downloadImage("photo_leo", full);
            waitFor(() -> full.done);
            assertEquals(20, full.bitmap.getWidth());
            Request smaller = new Request();
            // A scaled request made after the whole photo was fetched still comes back at width 8,
            // not 20, so the whole copy does not take its place.
            IMSDKMainPhoto.downloadImage("photo_leo", 8, 8, smaller);
            waitFor(() -> smaller.done);
            assertEquals(8, smaller.bitmap.getWidth());

            // scaled first, as the scaled photo is cut from a whole one held locally
            Request scaled = new Request();
            // Fitting 20 by 10 into 10 by 10 halves both sides, giving 10 by 5.
            IMSDKMainPhoto.request("photo_leo", 10, 10, scaled);
            waitFor(() -> scaled.done);
            assertEquals(10, scaled.bitmap.getWidth());
            assertEquals(5, scaled.bitmap.getHeight());

            Request whole = new Request();
            // The whole photo returns the exact PNG bytes Leo uploaded, and they decode to the
            // original 20 by 10.
            IMSDKMainPhoto.request("photo_leo", 10, whole);
            waitFor(() -> whole.done);
            assertArrayEquals(png.toByteArray(), whole.bytes);
            assertEquals(20, whole.bitmap.getWidth());
            assertEquals(10, whole.bitmap.getHeight());
            // After these requests, get returns a non-null entry for photo_leo.
            assertNotNull(IMSDKMainPhoto.get("photo_leo"));
        }
    }

    /**
     * Request serves both listener interfaces. bitmap and bytes are written before the volatile
     * done flag, so once waitFor sees done as true, the other two fields are visible as well.
     */
    private static class Request implements IMSDKMainPhoto.OnBitmapRequestProgressListener,
            IMSDKMainPhoto.onDownloadImageListener {
        volatile boolean done;
        Bitmap bitmap;
        byte[] bytes;

        public void onProgress(double progress) {
        }

        public void onSuccess(Bitmap bitmap, byte[] bytes) {
            this.bitmap = bitmap;
            this.bytes = bytes;
            done = true;
        }

        /**
         * The user-ID callback carries no bytes, so bytes stays null for downloadImage requests.
         */
        public void onSuccess(String customUserID, Bitmap bitmap) {
            onSuccess(bitmap, null);
        }

        /**
         * A failure throws inside the callback, and done is never set.
         */
        public void onFailure(String error) {
            throw new AssertionError(error);
        }

        public void onFailure(int code, String error) {
            onFailure(code + " " + error);
        }
    }
}
