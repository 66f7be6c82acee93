import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font with several faces. A face is a strip of equally wide glyphs in one image, and its
 * data lists the characters of those glyphs in the same order, as UTF-8 text. Characters that a
 * face lacks are drawn as blanks.
 */
class BitmapFont {
	/** Glyph strip of each face */
	private Image[] glyphs;

	/** Characters held by each face, in glyph order */
	private String[] characters;

	/** Glyph width of each face */
	private short[] widths;

	/** Face used when none is named */
	private byte current = 0;

	BitmapFont(byte faces) {
		glyphs = new Image[faces];
		characters = new String[faces];
		widths = new short[faces];
	}

	/**
	 * Loads a face.
	 *
	 * @param face  face index
	 * @param image glyph strip, one glyph after another from left to right
	 * @param data  the characters of the glyphs, UTF-8
	 */
	void loadFace(byte face, Image image, byte[] data) {
		try {
			characters[face] = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding when UTF-8 is not supported.
			characters[face] = new String(data);
		}
		glyphs[face] = image;
		// Glyph width is the strip width divided by the number of characters, e.g. a 160-pixel
		// strip holding 16 characters gives 10-pixel glyphs. Empty data divides by zero and throws
		// ArithmeticException.
		widths[face] = (short) (image.getWidth() / characters[face].length());
	}

	/** Selects the current face */
	void setFace(byte face) {
		current = face;
	}

	/** Line height of a face */
	short getHeight(byte face) {
		return (short) glyphs[face].getHeight();
	}

	/** Line height of the current face */
	short getHeight() {
		return getHeight(current);
	}

	/** Width of a text in the current face */
	int stringWidth(String text) {
		return stringWidth(current, text);
	}

	/** Width of a text in a face */
	int stringWidth(byte face, String text) {
		return text.length() * widths[face];
	}

	/** Draws a text in the current face */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, current, text, x, y, anchor);
	}

	/**
	 * Draws a text in a face.
	 *
	 * @param anchor Graphics anchor bits: HCENTER or RIGHT, VCENTER or BOTTOM, else top left
	 */
	void drawString(Graphics g, byte face, String text, int x, int y, int anchor) {
		int width = widths[face];
		int height = getHeight(face);
		// Half the text width, rounded down by the shift for odd widths.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(face, text) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(face, text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); i++, x += width) {
			// indexOf finds the first match, so a character listed twice always draws its first
			// glyph. A missing character draws nothing, but x still moves on by one glyph.
			int glyph = characters[face].indexOf(text.charAt(i));
			if (glyph == -1)
				continue;
			// clipRect only narrows the clip, so the caller's clip is restored first; otherwise
			// each glyph's clip would shrink inside the one before.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(x, y, width, height);
			// The whole strip is shifted left so that only the wanted glyph lands in the clip,
			// e.g. glyph 3 of 8-pixel glyphs puts the strip at x - 24.
			g.drawImage(glyphs[face], x - glyph * width, y, Graphics.TOP | Graphics.LEFT);
		}
		// Leaves the caller with the clip it had before the call.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Releases the glyph images when the game is left */
	void release() {
		// After this, drawing or asking for a height throws NullPointerException until the faces
		// are loaded again.
		for (int i = 0; i < glyphs.length; i++)
			glyphs[i] = null;
	}
}
