/*
 * Decodes a GIF held entirely in memory, either from a byte array or drained from an input stream,
 * into a J2ME Image drawn one pixel at a time or into a MatrixImage. decodeImage reads the header
 * and logical screen on its first call, then walks the blocks: extensions are skipped except for
 * recording the transparent index, and each image descriptor's LZW data is decoded by decodeFrame.
 * Parsing shares the cursor position and the buffer that readBytes fills with unsigned byte
 * values, while readCode keeps bit state in fields that are reset for each frame. frameIndex
 * records the last decoded frame, so frames can only be requested in increasing order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GifDecoder {
	/**
	 * Index of the last decoded frame; -1 means the header and logical screen are still unread.
	 */
	private int frameIndex = -1;
	/**
	 * Holds the values from the last readBytes or readBlockSize call; a sub-block can be up to 255
	 * bytes.
	 */
	private int[] buffer = new int[280];
	/**
	 * Set by a graphic control extension and kept for every later frame until another one replaces
	 * it; -1 means no transparency.
	 */
	private int transparentIndex = -1;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int bgColorIndex = 0;

	private int colorTableSize = 0;
	private boolean hasGlobalColorTable = false;
	private int[] globalColorTable = null;

	private int imageLeft = 0;
	private int imageTop = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;

	private int localColorTableSize = 0;
	private boolean hasLocalColorTable = false;
	private boolean interlaced = false;
	private int[] localColorTable = null;

	private int blockSize = 0;
	private boolean endOfData;
	private int blockPos;
	/**
	 * Unconsumed code bits, lowest first; bitCount says how many of them are valid.
	 */
	private long bitBuffer;
	private int bitCount = 0;

	public GifDecoder(byte[] gifData) {
		data = gifData;
		dataLength = data.length;
		position = 0;
	}

	/**
	 * Fills 1024-byte chunks and stops at the first one that the stream's end leaves short; a read
	 * error counts as 0 bytes. For 2500 bytes the chunks are 1024, 1024 and 452, i ends at 2 and
	 * dataLength is 2500.
	 */
	public GifDecoder(InputStream gifInputStream) {
		int i = 0, j, k, len, n;
		// Starts with 32 chunk slots and doubles the slot array whenever all slots are full.
		byte[][] byteArrayGroup = new byte[32][1];
		while (true) {
			byteArrayGroup[i] = new byte[1024];
			len = 0;
			do {
				try {
					n = gifInputStream.read(byteArrayGroup[i], len, 1024 - len);
				} catch (Exception e) {
					n = 0;
				}
				// end of stream reports -1
				if (n < 0) {
					n = 0;
				}
				len += n;
			} while (n > 0 && len < 1024);
			dataLength += len;
			if (len != 1024) {
				break;
			}
			i++;
			if (i == byteArrayGroup.length) {
				byte[][] more = new byte[i * 2][];
				System.arraycopy(byteArrayGroup, 0, more, 0, i);
				byteArrayGroup = more;
			}
		}

		// 再把byteArray到一起
		data = new byte[dataLength];
		position = 0;
		int x = 0;
		// Joins the chunks; the last chunk (j == i) adds only its len bytes.
		for (j = 0; j <= i; j++) {
			if (j == i) {
				k = len;
			} else {
				k = 1024;
			}
			System.arraycopy(byteArrayGroup[j], 0, data, x, k);
			x += k;
		}
	}

	/**
	 * Reads a length byte and then that many bytes into buffer, so buffer[0] holds block data
	 * afterwards. Returns 0 for a terminator and -1 when data runs out.
	 */
	private int readBlockSize() {
		if (readBytes(1) == false) {
			return -1;
		}

		int i = buffer[0];

		if ((i != 0) && (readBytes(i) == false)) {
			return -1;
		}

		return i;
	}

	private static final int[] rowIncrement = new int[] { 8, 8, 4, 2 };
	private static final int[] rowOffset = new int[] { 0, 4, 2, 1 };

	/**
	 * 转成短整型
	 */
	private static final int toShort(final int i1, final int i2) {
		// Little-endian: toShort(0x40, 0x01) is 0x140, which is 320.
		return i2 << 8 | i1;
	}

	/**
	 * 是否包含标记
	 */
	private static final boolean hasFlag(final int value, final int flags) {
		// True only when every bit of flags is set in value.
		return ((value & flags) == flags);
	}

	private boolean readBytes(int num) {
		// Requires position + num < dataLength, so with 10 bytes at position 8, readBytes(2)
		// returns false.
		if (position + num >= dataLength) {
			return false;
		}

		int temp;
		for (int i = 0; i < num; i++) {
			temp = data[position + i];
			// Turns a signed byte into 0..255, so -1 becomes 255.
			buffer[i] = (temp < 0 ? 256 + temp : temp);
		}
		position += num;
		return true;
	}

	private boolean readColorTable(int size, boolean global) {
		int temp[] = new int[size];

		for (int i = 0; i < size; i++) {
			if (!readBytes(3))
				return false;
			// Packs RGB as opaque ARGB: bytes 255, 0, 0 become 0xFFFF0000.
			temp[i] = (buffer[0] << 16) | (buffer[1] << 8) | (buffer[2])
					| 0xFF000000;
		}

		if (global) {
			globalColorTable = temp;
		} else {
			localColorTable = temp;
		}
		return true;
	}

	private boolean readHeader() {
		if (readBytes(6) == false) {
			return false;
		}

		if (buffer[0] != 'G' || buffer[1] != 'I' || buffer[2] != 'F'
				|| buffer[3] != '8' || (buffer[4] != '7' && buffer[4] != '9')
				|| buffer[5] != 'a') {
			return false;
		}
		return true;
	}

	private boolean readLogicalScreen() {
		if (readBytes(7) == false) {
			return false;
		}

		screenWidth = toShort(buffer[0], buffer[1]);
		screenHeight = toShort(buffer[2], buffer[3]);
		int unpack = buffer[4];
		bgColorIndex = buffer[5];
		int pixelAspect = buffer[6];
		// The low three bits n give 2 << n entries: 0 gives 2 and 7 gives 256.
		colorTableSize = 2 << (unpack & 0x7);
		hasGlobalColorTable = hasFlag(unpack, 0x80);
		globalColorTable = null;
		if (hasGlobalColorTable) {
			if (!readColorTable(colorTableSize, true))
				return false;
		}
		return true;
	}

	private boolean skipExtension() {
		if (readBytes(1) == false) {
			return false;
		}
		switch (buffer[0]) {
		// After readBlockSize, buffer[0] holds the packed flags of the graphic control block and
		// buffer[3] holds the transparent index.
		case 0xf9:
			if (readBlockSize() < 0)
				return true;
			if ((buffer[0] & 0x1) != 0) {
				transparentIndex = buffer[3];
			} else {
				transparentIndex = -1;
			}
			break;
		}
		// Skips the remaining sub-blocks up to the terminator or the end of data.
		while (readBlockSize() > 0) {
		}
		return true;
	}

	private boolean readImageDescriptor() {
		if (readBytes(9) == false) {
			return false;
		}

		imageLeft = toShort(buffer[0], buffer[1]);
		imageTop = toShort(buffer[2], buffer[3]);
		imageWidth = toShort(buffer[4], buffer[5]);
		imageHeight = toShort(buffer[6], buffer[7]);
		int unpack = buffer[8];
		hasLocalColorTable = hasFlag(unpack, 0x80);
		localColorTableSize = 2 << (unpack & 7);
		interlaced = hasFlag(unpack, 0x40);
		localColorTable = null;
		if (hasLocalColorTable) {
			if (readColorTable(localColorTableSize, false) == false)
				return false;
		}
		return true;
	}

	/**
	 * Loads sub-block bytes into bitBuffer until size bits are available and returns the lowest
	 * size bits. With bits 1011, bitCount 4 and size 3, it returns 3 and leaves 1 bit. Once data
	 * ends, the leftover bits are returned once, and the next short read returns -1.
	 */
	private int readCode(int size) {
		while (bitCount < size) {
			if (endOfData)
				return -1;
			if (blockSize == 0) {
				blockSize = readBlockSize();
				blockPos = 0;
				if (blockSize <= 0) {
					endOfData = true;
					break;
				}
			}

			// buffer still holds the current sub-block from readBlockSize, and blockPos indexes
			// into it.
			bitBuffer += buffer[blockPos] << bitCount;
			blockPos++;
			bitCount += 8;
			blockSize--;
		}

		int code = (int) bitBuffer & ((1 << size) - 1);
		bitBuffer >>= size;
		bitCount -= size;
		return code;
	}

	private void resetBits() {
		bitCount = 0;
		blockSize = 0;
		bitBuffer = 0L;
		endOfData = false;
		blockPos = -1;
	}

	boolean toMatrix = false;
	MatrixImage matrix;

	//控制MatrixImage 或者 Image 的输出
	private Image decodeFrame() {
		int width = imageWidth;
		int height = imageHeight;
		int pass = 0;

		// LZW codes are at most 12 bits, so the table holds 4096 entries.
		final int MaxStackSize = 4096;
		int[] prefix = new int[MaxStackSize];
		int[] suffix = new int[MaxStackSize];
		int[] pixelStack = new int[MaxStackSize * 2];
		if (!readBytes(1))
			return null;
		final int codeSize = buffer[0];
		if ((1 << codeSize) >= MaxStackSize || codeSize >= 12)
			return null;

		Image im = null;
		Graphics g = null;
		
		if (!toMatrix) {
			im = Image.createImage(width, height);
			g = im.getGraphics();
		} else {
			matrix = new MatrixImage(width, height);
		}
		
		int[] act = globalColorTable;
		if (hasLocalColorTable)
			act = localColorTable;
		// Writes into the table itself, so a transparent entry in the global table stays
		// transparent for later frames.
		if (act != null && transparentIndex >= 0 && transparentIndex < act.length)
			act[transparentIndex] = 0x00000000;

		// For codeSize 2: clear is 4, eof is 5, the first free code is 6, and codes start at 3
		// bits.
		int clear = 1 << codeSize;
		int eof = clear + 1;
		int size = codeSize + 1;
		int avail = clear + 2;
		int oldCode = -1;
		int fch = -1;

		int i;

		for (i = 0; i < clear; i++) {
			suffix[i] = i;
		}

		int pi = 0;
		resetBits();
		int y = 0;

		for (int row = 0; row < height; row++) {
			int x = 0;
			while (x < width) {
				// LZW: refill the pixel stack from the next code when it runs empty
				if (pi == 0) {
					int code = readCode(size);
					if (code < 0)
						return im;
					// A code above avail is invalid; a code equal to avail is the case where a
					// string repeats its own first character.
					if (code > avail || code == eof)
						return im;
					if (code == clear) {
						size = codeSize + 1;
						avail = clear + 2;
						oldCode = -1;
						continue;
					}
					// The first code after a clear is a literal pixel.
					if (oldCode == -1) {
						pixelStack[pi++] = suffix[code];
						oldCode = code;
						fch = code;
						continue;
					}
					int inCode = code;
					if (code == avail) {
						pixelStack[pi++] = fch;
						code = oldCode;
					}
					// Walks the prefix chain, pushing suffixes in reverse so the pops come out in
					// pixel order.
					while (code > clear) {
						pixelStack[pi++] = suffix[code];
						code = prefix[code];
					}
					fch = suffix[code];
					pixelStack[pi++] = fch;
					// A full table takes no new codes until the next clear code.
					if (avail < MaxStackSize) {
						prefix[avail] = oldCode;
						suffix[avail] = fch;
						avail++;
					}
					// Widens codes when avail reaches 2^size: at size 3, avail 8 makes size 4.
					if ((avail >= (1 << size)) && (avail < MaxStackSize)) {
						size++;
					}
					oldCode = inCode;
				}
				int l = pixelStack[--pi];
				if (l < 0 || act == null || l >= act.length)
					return im;
				if (!toMatrix) {
					g.setColor(act[l]);
					g.drawLine(x, y, x, y);
				} else if (l == transparentIndex) {
					// The matrix marks transparent pixels with 0xffffffff instead of the table
					// value.
					matrix.setColor(x, y, 0xffffffff);
				} else {
					matrix.setColor(x, y, act[l]);
				}
				x++;
			}
			// Interlaced passes for height 10 produce rows 0 and 8, then 4, then 2 and 6, then 1,
			// 3, 5, 7 and 9; moving past pass 3 ends the frame.
			if (interlaced) {
				y += rowIncrement[pass];
				while (y >= height) {
					if (++pass > 3) {
						return im;
					}
					y = rowOffset[pass];
				}
			} else
				++y;
		}
		return im;
	}

	public MatrixImage decodeMatrix() {
		// Image阵式
		toMatrix = true;
		decodeImage(0);
		return matrix;
	}

	public Image decodeImage() {
		return decodeImage(0);
	}

	public Image decodeImage(int frame) {
		Image im = null;

		// Frames can only move forward; asking again for an already decoded frame returns null.
		if (frame <= frameIndex)
			return null;

		if (frameIndex < 0) {
			if (readHeader() == false)
				return null;
			if (readLogicalScreen() == false)
				return null;
		}

		while (readBytes(1)) {
			int blockHead = buffer[0];

			if (blockHead == 0x3b) {
				return null;
			}

			if (blockHead == 0x21) {
				if (skipExtension() == false)
					return null;
			} else if (blockHead == 0x2c) {
				if (readImageDescriptor() == false)
					return null;
				im = decodeFrame();
				// Each image descriptor counts as one frame; earlier frames are decoded in full
				// and then discarded.
				if (++frameIndex >= frame)
					return im;
				im = null;
			}
		}
		return im;
	}

	public void clear() {
		// Drops references to the data, matrix, buffer and tables.
		data = null;
		matrix = null;
		buffer = null;
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * position is the read cursor; only the first dataLength bytes of data are used.
	 */
	int dataLength, position;
	byte[] data;
}
