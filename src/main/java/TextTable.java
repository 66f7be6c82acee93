import java.io.UnsupportedEncodingException;

/**
 * Text table: one UTF-8 text per line, the line number being the text id.
 */
class TextTable {
	/** Texts by id, shared by every screen */
	private static String[] texts = new String[0];

	/**
	 * Loads the table.
	 *
	 * @param data UTF-8 text, one entry per line
	 */
	void load(byte[] data) {
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			all = new String(data);
		}
		// One more text than there are newlines, so "a\nb" gives two texts and "a\n" gives "a" and
		// an empty last text. A '\r' before a '\n' stays at the end of its text.
		int count = 1;
		for (int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1))
			count++;
		// The array is static, so loading replaces the texts of every instance.
		texts = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = all.indexOf('\n', start);
			if (end == -1)
				end = all.length();
			texts[i] = all.substring(start, end);
			start = end + 1;
		}
	}

	/**
	 * @param id text id
	 * @return the text with that id
	 */
	static String get(int id) {
		return texts[id];
	}

	/**
	 * Breaks a text into lines no wider than width in the font's current face. Lines end at '\n'
	 * and between words; a word wider than a whole line is cut between characters.
	 *
	 * @param font  the font the text is drawn in
	 * @param text  the text
	 * @param width the widest line allowed, in pixels
	 * @return the start offset of each line followed by the text's length, so line i is
	 *         text.substring(result[i], result[i + 1])
	 */
	short[] breakLines(BitmapFont font, String text, int width) {
		// Worst case is one break per character, plus the leading 0 and the final length. Offsets
		// are shorts, so texts must stay shorter than 32768 characters.
		short[] breaks = new short[text.length() + 2];
		int count = 1;
		int start = 0;
		int i = 0;
		while (i < text.length()) {
			// the next word runs from i to end
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
				end++;
			// i > start keeps a line from ever starting empty. The separator before the word stays
			// at the end of the previous line, e.g. "one two " in a nine-glyph line.
			if (i > start && font.stringWidth(text.substring(start, end)) > width) {
				start = i;
				breaks[count++] = (short) start;
			}
			// A word too wide on its own gets the longest prefix that fits cut off. At least one
			// character goes on each line, so a glyph wider than the line still advances.
			while (end - start > 1 && font.stringWidth(text.substring(start, end)) > width) {
				int cut = end - 1;
				while (cut > start + 1 && font.stringWidth(text.substring(start, cut)) > width)
					cut--;
				start = cut;
				breaks[count++] = (short) start;
			}
			if (end < text.length() && text.charAt(end) == '\n') {
				start = end + 1;
				breaks[count++] = (short) start;
			}
			i = end + 1;
		}
		// A text ending in '\n' already has its length as the last break. An empty text returns
		// {0}, meaning no lines.
		if (breaks[count - 1] != text.length())
			breaks[count++] = (short) text.length();
		short[] result = new short[count];
		System.arraycopy(breaks, 0, result, 0, count);
		return result;
	}
}
