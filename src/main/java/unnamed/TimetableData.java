package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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
	public String tripDataPath;
	public String timeDataPath;
	private String stopIndexPath;
	public String lineFilePrefix;
	private String routeIndexPath;

	/**
	 * The header is a fixed three-byte tag, two unsigned-short dates, a flag byte, a version byte
	 * and two strings. Any other tag throws an IOException.
	 */
	public TimetableData() throws IOException {
		StringDataInput is = StringDataInput.open("/data/jr");
		byte[] tag = new byte[3];
		is.readFully(tag);

		if (tag[0] == 74 && tag[1] == 82 && tag[2] == 50) {
			this.validFrom = new CzechDate(is.readUnsignedShort());
			this.validUntil = new CzechDate(is.readUnsignedShort());
			this.shortIndex = is.readByte() == 1;
			this.formatVersion = is.readUnsignedByte();
			this.description = is.readString();
			String name = is.readString();
			is.close();
			this.tripDataPath = new StringBuffer().append("/data/").append(name).append(".jrz").toString();
			this.timeDataPath = new StringBuffer().append("/data/").append(name).append(".jrt").toString();
			this.stopIndexPath = new StringBuffer().append("/data/").append(name).append(".jrl").toString();
			this.lineFilePrefix = new StringBuffer().append("/data/").append(name).append(".jrv").toString();
			this.routeIndexPath = new StringBuffer().append("/data/").append(name).append(".jrj").toString();
			// For versions above 1, the real version is the first byte of the .jrt file, and it
			// replaces the header value.
			if (this.formatVersion > 1) {
				DataInputStream dis = StringDataInput.open(this.timeDataPath);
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
	public final boolean isValidOn(CzechDate dayCounter) {
		if (dayCounter.compareTo(this.validFrom) < 0)
			return false;

		if (dayCounter.compareTo(this.validUntil) > 0)
			return false;

		return true;
	}

	public final DayRule[] loadConnections() throws IOException {
		String resourceName = this.routeIndexPath;
		InputStream is;
		if ((is = new Object().getClass().getResourceAsStream(resourceName)) == null) {
			throw new IOException(new StringBuffer().append("Nelze otevřít soubor ").append(resourceName).toString());
		}
		DataInputStream dis = new DataFileReader(is);
		int count;
		DayRule[] result = new DayRule[count = dis.readUnsignedShort()];

		for (int i = 0; i < count; i++)
			result[i] = new DayRule(dis);

		dis.close();
		return result;
	}

	/**
	 * The file name is the stop index path with the line number appended. A one-byte count limits
	 * it to 255 names.
	 */
	public final String[] loadStopNames(int currentLine) throws IOException {
		StringDataInput dis;
		int count;
		String[] result = new String[count = (dis = StringDataInput.open(new StringBuffer().append(this.stopIndexPath).append(currentLine).toString())).readUnsignedByte()];

		for (int i = 0; i < count; i++)
			result[i] = dis.readString();

		dis.close();
		return result;
	}

	/**
	 * Every name must be read in order, because each is decoded from its predecessor. The result
	 * is matched to low by position. An index listed twice in a row fills both slots.
	 */
	public final String[] loadNamesFor(short[] low) throws IOException {
		if (low == null)
			return null;

		StringDataInput dis = StringDataInput.open(this.tripDataPath);
		int count;
		// The count width follows the header's index flag.
		if (this.shortIndex)
			count = dis.readUnsignedShort();
		else
			count = dis.readUnsignedByte();

		String[] result = new String[low.length];
		String prev = null;

		for (int i = 0; i < count; i++) {
			prev = dis.readPrefixedString(prev);

			for (int j = 0; j < low.length; j++) {
				if (i != low[(j)])
					continue;

				result[(j)] = prev;
				if (j + 1 < low.length && i == low[(j + 1)])
					result[(j + 1)] = result[(j)];

				break;
			}
		}

		dis.close();
		return result;
	}

	public final boolean isExtendedFormat() {
		if (this.formatVersion > 1)
			return true;
		else
			return false;
	}

}
