/*
 * Serves a sorted list of strings from a resource file as a StopSource. The file starts with a
 * count (byte or unsigned short), followed by prefix-compressed strings, which are read
 * sequentially in blocks of 8. A four-entry block cache sits in front of the stream: a missing
 * block is read forward, or from a reopened stream when it lies behind the current position.
 * indexOf runs a keypad-digit prefix search over labelAt.
 */
package unnamed;

import java.io.IOException;

public final class SearchableFile implements StopSource {

	private int count; // number of strings
	private String name;
	private String fileName;
	private boolean loaded;
	private int position = 0;
	private StringDataInput reader;
	private int blockIndex;
	private String currentString = null;
	private String[][] cache;
	private int[] cachedBlocks;
	private boolean shortCounts;
	
	public SearchableFile(String description, String aFileName, boolean unusedFlag, boolean aShortCounts) {
		fileName = aFileName;
		shortCounts = aShortCounts;
		name = description;
		loaded = true;
		// Four cache slots of 8 strings each; block b lives in slot b & 3, and cachedBlocks holds
		// b >> 2 as its tag.
		cache = new String[4][8];
		cachedBlocks = new int[4];
		try {
			open();
			loadBlock(0);
			loadBlock(1);
			loadBlock(2);
			loadBlock(3);
		} catch (IOException ex) {
			throw new TimetableException(ex);
		}
	}
	
	private void open() throws IOException {
		if (reader != null)
			reader.close();
		reader = StringDataInput.open(fileName);
		if (shortCounts)
			count = reader.readUnsignedShort();
		else
			count = reader.readUnsignedByte();
		blockIndex = 0;
		currentString = null;
	}
	
	private void loadBlock(int index) throws IOException {
		// Each string may reuse the previous one's prefix, so an earlier block can only be reached
		// by rereading from the start.
		if (index < blockIndex || reader == null) {
			open();
		}
		// skip the blocks of 8 entries preceding the requested one
		while (blockIndex < index) {
			for (int i = 0; i < 8; i++) {
				currentString = reader.readPrefixedString(currentString);
			}
			blockIndex++;
		}
		for (int i = 0; i < 8; i++) {
			if (count <= (index << 3) + i)
				break;
			currentString = reader.readPrefixedString(currentString);
			cache[index & 0x03][i] = currentString;
		}
		// blockIndex now points past the block just loaded.
		cachedBlocks[index & 0x03] = index >> 2;
		blockIndex++;
	}
	
	public final String describe() {
		return name;
	}
	
	public final boolean isAvailable(int index) {
		return loaded;
	}
	
	public final int count() {
		return count;
	}
	
	public final String labelAt(int index) {
		// 4-way cache indexed by index bits 3 and 4
		if (cachedBlocks[(index & 0x18) >> 3] != index >> 5) {
			try {
				loadBlock(index >> 3);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new TimetableException(ex);
			}
		}
		return TextUtil.localize(
				cache[(index & 0x18) >> 3][index & 0x07]);
	}
	
	public final int indexOf(byte[] prefix) {
		// Locate first string with the given prefix in the database
		// using linear search.
		// Maintain a pointer to last search result to speed up
		// repeated searches with incrementally longer prefixes.
		
		int index = 0;
		// When the previous result still matches a longer prefix, the search resumes there instead
		// of at 0.
		if (position > 0 && prefix.length > 1
				&& matchesPrefix(labelAt(position - 1), prefix)) {
			index = position;
		}
		
		// Advances while the entry sorts before the prefix, stopping at the last entry, count - 1.
		while (matchesPrefix(labelAt(index), prefix) && index < count - 1)
			++index;
		position = index;
		return index;
	}

	/**
	 * True when text, mapped to keypad digits, sorts strictly before the prefix or ends before it;
	 * an equal match returns false.
	 */
	static boolean matchesPrefix(String text, byte[] prefix) {
		for (int j = 0; j < prefix.length; ++j) {
			if (text.length() <= j)
				return true;
			if (TextUtil.t9Digit(text.charAt(j)) < prefix[j])
				return true;
			if (TextUtil.t9Digit(text.charAt(j)) > prefix[j])
				return false;
		}
		return false;
	}
	
	public final void reset() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ex) {
				throw new RuntimeException(ex.toString());
			}
			reader = null;
		}
	}
}
