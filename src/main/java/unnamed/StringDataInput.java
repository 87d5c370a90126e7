/*
 * Reads strings from a classpath resource through DataInputStream. Each string has a byte count
 * and an optional count of characters shared with the previous string. The bytes are decoded as
 * UTF-8 by hand, and four-byte sequences become surrogate pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringDataInput extends DataInputStream {
	private StringDataInput(InputStream in) {
		super(in);
	}

	public static StringDataInput open(String fileName) throws IOException {
		// Resolution goes through Object's class, so a name without a leading "/" is taken
		// relative to the java.lang package.
		InputStream is = new Object().getClass().getResourceAsStream(fileName);
		if (is == null)
			throw new IOException("Nelze otevřít soubor " + fileName);
		return new StringDataInput(is);
	}

	public final String readString() throws IOException {
		return readPrefixedString(null);
	}
	
	public final String readPrefixedString(String previousString)
			throws IOException {
		// use length-prefix encoding
		int byteCount = readUnsignedByte();
		int prefixLength = 0;
		if ((byteCount & 0x80) != 0) {
			// prefix length is also given
			prefixLength = readUnsignedByte();
			byteCount = byteCount & 0x7f;
		}

		byte[] bytes = new byte[byteCount];
		readFully(bytes);
		StringBuffer stringBuffer = new StringBuffer();
		int i = 0;
		while (i < bytes.length) {
			char c;
			if ((bytes[i] & 0x80) == 0) {
				c = (char) bytes[i++];
			} else {
				switch (bytes[i] & 0xf0) {
				case 0xc0:
				case 0xd0:
					c = (char) (((bytes[i++] & 0x1f) << 6) | (bytes[i++] & 0x3f));
					break;
				case 0xe0:
					c = (char) (((bytes[i++] & 0x0f) << 12)
							| ((bytes[i++] & 0x3f) << 6) | (bytes[i++] & 0x3f));
					break;
				// Example: code point 0x1F600 gives U = 62976, so W1 = 55296 + 61 = 0xD83D and c =
				// 56320 + 512 = 0xDE00.
				case 0xf0:
                    int codepoint = ((bytes[i++] & 0x07) << 18)
                            | ((bytes[i++] & 0x3f) << 12)
                            | ((bytes[i++] & 0x3f) << 6)
                            | (bytes[i++] & 0x3f);
                    int U = codepoint - 65536;
                    char W1 = (char) (55296 + (U/1024));
                    c = (char) (56320 + ((U % 1024)));
                    stringBuffer.append(W1);
                    break;
				// A continuation byte (0x80-0xBF) in lead position ends decoding with an
				// exception.
				default:
					throw new TimetableException("Chyba pri nacitani retezce.");
				}
			}
			stringBuffer.append(c);
			
		}
		String s = stringBuffer.toString();
		if (prefixLength > 0) {
			// The shared length is clamped to the previous string; a non-zero prefix byte needs a
			// non-null previousString.
			if (prefixLength > previousString.length())
				prefixLength = previousString.length();
			return previousString.substring(0, prefixLength) + s; 
		}
		return s;
	}	
}
