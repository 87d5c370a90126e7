package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * On which days a trip runs. A record is a byte of day kinds (1 working days, 2 Saturdays,
 * 4 Sundays and holidays), a byte weekday mask (Monday 1 to Sunday 64), a week byte (0 every
 * week, 1 even weeks only, 2 odd weeks only), then a byte count and that many unsigned-short
 * dates on which it also runs, and a byte count and that many dates on which it does not run.
 * Dates are in CzechDate's encoding.
 */
public final class DayRule {
	private static final String[] DAY_NAMES = { "v pondělí", "v úterý", "ve středu", "ve čtvrtek", "v pátek", "v sobotu", "v neděli" };

	private int kinds;
	private byte weekdays;
	private int week;
	private CzechDate[] alsoRuns;
	private CzechDate[] doesNotRun;

	public DayRule(DataInputStream is) throws IOException {
		this.kinds = is.readUnsignedByte();
		this.weekdays = is.readByte();
		this.week = is.readUnsignedByte();
		this.alsoRuns = readDates(is);
		this.doesNotRun = readDates(is);
	}

	private static CzechDate[] readDates(DataInputStream is) throws IOException {
		CzechDate[] dates = new CzechDate[is.readUnsignedByte()];
		for (int i = 0; i < dates.length; i++)
			dates[i] = new CzechDate(is.readUnsignedShort());
		return dates;
	}

	private static boolean contains(CzechDate[] dates, CzechDate date) {
		for (int i = 0; i < dates.length; i++) {
			if (dates[i].compareTo(date) == 0)
				return true;
		}
		return false;
	}

	/**
	 * A listed date wins over the day kinds, a date on which it does not run first. unusedFlag
	 * changes nothing.
	 */
	public final boolean appliesTo(CzechDate date, boolean unusedFlag) {
		if (contains(this.doesNotRun, date))
			return false;
		if (contains(this.alsoRuns, date))
			return true;
		if (this.week != 0 && date.isEvenWeek() != (this.week == 1))
			return false;

		return ((this.kinds & 1) != 0 && date.isWorkingDay())
				|| ((this.kinds & 2) != 0 && date.isSaturday())
				|| ((this.kinds & 4) != 0 && date.isSundayOrHoliday())
				|| date.hasDayFlag(this.weekdays);
	}

	/**
	 * The rule in words, for example "jede v pracovní dny, nejede 24.12.2026".
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer("jede");
		if ((this.kinds & 1) != 0)
			buffer.append(" v pracovní dny,");
		if ((this.kinds & 2) != 0)
			buffer.append(" v soboty,");
		if ((this.kinds & 4) != 0)
			buffer.append(" v neděle a svátky,");
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if ((this.weekdays & (1 << i)) != 0)
				buffer.append(' ').append(DAY_NAMES[i]).append(',');
		}
		if (this.week == 1)
			buffer.append(" v sudých týdnech,");
		else if (this.week == 2)
			buffer.append(" v lichých týdnech,");
		for (int i = 0; i < this.alsoRuns.length; i++)
			buffer.append(" také ").append(this.alsoRuns[i].toString()).append(',');
		for (int i = 0; i < this.doesNotRun.length; i++)
			buffer.append(" nejede ").append(this.doesNotRun[i].toString()).append(',');

		// drops the last comma
		if (buffer.charAt(buffer.length() - 1) == ',')
			buffer.setLength(buffer.length() - 1);
		return buffer.toString();
	}
}
