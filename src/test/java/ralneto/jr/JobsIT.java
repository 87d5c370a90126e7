/*
 * Each test drives the MIDlet through its screens with the static helpers of Phone and checks
 * screen titles, list rows and private fields, which it reads by reflection. The usual order is
 * start, then setDate to fix the schedule day, then a chain of choose calls. Each choose is
 * followed by waitFor on the next screen's title so that the following action lands on that
 * screen. Rows are passed through Phone.fold before they are compared, so the expected strings are
 * written without accents and hold whatever the diacritics setting is. The settings test saves
 * values that persist to the next start, so it restores them in a finally block.
 */
package ralneto.jr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ralneto.jr.Phone.*;

import java.io.File;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * One test a job of the MIDlet, driven in MicroEmulator on the shipped sample data (see the
 * README), mostly on Monday 14.12.2026, a working day.
 */
public class JobsIT {

    /**
     * Rewrites the array in place and returns the same array, so the output of rows(...) can go
     * straight into assertArrayEquals.
     */
    private static String[] fold(String[] rows) {
        for (int i = 0; i < rows.length; i++)
            rows[i] = Phone.fold(rows[i]);
        return rows;
    }

    /** Opens the board of bus 44 at Hlavní nádraží towards Žabovřesky. */
    private static Displayable board44() throws Exception {
        // The path is menu, line type, line, stop, direction; skipping a waitFor could let the
        // next choose act on the screen before it.
        choose(0);
        waitFor("Vyberte typ linky");
        choose(1);
        waitFor("Vyberte linku");
        choose("44");
        waitFor("Jízdní řád ze zastávky");
        choose("Hlavní nádraží");
        waitFor("Zvolte směr");
        choose("Žabovřesky");
        return waitFor("TimetableCanvas");
    }

    /**
     * getSelection is called by reflection and returns a Node, or null when the selected hour has
     * no departure at the selected slot.
     */
    private static Object selection(Displayable board) throws Exception {
        return call(board, "getSelection");
    }

    private static int intField(Object target, String name) throws Exception {
        return ((Integer) field(target, name)).intValue();
    }

    /**
     * Node stores time and startTime as shorts, so they come back boxed as Short; reading an int
     * field here would throw ClassCastException.
     */
    private static int shortField(Object target, String name) throws Exception {
        return ((Short) field(target, name)).intValue();
    }

    @Test
    public void startShowsTheMenuWithTheDateAndTheTicker() throws Exception {
        List menu = start();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; none of the parts is zero-padded.
        assertEquals(now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR), menu.getTitle());
        String ticker = Phone.fold(menu.getTicker().getString());
        assertTrue(ticker, ticker.startsWith("MHD v mobilu verze 1.0, data Ukazkovy jizdni rad platnost od 1.1.2026 do 31.12.2030."));
        assertEquals("Mapa linek", menu.getString(7));
        assertEquals("Informace", menu.getString(8));
    }

    @Test
    public void startOutsideTheValidityOpensTheDateForm() throws Exception {
        // Falls back to java.class.path when run outside surefire, so the child JVM sees the same
        // classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // A second JVM runs under faketime with its clock after the validity period and is given
        // the title of the screen it should reach; the test passes only if that process exits with
        // 0, and its output is kept in target/faketime.log.
        Process process = new ProcessBuilder(new String[] { "faketime", "2031-01-05 10:00:00",
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dmidlet.jar=" + System.getProperty("midlet.jar"),
                "-cp", classPath, "ralneto.jr.Phone", "Změnit datum" }).redirectErrorStream(true).redirectOutput(new File("target/faketime.log")).start();
        assertEquals(0, process.waitFor());
    }

    @Test
    public void lineTimetableLeadsToTheDetailOfARun() throws Exception {
        start();
        setDate(14, 12, 2026);
        Displayable board = board44();
        assertEquals("44", field(field(board, "board"), "lineName"));
        assertEquals("smer Zabovresky", Phone.fold((String) field(field(board, "board"), "note")));

        hour(6);
        key(Canvas.FIRE);
        Displayable detail = waitFor("44 - detail spoje");
        // Detail rows read arrival, departure, stop; the first stop has no arrival and the last
        // has no departure, both shown as --:--.
        assertArrayEquals(new String[] { "--:-- 6:10 Nemocnice", "6:15 6:15 Uvoz", "6:18 6:18 Divadlo", "6:21 6:21 Hlavni nadrazi", "6:26 --:-- Zabovresky" },
                fold(rows(detail)));
        // its rows cannot be chosen
        key(Canvas.FIRE);
        // Pressing FIRE on the detail must not change screens; the pause gives any unwanted change
        // time to happen before the check.
        Thread.sleep(300);
        assertEquals(detail, current());
        command("Jede");
        // All three day-kind bits are set, and DayRule.toString drops the trailing comma after the
        // last phrase.
        assertEquals("jede v pracovni dny, v soboty, v nedele a svatky", Phone.fold(dismiss()));
        waitFor("44 - detail spoje");

        command("Zpět");
        board = waitFor("TimetableCanvas");
        command("Opačný směr");
        board = waitFor("TimetableCanvas", board);
        assertEquals("smer Divadlo", Phone.fold((String) field(field(board, "board"), "note")));

        command("Přepnout zobrazení");
        assertEquals(Boolean.TRUE, field(board, "blank"));
        int height = ((Integer) call(board, "getHeight")).intValue();
        // In blank mode the rows start at y = 1, so visibleRows is (height - 1 - 1) / rowHeight;
        // for example a height of 320 with a rowHeight of 16 gives 318 / 16 = 19.
        assertEquals((height - 2) / intField(board, "rowHeight"), intField(board, "visibleRows"));
        command("Přepnout zobrazení");
        assertEquals(Boolean.FALSE, field(board, "blank"));
    }

    @Test
    public void boardSelectsNormalAndDayBeforeRunsAndNothingElse() throws Exception {
        start();
        setDate(14, 12, 2026);
        Displayable board = board44();

        // 6:21 at the stop, of the run that started at 6:10
        hour(6);
        Object node = selection(board);
        // The run left its first stop at 6:10 and reaches this stop 11 minutes later, so time is
        // 381 and startTime is 370.
        assertEquals(6 * 60 + 21, shortField(node, "time"));
        assertEquals(6 * 60 + 10, shortField(node, "startTime"));

        // no departure at 3:00
        hour(3);
        // At 3:00 the hour has no departures, so getSelection returns null and FIRE leaves the
        // board showing.
        assertNull(selection(board));
        key(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals("TimetableCanvas", name(current()));

        // 0:01, of the run that started at 23:50 the day before
        hour(0);
        node = selection(board);
        // A run of the day before is stored with a negative start: 23:50 is 1430 - 1440 = -10, and
        // -10 plus the 11-minute offset gives minute 1. getSelection adds 1440 back, which gives a
        // startTime of 1430.
        assertEquals(1, shortField(node, "time"));
        assertEquals(23 * 60 + 50, shortField(node, "startTime"));
        key(Canvas.FIRE);
        String[] detail = fold(rows(waitFor("44 - detail spoje")));
        assertEquals("--:-- 23:50 Nemocnice", detail[0]);
        assertEquals("0:01 0:01 Hlavni nadrazi", detail[3]);

        // a day with nothing running has no board
        Class canvas = board.getClass();
        // A null board is the case of a day with no runs; departureCount then returns 0, so
        // getSelection returns null. The call uses the first public constructor by position.
        Object empty = canvas.getConstructors()[0].newInstance(new Object[] { null, Integer.valueOf(8), Boolean.TRUE });
        assertNull(call(empty, "getSelection"));
    }

    @Test
    public void tripSearchListsEachLineWithItsTravelTime() throws Exception {
        start();
        setDate(14, 12, 2026);
        choose(1);
        waitFor("Spoje ze zastávky");
        choose("Tábor");
        waitFor("Spoje do zastávky");
        choose("Hlavní nádraží");
        Displayable board = waitFor("TimetableCanvas");
        Object departures = field(board, "board");
        assertEquals("do Hlavni nadrazi", Phone.fold((String) field(departures, "note")));

        // 7:04 line 4 (a working-day trip), 7:06 line 1, 7:19 and 7:34 line 4, 7:36 line 1
        hour(7);
        String[] expected = { "4 (+0:04)", "1 (+0:03)", "4 (+0:04)", "4 (+0:04)", "1 (+0:03)", "4 (+0:04)" };
        int[] minutes = { 4, 6, 19, 34, 36, 49 };
        for (int i = 0; i < expected.length; i++) {
            // Waits for the canvas to register the previous RIGHT before reading slot i, because
            // key events are handled asynchronously.
            waitUntil(board, "selectedSlot", i);
            // describeSlot takes primitive ints, so the lookup needs int.class rather than
            // Integer.class. Its text is the line and the travel time to the destination.
            assertEquals(expected[i], departures.getClass().getMethod("describeSlot", new Class[] { int.class, int.class })
                    .invoke(departures, new Object[] { Integer.valueOf(7), Integer.valueOf(i) }));
            assertEquals(7 * 60 + minutes[i], shortField(selection(board), "time"));
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
        assertEquals("7:49 7:49 Tabor", Phone.fold(rows(waitFor("4 - detail spoje"))[1]));

        command("Hlavní obrazovka");
        waitFor(".");
        choose(1);
        waitFor("Spoje ze zastávky");
        choose("Lesná");
        waitFor("Spoje do zastávky");
        choose("Semilasso");
        // When no run links the two stops on the set day, an alert replaces the board, and dismiss
        // returns the alert's text.
        assertEquals("Mezi zastavkami Lesna a Semilasso nejede dne 14.12.2026 zadny spoj.", Phone.fold(dismiss()));
        waitFor(".");
    }

    @Test
    public void departuresListTheNextRunOfEachLineAndDirection() throws Exception {
        start();
        setDate(14, 12, 2026);
        choose(2);
        Form form = (Form) waitFor("Odjezdy");
        Calendar time = Calendar.getInstance();
        // Starting from time 0 clears the date part, so only the hour and minute set next reach
        // the time-only DateField.
        time.setTimeInMillis(0);
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 0);
        ((DateField) form.get(0)).setDate(time.getTime());
        command("Odjezdy");
        waitFor("Odjezdy ze zastávky");
        choose("Hlavní nádraží");
        Displayable list = waitFor("(7:00) Hlavní nádraží");
        // Each row is line, time and direction, one for each line and direction served from the
        // stop.
        assertArrayEquals(new String[] { "1 7:09 Uvoz", "1 7:15 Reckovice", "4 7:08 Anenska", "4 7:53 Hrbitov", "4 7:28 Lesna",
                "44 8:21 Zabovresky", "44 8:35 Nemocnice" }, fold(rows(list)));

        command("Další spoj");
        // The list is refilled asynchronously after Další spoj, so the loop polls for up to five
        // seconds; the assertion after it reports the row actually shown when the time runs out.
        long end = System.currentTimeMillis() + 5000;
        while (!Phone.fold(rows(list)[0]).equals("1 7:39 Uvoz") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("1 7:39 Uvoz", Phone.fold(rows(list)[0]));

        choose(0);
        Displayable detail = waitFor("1 - detail spoje");
        assertEquals("7:41 7:41 Divadlo", Phone.fold(rows(detail)[4]));
        // Row 4 of the detail is the Divadlo stop at 7:41, so the follow-on departures open at
        // that stop and time.
        moveTo(4);
        command("Navazující odjezdy");
        list = waitFor("(7:41) Divadlo");
        assertEquals("1 7:41 Uvoz", Phone.fold(rows(list)[0]));
    }

    @Test
    public void dateChangeRetitlesTheMenuOrWarns() throws Exception {
        start();
        assertEquals("28.10.2026", setDate(28, 10, 2026).getTitle());

        choose(3);
        Form form = (Form) waitFor("Změnit datum");
        Calendar calendar = Calendar.getInstance();
        // Month 0 is January; the chosen date lies after the period's end, so an alert names both
        // bounds and the date form stays open.
        calendar.set(2031, 0, 1, 12, 0, 0);
        ((DateField) form.get(0)).setDate(calendar.getTime());
        command("Ok");
        assertEquals("Zadane datum 1.1.2031 je mimo platnost jizdniho radu od 1.1.2026 do 31.12.2030.", Phone.fold(dismiss()));
        waitFor("Změnit datum");
    }

    private static Form settings(int size, int diacritics, int correction) throws Exception {
        waitFor(".");
        choose(4);
        Form form = (Form) waitFor("Nastavení");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(size, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(diacritics, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(correction, true);
        // Setting a selection from code does not notify the form's ItemStateListener in MIDP, so
        // the change is announced by hand to refresh the time preview in item 2.
        form.get(3).notifyStateChanged();
        return form;
    }

    /** The time preview for a correction of +2 hours. */
    private static String inTwoHours() {
        // Builds the preview text "(H:MM) " for the clock plus two hours, with the minute
        // zero-padded and the hour not padded.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        return "(" + later.get(Calendar.HOUR_OF_DAY) + ":" + (later.get(Calendar.MINUTE) < 10 ? "0" : "") + later.get(Calendar.MINUTE) + ") ";
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        start();
        try {
            String before = inTwoHours();
            Form form = settings(1, 0, 4);
            Thread.sleep(300);
            String shown = ((StringItem) form.get(2)).getText();
            // The minute may roll over between the two readings, so either preview is accepted.
            assertTrue(shown, shown.equals(before) || shown.equals(inTwoHours()));
            command("Uložit");
            assertEquals("Nastavení uloženo.", dismiss());
            // Diacritics choice 0 keeps accented text, as here; choice 1 folds it, as the later
            // check for Jizdni rady shows.
            assertEquals("Jízdní řády", ((List) waitFor(".")).getString(0));

            List menu = start();
            assertEquals("Jízdní řády", menu.getString(0));
            choose(4);
            form = (Form) waitFor("Nastavení");
            assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
            assertEquals(4, ((ChoiceGroup) form.get(3)).getSelectedIndex());
            command("Zpět");

            settings(0, 1, 2);
            command("Uložit");
            dismiss();
            assertEquals("Jizdni rady", ((List) waitFor(".")).getString(0));
        } finally {
            // Settings persist across starts, so a failure left on the settings screen restores
            // the defaults 0, 1, 2 so that later tests are not affected.
            if (Phone.fold(name(current())).equals("Nastaveni")) {
                settings(0, 1, 2);
                command("Uložit");
            }
        }
    }

    @Test
    public void debugInfoAndAboutShowTheSuiteAndTheTicker() throws Exception {
        List menu = start();
        choose(5);
        Form debug = (Form) waitFor("Ladicí informace");
        // Items 4 to 6 of the debug form hold the suite's name, vendor and version.
        assertEquals("MHD v mobilu", ((StringItem) debug.get(4)).getText());
        assertEquals("Vyvojari MHD v mobilu", ((StringItem) debug.get(5)).getText());
        assertEquals("1.0", ((StringItem) debug.get(6)).getText());
        command("Zpět");
        waitFor(".");
        choose(6);
        Form about = (Form) waitFor("O programu");
        assertEquals(menu.getTicker().getString(), ((StringItem) about.get(0)).getText());
    }

    @Test
    public void mapScrollsAndChangesItsSize() throws Exception {
        start();
        choose(7);
        Displayable map = waitFor("MapCanvas");
        Object image = field(map, "mapImage");
        assertEquals(280, ((Integer) call(image, "getWidth")).intValue());
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        long end = System.currentTimeMillis() + 5000;
        // Scrolling happens asynchronously, so the loop polls offsetY for up to five seconds
        // before checking both offsets.
        while (intField(map, "offsetY") == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(intField(map, "offsetX") > 0);
        assertTrue(intField(map, "offsetY") > 0);

        command("Změnit velikost");
        // Each Změnit velikost switches the map image between widths 280 and 560.
        assertEquals(560, ((Integer) call(field(map, "mapImage"), "getWidth")).intValue());
        command("Změnit velikost");
        assertEquals(280, ((Integer) call(field(map, "mapImage"), "getWidth")).intValue());
        command("Zpět");
        waitFor(".");
    }

    @Test
    public void infoPagesOpenFromTheirList() throws Exception {
        start();
        choose(8);
        List pages = (List) waitFor("Informace");
        assertEquals(2, pages.size());
        assertEquals("Vyjimky", Phone.fold(pages.getString(1)));
        choose(1);
        Form page = (Form) waitFor("Výjimky");
        // The page file holds two UTF strings, and InfoForm appends each as a paragraph of its
        // own.
        assertEquals(2, page.size());
        assertTrue(Phone.fold(((StringItem) page.get(0)).getText()).startsWith("Nektere spoje mohou obsahovat vyjimky"));
        command("Zpět");
        waitFor("Informace");
    }

    @Test
    public void listsFindAStopByKeypadDigitsOrItsName() throws Exception {
        start();
        choose(1);
        Displayable stops = waitFor("Spoje ze zastávky");
        // On the keypad S is 7, e is 3 and m is 6, so 736 is a prefix of Semilasso.
        typeDigits("736");
        waitUntil(stops, "selectedIndex", indexOf(stops, "Semilasso"));
        command("Zadat název");
        TextBox box = (TextBox) waitFor("Zadejte");
        box.setString("Úvoz");
        command("Ok");
        waitUntil(waitFor("Spoje ze zastávky"), "selectedIndex", indexOf(stops, "Úvoz"));

        command("Zpět");
        waitFor(".");
        choose(0);
        waitFor("Vyberte typ linky");
        choose(0);
        waitFor("Vyberte linku");
        choose("1");
        stops = waitFor("Jízdní řád ze zastávky");
        typeDigits("8");
        waitUntil(stops, "selectedIndex", indexOf(stops, "Tábor"));
        command("Zadat název");
        ((TextBox) waitFor("Zadejte")).setString("Hlavní");
        command("Ok");
        // A partial name such as Hlavní is enough to select Hlavní nádraží.
        waitUntil(waitFor("Jízdní řád ze zastávky"), "selectedIndex", indexOf(stops, "Hlavní nádraží"));
    }

    @Test
    public void backMainScreenAndExitLeaveADeepScreen() throws Exception {
        start();
        setDate(14, 12, 2026);
        Displayable board = board44();
        hour(6);
        key(Canvas.FIRE);
        waitFor("44 - detail spoje");
        command("Zpět");
        // Back from the detail returns the same board instance rather than a new one.
        assertEquals(board, waitFor("TimetableCanvas"));
        command("Zpět");
        waitFor("Jízdní řád ze zastávky");
        command("Hlavní obrazovka");
        assertEquals("14.12.2026", ((List) waitFor(".")).getTitle());
        choose(0);
        waitFor("Vyberte typ linky");
        command("Ukončit");
        assertNotNull(waitFor("Launcher"));
    }
}
