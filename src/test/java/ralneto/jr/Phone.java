package ralneto.jr;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives JRMIDlet in MicroEmulator, started in this JVM from the built jar, as a user would: it
 * waits for screens, picks commands by their labels and presses keys. The MIDlet's own classes
 * live in the emulator's class loader, so their screens are read through reflection.
 */
final class Phone {
    private static boolean running;

    private Phone() {
    }

    /**
     * Starts the MIDlet anew (from the emulator's launcher after the first time) and returns the
     * main menu. Record stores live as long as the JVM.
     */
    static List start() throws Exception {
        launch();
        return (List) waitFor(".");
    }

    /**
     * Run by a test in a JVM of its own (under a faked clock): starts the MIDlet and exits with 0
     * once the screen named args[0] is shown after the loading form.
     */
    public static void main(String[] args) throws Exception {
        int status = 1;
        try {
            launch();
            waitFor(args[0]);
            status = 0;
        } finally {
            System.exit(status);
        }
    }

    private static void launch() throws Exception {
        if (!running) {
            running = true;
            Thread thread = new Thread() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", new File(System.getProperty("midlet.jar", "target/mhd.jar")).getAbsolutePath() });
                }
            };
            thread.setDaemon(true);
            thread.start();
        } else {
            while (current() instanceof Alert)
                dismiss();
            if (!"Launcher".equals(name(current())))
                command("Ukončit");
            command(waitFor("Launcher"), "Start");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        try {
            return display().getCurrent();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * A screen's title; a ListCanvas has its source's description instead, other canvases their
     * class name. The main menu (titled with a date) answers ".", an alert "Alert".
     */
    static String name(Displayable d) throws Exception {
        if (d == null)
            return "";
        if (d instanceof List && ((List) d).getTicker() != null)
            return ".";
        if (d.getClass().getName().equals("javax.microedition.lcdui.Alert"))
            return "Alert";
        if (d.getTitle() != null)
            return d.getTitle();
        if (d.getClass().getName().endsWith("ListCanvas"))
            return (String) call(field(d, "source"), "describe");
        return d.getClass().getName().substring(d.getClass().getName().lastIndexOf('.') + 1);
    }

    /** Waits until the current screen's name starts with prefix. */
    static Displayable waitFor(String prefix) throws Exception {
        return waitFor(prefix, null);
    }

    /** Waits until a screen other than old is shown whose name starts with prefix. */
    static Displayable waitFor(String prefix, Displayable old) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != old && fold(name(d)).startsWith(fold(prefix)))
                return d;
            Thread.sleep(20);
        }
        Displayable shown = current();
        fail("expected the screen " + prefix + ", shown: " + name(shown) + (shown instanceof Alert ? " " + ((Alert) shown).getString() : ""));
        return null;
    }

    static void command(String label) throws Exception {
        command(current(), label);
    }

    static void command(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (fold(c.getLabel()).equals(fold(label))) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + name(d));
    }

    /** Chooses an entry of a List or a ListCanvas. */
    static void choose(int index) throws Exception {
        Displayable d = current();
        if (d instanceof List) {
            ((List) d).setSelectedIndex(index, true);
            display().commandAction(List.SELECT_COMMAND, d);
            return;
        }
        moveTo(index);
        key(Canvas.FIRE);
    }

    /** Moves the selection of a ListCanvas to index. */
    static void moveTo(int index) throws Exception {
        Displayable d = current();
        // Keys are handled on the emulator's event thread, in the order they are pressed.
        for (int i = selected(d); i > index; i--)
            key(Canvas.UP);
        for (int i = selected(d); i < index; i++)
            key(Canvas.DOWN);
        waitUntil(d, "selectedIndex", index);
    }

    /** Moves the selected hour of a TimetableCanvas to hour. */
    static void hour(int hour) throws Exception {
        Displayable d = current();
        for (int i = ((Integer) field(d, "selectedRow")).intValue(); i > hour; i--)
            key(Canvas.UP);
        for (int i = ((Integer) field(d, "selectedRow")).intValue(); i < hour; i++)
            key(Canvas.DOWN);
        waitUntil(d, "selectedRow", hour);
    }

    static void waitUntil(Object target, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (((Integer) field(target, name)).intValue() != value) {
            if (System.currentTimeMillis() > end)
                fail(name + " is " + field(target, name) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    /** Sets the date through "Změna data" and returns the main menu. */
    static List setDate(int day, int month, int year) throws Exception {
        waitFor(".");
        choose(3);
        Form form = (Form) waitFor("Změnit datum");
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, 12, 0, 0);
        ((DateField) form.get(0)).setDate(calendar.getTime());
        command("Ok");
        return (List) waitFor(".");
    }

    /** Dismisses the alert shown and returns its text. */
    static String dismiss() throws Exception {
        Alert alert = (Alert) waitFor("Alert");
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    /** Chooses the row of a ListCanvas that starts with text. */
    static void choose(String text) throws Exception {
        choose(indexOf(current(), text));
    }

    static void key(int gameAction) throws Exception {
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    }

    static void typeDigits(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++)
            display().keyPressed(digits.charAt(i));
    }

    static int selected(Displayable canvas) throws Exception {
        return ((Integer) call(canvas, "getSelectedIndex")).intValue();
    }

    /** The rows of a ListCanvas. */
    static String[] rows(Displayable canvas) throws Exception {
        Object source = field(canvas, "source");
        String[] rows = new String[((Integer) call(source, "count")).intValue()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = (String) source.getClass().getMethod("labelAt", new Class[] { int.class }).invoke(source, new Object[] { Integer.valueOf(i) });
        return rows;
    }

    static int indexOf(Displayable canvas, String prefix) throws Exception {
        String[] rows = rows(canvas);
        for (int i = 0; i < rows.length; i++) {
            if (fold(rows[i]).startsWith(fold(prefix)))
                return i;
        }
        fail("no row " + prefix + " on " + name(canvas));
        return -1;
    }

    /** The text without diacritics, as the MIDlet shows it when they are off. */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target, new Object[0]);
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
