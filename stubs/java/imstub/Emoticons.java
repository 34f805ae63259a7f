package imstub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * The emoticon archive the SDK's chat view downloads once, by a fixed file id, and splits
 * (imsdk.image.EmoticonLoader): a JSON index [{"name": length}, ...] padded with spaces to 1402
 * bytes, then the files back to back in index order. The pictures are placeholders drawn here:
 * the faces f01.gif .. f61.gif that the SDK's face list (res/raw/im_faces.xml) names, each a
 * square of its own colour, and the delete key, a grey square with a white cross.
 */
final class Emoticons {
	/** The id the SDK asks the file server for. */
	static final String FILE_ID = "c00491677735021792154de316703732c531514bce841cfe25872";

	/** As many as the face list has. */
	static final int FACES = 61;

	static final String DELETE_KEY = "emoticon_delete_button@2x.png";

	private static final int INDEX_LENGTH = 1402;

	private static final int SIZE = 24;

	private Emoticons() {
	}

	/** The archive's bytes, built anew on each call. */
	static byte[] archive() {
		StringBuilder index = new StringBuilder();
		ByteArrayOutputStream files = new ByteArrayOutputStream();
		for (int i = 1; i <= FACES; i++) {
			String name = String.format("f%02d.gif", i);
			// hues spread round the colour wheel, so neighbouring faces differ
			Color color = Color.getHSBColor((i * 0.381966f) % 1f, 0.75f, 0.95f);
			add(index, files, name, picture(color, false, "gif"));
		}
		add(index, files, DELETE_KEY, picture(Color.GRAY, true, "png"));

		byte[] head = ("[" + index + "]").getBytes(StandardCharsets.UTF_8);
		if (head.length > INDEX_LENGTH) {
			throw new IllegalStateException("emoticon index longer than " + INDEX_LENGTH + " bytes");
		}
		byte[] archive = Arrays.copyOf(head, INDEX_LENGTH + files.size());
		Arrays.fill(archive, head.length, INDEX_LENGTH, (byte) ' ');
		System.arraycopy(files.toByteArray(), 0, archive, INDEX_LENGTH, files.size());
		return archive;
	}

	private static void add(StringBuilder index, ByteArrayOutputStream files, String name, byte[] file) {
		index.append(index.length() == 0 ? "" : ",").append('{').append(JSONObject.quote(name)).append(':')
				.append(file.length).append('}');
		files.write(file, 0, file.length);
	}

	/** A SIZE x SIZE square of one colour, with a cross for the delete key, as GIF or PNG. */
	private static byte[] picture(Color color, boolean cross, String format) {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, SIZE, SIZE);
		if (cross) {
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(3));
			g.drawLine(6, 6, SIZE - 7, SIZE - 7);
			g.drawLine(SIZE - 7, 6, 6, SIZE - 7);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
