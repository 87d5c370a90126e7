package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Form;

/**
 * An info page named in /menu.adv. Like menu.adv, the page is a run of UTF strings with no count,
 * each shown as a paragraph of its own.
 */
public final class InfoForm extends Form {
	public InfoForm(String title, String resource) throws IOException {
		super(title);
		DataInputStream stream = DataFileReader.open(resource);
		try {
			for (;;)
				append(TextUtil.localize(stream.readUTF()) + "\n");
		} catch (EOFException e) {
			// the normal end of the page
		} finally {
			stream.close();
		}
	}
}
