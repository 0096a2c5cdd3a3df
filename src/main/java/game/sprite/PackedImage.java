/*
 * Loads a packed sprite set from the shared static rawData array, starting at the offset given to
 * the constructor. It holds palettes expanded to 32-bit ARGB, 4 info bytes per frame (width,
 * height, x and y anchor offsets), each frame's pixel data, and optional extra and animation
 * tables. drawFrame decodes one frame into the shared pixelBuffer in the layout chosen by format
 * and blits it with drawRGB on the static targetGraphics, which must be set first. drawText uses
 * the frames as a font: a character code minus 32 is the frame index.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

final class PackedImage {

	short format; // sprite compression scheme
	int[][] palettes; // data palette
	int paletteCount, paletteIndex;
	int frame, offset;
	byte[] frameInfo, extraInfo;
	short[] animTable;
	byte[][] frameData;
	/**
	 * One decode buffer shared by every instance; drawFrame grows it as needed.
	 */
	static int[] pixelBuffer = new int[80 * 256];
	static int bufferWidth = 0, bufferHeight = 0;
	boolean hasAlpha;

	PackedImage(int i) {
		frame = offset = 0;
		loadData(i);
	}

	final int getFrameWidth() {
		return frameInfo[frame * 4] & 0xff;
	}

	final int getFrameHeight() {
		return frameInfo[frame * 4 + 1] & 0xff;
	}

	private void loadData(int i) {
		try {
			byte abyte0[];

			abyte0 = rawData;

			// Multi-byte values are little-endian 16-bit. Two bytes after the format are skipped,
			// then come the palette count and the number of entries per palette.
			format = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
			i += 2;
			paletteCount = abyte0[i++] & 0xff;
			int j1 = abyte0[i++] & 0xff;
			// At most 8 palettes fit, so a paletteCount above 8 fails the load.
			palettes = new int[8][];
			for (int l1 = 0; l1 < paletteCount; l1++) {
				palettes[l1] = new int[j1];
				for (int k2 = 0; k2 < j1; k2++) {
					short word0 = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
					int k1 = (word0 & 61440) >> 12;
					int i2 = (word0 & 3840) >> 8;
					int j2 = (word0 & 240) >> 4;
					int l2 = word0 & 15;
					// Each 4-bit channel is doubled into a byte, so the entry 0xF80C becomes
					// 0xFF8800CC.
					palettes[l1][k2] = (k1 << 28) | (k1 << 24) | (i2 << 20)
							| (i2 << 16) | (j2 << 12) | (j2 << 8) | (l2 << 4)
							| l2;
					// A single entry whose alpha nibble is not F makes drawRGB blend the whole
					// sprite.
					if ((word0 & 61440) != 61440)
						hasAlpha = true;
				}

			}

			// This is the frame count; each frame's pixel data is then prefixed with its own
			// 2-byte length.
			short word1 = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
			frameInfo = new byte[word1 * 4];
			System.arraycopy(abyte0, i, frameInfo, 0, frameInfo.length);
			i += frameInfo.length;
			frameData = new byte[word1][];
			for (int i3 = 0; i3 < word1; i3++) {
				int l3 = ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
				frameData[i3] = new byte[l3];
				System.arraycopy(abyte0, i, frameData[i3], 0, l3);
				i += l3;
			}

			word1 = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
			// Counts are read as signed shorts, so a count of zero or with the top bit set leaves
			// the table null.
			if (word1 > 0) {
				extraInfo = new byte[word1 * 4];
				System.arraycopy(abyte0, i, extraInfo, 0, extraInfo.length);
				i += extraInfo.length;
			}
			word1 = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
			if (word1 > 0) {
				animTable = new short[word1 * 2];
				for (int j3 = 0; j3 < word1; j3++) {
					animTable[j3 * 2 + 0] = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
					animTable[j3 * 2 + 1] = (short) ((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));
				}
			}

			abyte0 = null;
			return;
		} catch (Exception exception) {
			// Any failure, such as truncated data, is only printed, and the fields read so far
			// stay set.
			System.out.println((new StringBuffer()).append(exception)
					.append(": can't load image ").toString());
		}
	}

	static void releaseBuffer() {
		pixelBuffer = null;
		System.gc();
		// The sizes go back to 0 so the next drawFrame reallocates, since any positive frame size
		// exceeds 0.
		bufferWidth = bufferHeight = 0;
	}

	final void drawFrame(int i, int j, int k) {
		// -1 redraws the current frame; any other index also becomes the current frame.
		if (i == -1)
			i = frame;
		else
			frame = i;
		try {
			if (frameInfo == null)
				return;
			if (i < 0 || i >= frameInfo.length / 4)
				return;
			int l = i * 4;
			int i1 = frameInfo[l + 0] & 0xff;
			int l1 = frameInfo[l + 1] & 0xff;
			if (i1 <= 0 || l1 <= 0)
				return;
			boolean flag = false;
			// Width and height grow separately to the largest seen; frames of 10x40 and 40x10 give
			// a 40x40 buffer.
			if (i1 > bufferWidth) {
				flag = true;
				bufferWidth = i1;
			}
			if (l1 > bufferHeight) {
				flag = true;
				bufferHeight = l1;
			}
			if (flag) {
				pixelBuffer = null;
				System.gc();
				System.out.println((new StringBuffer()).append("reallocated(")
						.append(bufferWidth).append(",").append(bufferHeight)
						.append(")").toString());
				pixelBuffer = new int[bufferWidth * bufferHeight];
			}
			// The anchor offsets are signed bytes subtracted from the requested position.
			j -= frameInfo[l + 2];
			k -= frameInfo[l + 3];
			int as[];
			if ((as = palettes[paletteIndex]) == null)
				return;
			int ai[] = pixelBuffer;
			// This layout holds 1 bit per pixel, 8 pixels per byte, most significant bit first;
			// the other layouts use 2, 4 and 8 bits per pixel.
			if (format == 512) {
				byte abyte0[] = frameData[i];
				int i2 = 0;
				int j3 = 0;
				int j4 = i1 * l1;
				while (j3 < j4) {
					ai[j3++] = as[(abyte0[i2] >> 7) & 1];
					ai[j3++] = as[(abyte0[i2] >> 6) & 1];
					ai[j3++] = as[(abyte0[i2] >> 5) & 1];
					ai[j3++] = as[(abyte0[i2] >> 4) & 1];
					ai[j3++] = as[(abyte0[i2] >> 3) & 1];
					ai[j3++] = as[(abyte0[i2] >> 2) & 1];
					ai[j3++] = as[(abyte0[i2] >> 1) & 1];
					ai[j3++] = as[abyte0[i2] & 1];
					i2++;
				}
			} else if (format == 1024) {
				byte abyte1[] = frameData[i];
				int j2 = 0;
				int k3 = 0;
				int k4 = i1 * l1;
				while (k3 < k4) {
					if (k3 < k4)
						ai[k3++] = as[(abyte1[j2] >> 6) & 3];
					if (k3 < k4)
						ai[k3++] = as[(abyte1[j2] >> 4) & 3];
					if (k3 < k4)
						ai[k3++] = as[(abyte1[j2] >> 2) & 3];
					if (k3 < k4)
						ai[k3++] = as[abyte1[j2] & 3];
					j2++;
				}
			} else if (format == 5632) {
				byte abyte2[] = frameData[i];
				int k2 = 0;
				int l3 = 0;
				int l4 = i1 * l1;
				while (l3 < l4) {
					ai[l3++] = as[(abyte2[k2] >> 4) & 0xf];
					ai[l3++] = as[abyte2[k2] & 0xf];
					k2++;
				}
			} else if (format == 22018) {
				byte abyte3[] = frameData[i];
				int i4 = 0;
				int i5 = i1 * l1;
				while (i4 < i5)
					ai[i4] = as[abyte3[i4++] & 0xff];
			} else if (format == 9985) {
				byte abyte4[] = frameData[i];
				int j5 = 0;
				int j2 = 0;
				int k3 = i1 * l1;
				while (j2 < k3) {
					int l5;
					// Run-length data: a byte above 127 repeats the next byte's colour (byte -
					// 128) times, so 0x83 0x05 gives three pixels of colour 5. A smaller byte is
					// one literal palette index.
					if ((l5 = abyte4[j5++] & 0xff) > 127) {
						int k5 = as[abyte4[j5++] & 0xff];
						for (l5 -= 128; l5-- > 0;)
							ai[j2++] = k5;

					} else {
						ai[j2++] = as[l5];
					}
				}
			}
			// The scan length equals the frame width, so only the first width times height buffer
			// entries are shown.
			targetGraphics.drawRGB(ai, 0, i1, j, k, i1, l1, hasAlpha);
			return;
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Error PaintFrame ")
					.append(exception).toString());
		}
	}

	final void selectFrame(int i, int j) {
		// animTable[i + 1] plus j selects a 4-byte extraInfo entry, and its first byte becomes the
		// current frame.
		offset = (animTable[i + 1] + j) * 4;
		frame = extraInfo[offset];
	}

	/**
	 * These are the results of the last measureText call, in pixels.
	 */
	public static int textWidth, textHeight;

	/**
	 * Glyph advance is width minus x offset plus frame 0's offset byte as spacing. A space
	 * advances by frame 0's width plus that spacing, and a newline starts a new line of frame 0's
	 * height. Other codes below 32 add nothing.
	 */
	private void measureText(String s) {
		textHeight = textWidth = 0;
		textHeight = frameInfo[1];
		int i = 0;
		for (int j = 0; j < s.length(); j++) {
			int k = s.charAt(j);
			if (k == 32) {
				i += frameInfo[0] + frameInfo[2];
			} else if (k == 10) {
				if (i > textWidth)
					textWidth = i;
				i = 0;
				textHeight += frameInfo[1];
			} else if (k >= 32) {
				// Letters are folded to upper case, so 'a' uses the same frame as 'A'.
				if (k >= 97 && k <= 122)
					k = (k - 97) + 65;
				switch (k) {
				case 91: // '['
					k = 59;
					break;

				case 93: // ']'
					k = 60;
					break;

				case 123: // '{'
					k = 61;
					break;

				default:
					k -= 32;
					break;
				}
				// The three bracket glyphs (frames 59 to 61) add no width, so they overlay the
				// following character.
				if (k == 59 || k == 60 || k == 61)
					continue;
				k *= 4;
				i += (frameInfo[k] & 0xff) - frameInfo[k + 2] + frameInfo[2];
			}
		}

		if (i > textWidth)
			textWidth = i;
		// The spacing after the last glyph is removed.
		if (textWidth > 0)
			textWidth -= frameInfo[2];
	}

	static Graphics targetGraphics;
	static byte rawData[];

	/**
	 * The anchor bits follow the Graphics constants: RIGHT (8) or HCENTER (1), and BOTTOM (0x20)
	 * or VCENTER (2). 0x2b tests all four at once, so left/top anchoring skips the measuring.
	 */
	final void drawText(Graphics g, String s, int i, int j, int k) {
		Graphics g1 = targetGraphics;
		// drawFrame draws to the static targetGraphics, so it is pointed at g and set back at the
		// end.
		targetGraphics = g;
		j -= frameInfo[3];
		if ((k & 0x2b) != 0) {
			measureText(s);
			if ((k & 8) != 0)
				i -= textWidth;
			else if ((k & 1) != 0)
				i -= textWidth / 2;
			if ((k & 0x20) != 0)
				j -= textHeight;
			else if ((k & 2) != 0)
				j -= textHeight / 2;
		}
		int i1 = i;
		int k1 = j;
		// Palette entry 1 is saved here and written back after the loop.
		int l = palettes[paletteIndex][1];
		for (int i2 = 0; i2 < s.length(); i2++) {
			int j2 = s.charAt(i2);
			if (j2 == 32) {
				i1 += frameInfo[0] + frameInfo[2];
			} else if (j2 == 10) {
				i1 = i;
				k1 += frameInfo[1];
			} else {
				if (j2 >= 97 && j2 <= 122)
					j2 = (j2 - 97) + 65;
				int l1 = 0;
				int j1 = 0;
				switch (j2) {
				case 91: // '['
					j2 = 59;
					// '[' and ']' read the next character, so they must not end the string.
					char c = s.charAt(i2 + 1);
					l1 = -2;
					break;

				case 93: // ']'
					j2 = 60;
					char c1 = s.charAt(i2 + 1);
					// The glyph is drawn raised 2 pixels, and also 1 pixel to the right unless it
					// is followed by 'I' or 'i'.
					j1 = c1 == 73 || c1 == 105 ? 0 : 1;
					l1 = -2;
					break;

				case 123: // '{'
					j2 = 61;
					j1 = 1;
					l1 = -2;
					break;

				default:
					j2 -= 32;
					break;
				}
				drawFrame(j2, i1 + j1, k1 + l1);
				if (j2 == 59 || j2 == 60 || j2 == 61)
					continue;
				j2 *= 4;
				i1 += (frameInfo[j2] & 0xff) - frameInfo[j2 + 2]
						+ frameInfo[2];
			}
		}

		palettes[paletteIndex][1] = l;
		targetGraphics = g1;
	}

}
