package unnamed;

/**
 * An in-memory list of names, such as the lines of a type or the stops of a line.
 */
public final class NameIndex implements StopSource {
	private String title;
	private String[] names;
	private boolean available;

	public NameIndex(String title, String[] names, boolean available) {
		this.title = title;
		this.names = names;
		this.available = available;
	}

	public final String describe() {
		return title;
	}

	public final int count() {
		return names.length;
	}

	public final boolean isAvailable(int index) {
		return available;
	}

	public final String labelAt(int index) {
		return names[index];
	}

	/**
	 * The same keypad search as SearchableFile: the first name whose digits do not sort below the
	 * typed ones, never past the last name.
	 */
	public final int indexOf(byte[] digits) {
		int index = 0;
		while (index < names.length - 1 && SearchableFile.matchesPrefix(names[index], digits))
			index++;
		return index;
	}

	public final void reset() {
	}
}
