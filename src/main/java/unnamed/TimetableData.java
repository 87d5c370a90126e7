package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**

 A descriptor for the timetable data set.
 The constructor reads the metadata file {@code /data/jr},
 which holds the validity period, format flags and the base
 name from which the paths of the related data files are built.
 <p>It also provides methods for checking whether the
 dataset is valid for a given date and for loading data
 from the related files.
 */
public final class TimetableData {
	public CzechDate validFrom;
	public CzechDate validUntil;
	public String description;
	public boolean shortIndex;
	public int formatVersion;
	public String stopNamePath;
	public String lineTypePath;
	private String lineNamePath;
	public String lineFilePrefix;
	private String dayRulePath;

	/**
	 * The header is a fixed three-byte tag, two unsigned-short dates, a flag byte, a version byte
	 * and two strings. Any other tag throws an IOException.
	 */
	public TimetableData() throws IOException {
		StringDataInput is = StringDataInput.open("/data/jr");
		byte[] tag = new byte[3];
		is.readFully(tag);

		if (tag[0] == 'J' && tag[1] == 'R' && tag[2] == '2') {
			this.validFrom = new CzechDate(is.readUnsignedShort());
			this.validUntil = new CzechDate(is.readUnsignedShort());
			this.shortIndex = is.readByte() == 1;
			this.formatVersion = is.readUnsignedByte();
			this.description = is.readString();
			String name = is.readString();
			is.close();
			this.stopNamePath = "/data/" + name + ".jrz";
			this.lineTypePath = "/data/" + name + ".jrt";
			this.lineNamePath = "/data/" + name + ".jrl";
			this.lineFilePrefix = "/data/" + name + ".jrv";
			this.dayRulePath = "/data/" + name + ".jrj";
			// For versions above 1, the real version is the first byte of the .jrt file, and it
			// replaces the header value.
			if (this.formatVersion > 1) {
				DataInputStream dis = StringDataInput.open(this.lineTypePath);
				this.formatVersion = dis.readUnsignedByte();
				dis.close();
			}

			return;
		}

		is.close();
		throw new IOException("Neplatná verze dat");
	}

	/**
	 * Both bounds are inclusive.
	 */
	public final boolean isValidOn(CzechDate date) {
		if (date.compareTo(this.validFrom) < 0)
			return false;

		if (date.compareTo(this.validUntil) > 0)
			return false;

		return true;
	}

	public final DayRule[] loadDayRules() throws IOException {
		DataInputStream dis = DataFileReader.open(this.dayRulePath);
		int count = dis.readUnsignedShort();
		DayRule[] result = new DayRule[count];

		for (int i = 0; i < count; i++)
			result[i] = new DayRule(dis);

		dis.close();
		return result;
	}

	/**
	 * The file name is the line name path with the line type appended. A one-byte count limits it
	 * to 255 names.
	 */
	public final String[] loadLineNames(int lineType) throws IOException {
		StringDataInput dis = StringDataInput.open(this.lineNamePath + lineType);
		int count = dis.readUnsignedByte();
		String[] result = new String[count];

		for (int i = 0; i < count; i++)
			result[i] = dis.readString();

		dis.close();
		return result;
	}

	/**
	 * Every name must be read in order, because each is decoded from its predecessor. The result
	 * is matched to stopIds by position. An index listed twice in a row fills both slots.
	 */
	public final String[] loadNamesFor(short[] stopIds) throws IOException {
		if (stopIds == null)
			return null;

		StringDataInput dis = StringDataInput.open(this.stopNamePath);
		int count;
		// The count width follows the header's index flag.
		if (this.shortIndex)
			count = dis.readUnsignedShort();
		else
			count = dis.readUnsignedByte();

		String[] result = new String[stopIds.length];
		String prev = null;

		for (int i = 0; i < count; i++) {
			prev = dis.readPrefixedString(prev);

			for (int j = 0; j < stopIds.length; j++) {
				if (i != stopIds[j])
					continue;

				result[(j)] = prev;
				if (j + 1 < stopIds.length && i == stopIds[j + 1])
					result[(j + 1)] = result[(j)];

				break;
			}
		}

		dis.close();
		return result;
	}

	public final boolean isExtendedFormat() {
		return this.formatVersion > 1;
	}

}
