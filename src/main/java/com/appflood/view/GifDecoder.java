package com.appflood.view;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

/**
 * Class GifDecoder - Decodes a GIF file into one or more frames.
 *
 */
public final class GifDecoder {
	// max decoder pixel stack size
	private static final int MaxStackSize = 4096;
	// current frame
	private Bitmap currentImage;
	// file read status code
	private int status;
	// input stream
	private InputStream input;
	// local color table flag
	private boolean hasLocalTable;
	// interlace flag
	private boolean interlaced;
	// local color table size
	private int localTableSize;
	// current frame index
	int currentFrame = 0;
	// last frame before current frame
	private Bitmap lastImage;
	// current data block
	private byte[] block = new byte[256];
	// size of the current data block
	private int blockSize = 0;
	// disposal method of the current frame
	private int disposal = 0;
	// disposal method of the last frame
	private int lastDisposal = 0;
	// transparency flag
	private boolean transparent = false;
	// frame count
	private int frameCount;
	// frame delay in milliseconds
	private int delay = 0;
	// transparent color index
	private int transparentIndex;
	// LZW prefix table
	private short[] prefix;
	// LZW suffix table
	private byte[] suffix;
	// LZW pixel stack
	private byte[] pixelStack;
	// color indices of the current frame
	private byte[] pixels;
	// decoded frames
	Vector<Frame> frames;
	static final class Frame {
		public Bitmap bitmap;
		/**
		 * Constructor for the Frame class.
		 * @param bitmap
		 */
		public Frame(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Gets the decoded frame at the given index.
	 * @param n the frame index
	 * @return the frame, or null if the index is out of range
	 */
	public Bitmap getFrame(int n) {
		Bitmap frame = null;
		if ((n >= 0) && (n < frameCount)) {
			frame = frames.elementAt(n).bitmap;
		}
		return frame;
	}

	/**
	 * 获取读取结果.
	 * @return status One of the file read status codes below:
	 * 0 = read successfully.
	 * 1 = format error.
	 * 2 = no input stream.
	 * @param input
	 */
	public int decode(InputStream input) {
		status = 0;
		frameCount = 0;
		frames = new Vector<Frame>();
		globalTable = null;
		localTable = null;
		if (input != null) {
			this.input = input;
			try {
				readHeader();
				if (!hasError()) {
					readContents();
					if (frameCount < 0) {
						status = 1;
					}
				}
			} catch (OutOfMemoryError e) {
				status = 1;
			}
		} else {
			status = 2;
		}

		try {
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * determine if an error has occurred.
	 * @return hasError Returns true if an error has occurred.
	 */
	private boolean hasError() {
		if (status != 0) {
			return true;
		} else {
			return false;
		}
	}

	private int readByte() {
		int currByte = 0;
		// read a single byte
		try {
			currByte = input.read();
		} catch (Exception e) {
			status = 1;
		}
		return currByte;
	}

	/**
	 * Reads the next variable length data block from input.
	 * @return n Returns the number of bytes read.
	 */
	private int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(block, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}

	private int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			int count;
			while (n < nbytes && (count = input.read(c, n, nbytes - n)) != -1) {
				n += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = 1;
		} else {
			tab = new int[256];
			int i = 0;
			int j = 0;
			int r, g, b;
			while (i < ncolors) {
				r = c[j++] & 0xff;
				g = c[j++] & 0xff;
				b = c[j++] & 0xff;
				tab[i++] = 0xff000000 | r << 16 | g << 8 | b;
			}

		}

		return tab;
	}

	/**
	 * decodes a GIF file into one or more frames.
	 */
	private void readContents() {
		boolean done = false;
		while (!done && !hasError()) {
			int code = readByte();
			switch (code) {
			case 0x2C:
				readImage();
				break;
			case 0x21:
				code = readByte();
				switch (code) {
				case 0xf9:
					readGraphicControlExt();
					break;
				case 0xff:
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) block[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExt();
					} else {
						skipBlocks(); // don't care
					}
					break;
				default:
					skipBlocks();
					break;
				}
				break;
			case 0x3b:
				done = true;
				break;
			case 0x00:
				break;
			default:
				status = 1;
			}
		}
	}

	/**
	 * Reads the GIF header, the logical screen descriptor and the global color table.
	 */
	private void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		this.readLogicalScreenDescriptor();
		if (hasGlobalTable && !hasError()) {
			globalTable = readColorTable(globalTableSize);
			if (globalTable != null && bgIndex >= 0
					&& bgIndex < globalTable.length) {
				bgColor = globalTable[bgIndex];
			}
		}

	}

	private int width;
	private int height;
	private boolean hasGlobalTable;
	private int globalTableSize;
	private int bgIndex;
	private int bgColor;
	private int[] globalTable;
	private int[] localTable;

	/**
	 * 读取逻辑屏幕描述器.
	 */
	private void readLogicalScreenDescriptor() {
		this.width = readShort();
		this.height = readShort();

		int packed = readByte();
		this.hasGlobalTable = ((packed & 0x80) != 0);
		this.globalTableSize = 2 << (packed & 7);

		this.bgIndex = readByte();
		this.readByte();
	}

	private void readGraphicControlExt() {
		readByte();
		int packed = readByte();
		disposal = (packed & 0x1c) >> 2;
		if (disposal == 0) {
			disposal = 1; // 向后兼容
		}
		transparent = (packed & 1) != 0;
		delay = readShort() * 10;
		transparentIndex = readByte();
		readByte();
	}

	/**
	 * 读取图像标识符.
	 */
	private void readImage() {
		this.frameX = readShort(); // (sub)image position & size
		this.frameY = readShort();
		this.frameWidth = readShort();
		this.frameHeight = readShort();
		int packed = readByte();
		this.hasLocalTable = ((packed & 0x80) != 0);
		this.interlaced = ((packed & 0x40) != 0);
		this.localTableSize = 2 << (packed & 7);
		int savedColor = 0;
		if (hasLocalTable) {
			localTable = readColorTable(this.localTableSize);
			activeTable = localTable;
		} else {
			activeTable = globalTable;
			if (bgIndex == transparentIndex) {
				bgColor = 0;
			}
		}
		if (activeTable == null || !hasValidDimensions()) {
			status = 1;
		} else if (transparent) {
			if (transparentIndex >= 0 && transparentIndex < activeTable.length) {
				savedColor = activeTable[transparentIndex];
				activeTable[transparentIndex] = 0;
			} else {
				status = 1;
			}
		}
		if (!hasError()) {
			decodeImageData();
			skipBlocks();

			if (!hasError()) {
				frameCount++;
				currentImage = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);

				int[] dest = new int[this.width * this.height];
				if (lastDisposal > 0) {
					if (lastDisposal == 3) {
						int n = frameCount - 2;
						if (n > 0) {
							lastImage = getFrame(n - 1);
						} else {
							lastImage = null;
						}
					}
					if (lastImage != null) {
						lastImage.getPixels(dest, 0, width, 0, 0, width,
								height);
						if (lastDisposal == 2) {
							int c = 0;
							if (!transparent) {
								c = lastBgColor;
							}
							for (int i = 0; i < lastHeight; i++) {
								int row = lastY + i;
								if (row >= height) {
									break;
								}
								int n1 = row * width + lastX;
								int n2 = n1 + lastWidth;
								int rowEnd = (row + 1) * width;
								if (n2 > rowEnd) {
									n2 = rowEnd;
								}
								for (int k = n1; k < n2; k++) {
									dest[k] = c;
								}
							}
						}
					}
				}

				int pass = 1;
				int inc = 8;
				int iline = 0;
				for (int i = 0; i < frameHeight; i++) {
					int line = i;
					if (interlaced) {
						if (iline >= frameHeight) {
							pass++;
							switch (pass) {
							case 2:
								iline = 4;
								break;
							case 3:
								iline = 2;
								inc = 4;
								break;
							case 4:
								iline = 1;
								inc = 2;
							}

						}
						line = iline;
						iline += inc;
					}
					line += frameY;
					if (line < height) {
						int k = line * width;
						int dx = k + frameX; // start of line in dest
						int dlim = dx + frameWidth; // end of dest line
						if ((k + width) < dlim) {
							dlim = k + width; // past dest edge
						}
						int sx = i * frameWidth; // start of line in source
						while (dx < dlim) {
							// map color and insert in destination
							int index = pixels[sx++] & 0xff;
							int c = activeTable[index];
							if (c != 0) {
								dest[dx] = c;
							}
							dx++;
						}
					}
				}

				currentImage = Bitmap.createBitmap(dest, width, height,
						Bitmap.Config.ARGB_8888);

				frames.addElement(new Frame(currentImage));

				if (transparent) {
					activeTable[transparentIndex] = savedColor;
				}
				lastDisposal = disposal;
				lastX = frameX;
				lastY = frameY;
				lastWidth = frameWidth;
				lastHeight = frameHeight;
				lastImage = currentImage;
				lastBgColor = bgColor;
				disposal = 0;
				transparent = false;
				delay = 0;
				localTable = null;
			}
		}
	}

	// current frame position and size
	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;
	// last frame position and size
	private int lastX;
	private int lastY;
	// color table of the current frame
	private int activeTable[];
	private int lastWidth;
	private int lastHeight;
	// background color of the last frame
	private int lastBgColor;

	private boolean hasValidDimensions() {
		if (width <= 0 || height <= 0
				|| (long) width * height > Integer.MAX_VALUE) {
			return false;
		}
		if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
				|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
			return false;
		}
		return true;
	}

	/**
	 * read 16-bit value, LSB first.
	 * @return mi Returns a 16-bit value.
	 */
	private int readShort() {
		return readByte() | (readByte() << 8);
	}

	/**
	 * skip data blocks from input.
	 */
	private void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}

	private void readNetscapeExt() {
		do {
			readBlock();
			if (block[0] == 1) {
				// loop count sub-block; the value is not used
				int b1 = block[1] & 0xff;
				int b2 = block[2] & 0xff;
			}
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * decode Image Data.
	 */
	private void decodeImageData() {
		// the number of pixels in one frame
		int npix = frameWidth * frameHeight;

		// next free code
		int available;
		// clear code
		int clear;
		// mask for the current code size
		int code_mask;
		// current code size in bits
		int code_size;
		// bit buffer
		int datum;
		// minimum code size
		int data_size;
		// number of bits in the bit buffer
		int bits;
		// current code
		int code;
		// first byte of the last decoded string
		int first = 0;
		// pixel stack top
		int top;
		// previous code
		int oldCode;
		// code read before expansion
		int inCode;
		// end of information code
		int end_of_information;
		if ((pixels == null) || (pixels.length < npix)) {
			pixels = new byte[npix]; // allocate new pixel array
		}
		if (prefix == null) {
			prefix = new short[MaxStackSize];
		}
		if (suffix == null) {
			suffix = new byte[MaxStackSize];
		}
		if (pixelStack == null) {
			pixelStack = new byte[MaxStackSize + 1];
		}

		// Initialize GIF data stream decoder.
		data_size = readByte();
		if (data_size < 0 || data_size > 11) {
			status = 1;
			return;
		}
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		oldCode = -1;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}

		// Decode GIF pixel stream.
		datum = bits = 0;
		int count = 0;
		int i = 0;
		int bi = 0;
		int pi = 0;
		top = 0;
		while (i < npix) {
			if (top == 0) { // pop a code
				if (bits < code_size) { // get bytes when needed
					if (count == 0) { // read a new data chunk
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0; // block pointer
					}
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				code = datum & code_mask; // get the next code
				datum >>= code_size;
				bits -= code_size;
				if ((code > available) || (code == end_of_information)) {
					break;
				}
				if (code == clear) { // reset decoder.
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				inCode = code;
				if (code == available) { // code not yet in the table
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				if (available >= MaxStackSize) {
					break;
				}
				pixelStack[top++] = (byte) first;
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				if (((available & code_mask) == 0)
						&& (available < MaxStackSize)) {
					code_size++; // 下一个数据大小
					code_mask += available; // 下一个代码
				}
				oldCode = inCode;
			}
			// Pop a pixel off pixel stack.
			top--;
			pixels[pi++] = pixelStack[top];
			i++;
		}
		for (i = pi; i < npix; i++) {
			pixels[i] = 0; // clear missing pixels
		}
	}
}
