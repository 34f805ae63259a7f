package imsdk.animation;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码器：把 GIF 文件（87a/89a）解码为逐帧的位图和每帧的显示时长。
 * Each frame is the whole picture, drawn over the frames before it as their disposal methods say.
 */
final class GifDecoder
{
	/** read() succeeded */
	static final int STATUS_OK = 0;

	/** the data is not a GIF or is cut short */
	static final int STATUS_FORMAT_ERROR = 1;

	/** there was no stream to read */
	static final int STATUS_OPEN_ERROR = 2;

	/**
	 * LZW codes are at most 12 bits, so the table has 4096 entries.
	 */
	private static final int MAX_STACK_SIZE = 4096;

	private InputStream in;

	private int status;

	private int width;

	private int height;

	private int[] globalColorTable;

	private boolean firstFrameOnly;

	private final List<Bitmap> frames = new ArrayList<Bitmap>();

	private final List<Integer> delays = new ArrayList<Integer>();

	private int frameIndex;

	// the picture as composed so far, and its copy for "restore to previous"
	private int[] image;

	private int[] savedImage;

	// graphic control of the next image
	private int dispose;

	private boolean transparency;

	private int transIndex;

	private int delay;

	// disposal and area of the last image
	private int lastDispose;

	private int lastX;

	private int lastY;

	private int lastWidth;

	private int lastHeight;

	/**
	 * A data sub-block holds at most 255 bytes.
	 */
	private final byte[] block = new byte[256];

	/**
	 * Only the first frame is decoded; the rest of the file is not read.
	 */
	public void setFirstFrameOnly(boolean firstFrameOnly)
	{
		this.firstFrameOnly = firstFrameOnly;
	}

	/**
	 * Decodes the stream and closes it.
	 * 
	 * @return STATUS_OK (0), or STATUS_OPEN_ERROR when is is null, or STATUS_FORMAT_ERROR
	 */
	public int read(InputStream is)
	{
		frames.clear();
		delays.clear();
		frameIndex = 0;
		
		if (is == null) {
			status = STATUS_OPEN_ERROR;
			return status;
		}
		
		status = STATUS_OK;
		in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
		
		try {
			readHeader();
			
			if (status == STATUS_OK) {
				readContents();
			}
			
			// With no frame decoded the result is a format error, even at a clean trailer. Frames
			// decoded before a later error stay available.
			if (frames.size() == 0) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		
		finally {
			try {
				// Closing the wrapper also closes the caller's stream.
				in.close();
			}
			catch (IOException e) {
			}
		}
		
		return status;
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	/**
	 * The first frame.
	 */
	public Bitmap getFrame()
	{
		return getFrame(0);
	}

	/**
	 * Frame n, or null when there is none; it becomes the current frame.
	 */
	public Bitmap getFrame(int n)
	{
		if (n < 0 || n >= frames.size()) {
			return null;
		}
		
		frameIndex = n;
		return frames.get(n);
	}

	/**
	 * Moves to the next frame, back to the first after the last, and returns it.
	 */
	public Bitmap advance()
	{
		if (frames.size() == 0) {
			return null;
		}
		
		// With 3 frames: 0, 1, 2, then back to 0.
		frameIndex = (frameIndex + 1) % frames.size();
		return frames.get(frameIndex);
	}

	/**
	 * How long frame n shows, in milliseconds. A delay under 20 ms, which browsers also ignore, is
	 * taken as 100 ms.
	 */
	public int getDelay(int n)
	{
		if (n < 0 || n >= delays.size()) {
			// -1 means there is no such frame.
			return -1;
		}
		
		return delays.get(n);
	}

	private void readHeader()
	{
		StringBuilder id = new StringBuilder();
		
		for (int i = 0; i < 6; i++) {
			// Past the end read() gives 0 and sets a format error, so a short file fails here.
			id.append((char) read());
		}
		
		if (!id.toString().startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		
		// logical screen descriptor
		width = readShort();
		height = readShort();
		
		int packed = read();
		boolean globalColorTableFlag = (packed & 0x80) != 0;
		// A size field n means 2^(n+1) colours: 0 gives 2 and 7 gives 256.
		int globalColorTableSize = 2 << (packed & 7);
		
		read(); // background colour index: disposed areas are cleared to transparent instead
		read(); // pixel aspect ratio
		
		if (width <= 0 || height <= 0) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		
		if (globalColorTableFlag && status == STATUS_OK) {
			globalColorTable = readColorTable(globalColorTableSize);
		}
		
		// One ARGB int per pixel, where 0 is fully transparent.
		image = new int[width * height];
	}

	private void readContents()
	{
		while (status == STATUS_OK) {
			int code = read();
			
			switch (code) {
			case 0x2C: // image descriptor
				readImage();
				
				if (firstFrameOnly) {
					return;
				}
				break;
				
			case 0x21: // extension
				// 0xF9 is the graphic control extension. Other extensions are skipped whole.
				if (read() == 0xF9) {
					readGraphicControl();
				}
				else {
					skip();
				}
				break;
				
			case 0x3B: // trailer
				return;
				
			case 0x00: // stray padding
				break;
				
			default:
				status = STATUS_FORMAT_ERROR;
				break;
			}
		}
	}

	private void readGraphicControl()
	{
		read(); // block size, always 4
		
		int packed = read();
		// Bits 2-4 of the packed byte. 0x09 gives dispose 2 with transparency on.
		dispose = (packed & 0x1C) >> 2;
		transparency = (packed & 1) != 0;
		// Stored in hundredths of a second, so 5 becomes 50 ms.
		delay = readShort() * 10;
		transIndex = read();
		
		read(); // block terminator
	}

	private void readImage()
	{
		int x = readShort();
		int y = readShort();
		int w = readShort();
		int h = readShort();
		
		int packed = read();
		boolean localColorTableFlag = (packed & 0x80) != 0;
		boolean interlace = (packed & 0x40) != 0;
		int localColorTableSize = 2 << (packed & 7);
		
		int[] colorTable = localColorTableFlag ? readColorTable(localColorTableSize) : globalColorTable;
		
		if (colorTable == null || status != STATUS_OK) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		
		// The transparent index draws nothing; the table is copied as the next image may share it.
		if (transparency) {
			// Set to 0, transparent, which drawPixels doesn't draw.
			colorTable = colorTable.clone();
			colorTable[transIndex] = 0;
		}
		
		byte[] pixels = decodeImageData(w * h);
		// Passes any remaining sub-blocks of this image up to its terminator.
		skip();
		
		if (status != STATUS_OK) {
			return;
		}
		
		// The last image's disposal is applied before this image draws and before the restore
		// point is taken.
		disposeLast();
		
		if (dispose == 3) {
			// Dispose 3 needs the picture as it was before this image, to put back before the next
			// one.
			savedImage = image.clone();
		}
		
		drawPixels(pixels, colorTable, x, y, w, h, interlace);
		
		// Each frame is a full-size copy of the picture composed so far.
		frames.add(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888));
		// A stored delay of 1 (10 ms) shows for 100 ms.
		delays.add(delay < 20 ? 100 : delay);
		
		lastDispose = dispose;
		lastX = x;
		lastY = y;
		lastWidth = w;
		lastHeight = h;
		
		// A graphic control applies to the one image after it only.
		dispose = 0;
		transparency = false;
		transIndex = 0;
		delay = 0;
	}

	/**
	 * Applies the last image's disposal before the next one is drawn: 2 clears its area, 3 puts
	 * back the picture from before it.
	 */
	private void disposeLast()
	{
		if (lastDispose == 2) {
			// Clamped to the picture, so an image running past the edge clears only the part
			// inside.
			for (int row = lastY; row < lastY + lastHeight && row < height; row++) {
				for (int col = lastX; col < lastX + lastWidth && col < width; col++) {
					image[row * width + col] = 0;
				}
			}
		}
		
		else if (lastDispose == 3 && savedImage != null) {
			// The saved copy itself becomes the picture, since it is not needed again.
			image = savedImage;
			savedImage = null;
		}
	}

	private void drawPixels(byte[] pixels, int[] colorTable, int x, int y, int w, int h, boolean interlace)
	{
		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, every 2nd from 1.
		int pass = 1;
		int inc = 8;
		int line = 0;
		
		for (int i = 0; i < h; i++) {
			int row = i;
			
			if (interlace) {
				// A short image has no rows in some passes.
				while (line >= h && pass < 4) {
					pass++;
					
					switch (pass) {
					case 2:
						line = 4;
						break;
					case 3:
						line = 2;
						inc = 4;
						break;
					case 4:
						line = 1;
						inc = 2;
						break;
					}
				}
				
				row = line;
				line += inc;
			}
			
			row += y;
			
			// Rows below the picture are skipped.
			if (row >= height) {
				continue;
			}
			
			for (int col = 0; col < w && x + col < width; col++) {
				// pixels holds indexes in decoded order, so i, not row, picks the source line.
				int index = pixels[i * w + col] & 0xFF;
				int color = index < colorTable.length ? colorTable[index] : 0;
				
				// Transparent pixels leave what is under them.
				if (color != 0) {
					image[row * width + x + col] = color;
				}
			}
		}
	}

	/**
	 * Reads the LZW-coded pixel indexes of one image.
	 */
	private byte[] decodeImageData(int pixelCount)
	{
		byte[] pixels = new byte[pixelCount];
		short[] prefix = new short[MAX_STACK_SIZE];
		byte[] suffix = new byte[MAX_STACK_SIZE];
		byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];
		
		int dataSize = read();
		
		if (dataSize < 1 || dataSize > 11) {
			status = STATUS_FORMAT_ERROR;
			return pixels;
		}
		
		// For dataSize 8: clear is 256, end 257, first free code 258, and codes start at 9 bits.
		int clear = 1 << dataSize;
		int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = -1;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		
		// Codes below clear stand for themselves.
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}
		
		int datum = 0;
		int bits = 0;
		int count = 0;
		int first = 0;
		int top = 0;
		int pi = 0;
		int bi = 0;
		
		while (pi < pixelCount) {
			if (top == 0) {
				if (bits < codeSize) {
					// more bits from the data sub-blocks
					if (count == 0) {
						// When the data runs out before all pixels, the rest keep index 0.
						count = readBlock();
						
						if (count <= 0) {
							break;
						}
						
						bi = 0;
					}
					
					// Codes are packed least significant bit first across the bytes.
					datum += (block[bi] & 0xFF) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				
				// A code past the next free one can't be valid. Decoding stops, and the remaining
				// pixels stay 0.
				if (code > available || code == endOfInformation) {
					break;
				}
				
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				
				// The first code after a clear is output as it is and adds no entry.
				if (oldCode == -1) {
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				
				int inCode = code;
				
				// A code not yet in the table stands for the previous string plus that string's
				// first pixel.
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				
				// Walks the chain back, pushing pixels, until a root code is left.
				while (code > clear) {
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				
				first = suffix[code] & 0xFF;
				pixelStack[top++] = (byte) first;
				
				// The table is full at 4096 codes; the encoder is to send a clear code then.
				if (available < MAX_STACK_SIZE) {
					// The new entry is the previous string plus the first pixel of this one.
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					
					if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
						codeSize++;
						// codeMask + available is the next mask. At 512, 511 + 512 gives 1023 for
						// 10-bit codes.
						codeMask += available;
					}
				}
				
				oldCode = inCode;
			}
			
			top--;
			// Pixels come off the stack in forward order.
			pixels[pi++] = pixelStack[top];
		}
		
		return pixels;
	}

	private int[] readColorTable(int colorCount)
	{
		byte[] rgb = new byte[3 * colorCount];
		int n = 0;
		
		try {
			while (n < rgb.length) {
				int count = in.read(rgb, n, rgb.length - n);
				
				if (count < 0) {
					break;
				}
				
				n += count;
			}
		}
		catch (IOException e) {
		}
		
		if (n < rgb.length) {
			status = STATUS_FORMAT_ERROR;
			return null;
		}
		
		// Always 256 entries, so any 8-bit index finds a colour. Unused entries are 0,
		// transparent.
		int[] table = new int[256];
		
		for (int i = 0; i < colorCount; i++) {
			int r = rgb[3 * i] & 0xFF;
			int g = rgb[3 * i + 1] & 0xFF;
			int b = rgb[3 * i + 2] & 0xFF;
			// Fully opaque, so only a transparent index gives 0.
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		
		return table;
	}

	/**
	 * Reads the next data sub-block into block; its size, 0 at the block terminator.
	 */
	private int readBlock()
	{
		// A size of 0 is the block terminator.
		int blockSize = read();
		int n = 0;
		
		if (blockSize > 0) {
			try {
				while (n < blockSize) {
					int count = in.read(block, n, blockSize - n);
					
					if (count < 0) {
						break;
					}
					
					n += count;
				}
			}
			catch (IOException e) {
			}
			
			if (n < blockSize) {
				// A short block is a format error, and n reports what was read.
				status = STATUS_FORMAT_ERROR;
			}
		}
		
		return n;
	}

	/**
	 * Skips data sub-blocks up to and past the block terminator.
	 */
	private void skip()
	{
		int blockSize;
		
		do {
			blockSize = readBlock();
		} while (blockSize > 0 && status == STATUS_OK);
	}

	private int read()
	{
		try {
			int b = in.read();
			
			// Past the end this gives 0 and sets a format error, so callers read on and check
			// status later.
			if (b < 0) {
				status = STATUS_FORMAT_ERROR;
				return 0;
			}
			
			return b;
		}
		catch (IOException e) {
			status = STATUS_FORMAT_ERROR;
			return 0;
		}
	}

	/**
	 * Two bytes, low first: 0x10 0x01 gives 272.
	 */
	private int readShort()
	{
		// little-endian
		return read() | (read() << 8);
	}
}
