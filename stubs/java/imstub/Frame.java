package imstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of the IM wire protocol: a 24-byte big-endian header, then a UTF-8 JSON body.
 * Header: length incl. header (u16), cmd type (u16), version (u16), sequence id (u16),
 * error code (u32; a push carries an extra parameter here), uid (u64), compress (u32).
 */
public class Frame {
	public static final int HEADER = 24;
	/** The SDK's receive buffer is 3072 bytes, so no frame may be longer. */
	public static final int MAX = 3072;

	public int cmdType;
	public int seq;
	public long errorCode;
	public long uid;
	/** null means no body. */
	public JSONObject body;

	public Frame() {
	}

	public Frame(int cmdType, int seq, long errorCode, long uid, JSONObject body) {
		this.cmdType = cmdType;
		this.seq = seq;
		this.errorCode = errorCode;
		this.uid = uid;
		this.body = body;
	}

	/** Reads one frame; returns null at a clean end of stream. */
	public static Frame read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int first = din.read();
		if (first < 0) {
			return null;
		}
		int length = (first << 8) | din.readUnsignedByte();
		if (length < HEADER) {
			throw new IOException("frame length " + length + " < " + HEADER);
		}
		Frame f = new Frame();
		f.cmdType = din.readUnsignedShort();
		din.readUnsignedShort(); // version
		f.seq = din.readUnsignedShort();
		f.errorCode = din.readInt() & 0xffffffffL;
		f.uid = din.readLong();
		din.readInt(); // compress
		byte[] body = new byte[length - HEADER];
		din.readFully(body);
		if (body.length > 0) {
			try {
				f.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException("bad frame body: " + e.getMessage(), e);
			}
		}
		return f;
	}

	public byte[] encode() {
		byte[] body = this.body == null ? new byte[0] : this.body.toString().getBytes(StandardCharsets.UTF_8);
		int length = HEADER + body.length;
		if (length > MAX) {
			throw new IllegalStateException("frame of " + length + " bytes exceeds " + MAX);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(length);
			out.writeShort(cmdType);
			out.writeShort(1);
			out.writeShort(seq);
			out.writeInt((int) errorCode);
			out.writeLong(uid);
			out.writeInt(0);
			out.write(body);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return bytes.toByteArray();
	}
}
