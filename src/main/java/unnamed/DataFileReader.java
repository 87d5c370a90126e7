/*
 * Decodes the packed binary line format from classpath resources into Line objects. open wraps a
 * resource stream. readLine then reads, in order, a discarded short, the routes as Tree objects
 * built from node arrays with paired left and right values, and the trips as Route objects through
 * readTrip. A route may reuse a leading run of nodes from an earlier route of the same line, so
 * routes must be decoded in file order. skipBlock passes over a count-prefixed run of bytes
 * without decoding it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**

 * An extended {@code DataInputStream} used for reading the binary timetable data
 * files.
 * <p>
 * This class reads timetable lines with their routes and trips.
 * It opens the resource as a stream and supports all
 * {@code DataInputStream} read operations.
 */
public final class DataFileReader extends DataInputStream {
	private DataFileReader(InputStream is) {
		super(is);
	}

	/**
	 * The stream comes from Class.getResourceAsStream; when that returns null, the caller gets an
	 * IOException naming the resource instead of a null stream.
	 */
	public static DataFileReader open(String resourceName) throws IOException {
		InputStream is = new Object().getClass().getResourceAsStream(resourceName);
		if (is == null) {
			throw new IOException("Nelze otevřít soubor " + resourceName);
		} else {
			return new DataFileReader(is);
		}
	}

	/**
	 * The leading short is read and discarded. name goes into the Line and into error output, and
	 * shortIndex selects two-byte rather than one-byte node numbers.
	 */
	public final Line readLine(String name, boolean shortIndex) throws IOException {
		this.readShort();
		Tree[] routes = new Tree[this.readUnsignedByte()];

		for (int i = 0; i < routes.length; i++) {
			try {
				// In the header byte, the top bit flags a copied prefix and the low seven bits
				// give the node count, so a route holds at most 127 nodes.
				byte header = (byte) this.readUnsignedByte();
				boolean withPrefix = (header & 128) > 0;
				short[] nodes = new short[header & 127];
				short[] left = new short[nodes.length];
				short[] right = new short[nodes.length];
				int prefixLength = 0;
				if (withPrefix) {
					int referenceLineNumber = this.readUnsignedByte();
					int referenceRouteIndex = this.readUnsignedByte();
					// A reference byte of 1 or 2 takes every node from
					// routes[referenceRouteIndex], forward or reversed. Otherwise bit 64 picks the
					// direction and the low six bits give the prefix length. The referenced route
					// must already be decoded, or the null entry throws and the catch below
					// reports it.
					if (referenceLineNumber == 1) {
						routes[referenceRouteIndex].copyPrefix(nodes, nodes.length);
						prefixLength = nodes.length;
					} else if (referenceLineNumber == 2) {
						routes[referenceRouteIndex].copyReversed(nodes, nodes.length);
						prefixLength = nodes.length;
					} else if ((referenceLineNumber & 64) == 0) {
						prefixLength = referenceLineNumber & 63;
						routes[referenceRouteIndex].copyPrefix(nodes, prefixLength);
					} else {
						prefixLength = referenceLineNumber & 63;
						routes[referenceRouteIndex].copyReversed(nodes, prefixLength);
					}
				}

				int prevNode = 0;
				boolean first = true;

				// Nodes covered by the prefix are not read. prefixLength counts down on every node
				// slot, including the two extra slots of the triple form.
				for (int j = 0; j < nodes.length; j++) {
					if (prefixLength-- <= 0) {
						if (shortIndex)
							nodes[(j)] = (short) this.readUnsignedShort();
						else
							nodes[(j)] = (short) this.readUnsignedByte();
					}

					int flags;
					// The first node takes implicit flags 128 with no offset, so its left value is
					// -1 and its right value equals prevNode, which is 0.
					if (first) {
						flags = 128;
						first = false;
					} else {
						flags = this.readUnsignedByte();
					}

					int val1;
					int val2;
					// When the top two bits are zero, one byte fills three nodes. Each two-bit
					// field is a step from the previous right value, with 0 meaning 4, and the
					// left values are -1. For example, flags 27 (00 01 10 11) after prevNode 10
					// gives 11, 13 and 16. j advances by two, and the store after the chain writes
					// the third node.
					if ((flags & 192) == 0) {
						if (j + 2 >= right.length) {
							throw new IllegalArgumentException();
						}

						left[(j)] = -1;
						right[(j)] = (short) ((flags & 48) >> 4);
						if (right[(j)] == 0)
							right[(j)] = 4;

						right[(j)] += prevNode;
						left[(j + 1)] = -1;
						right[(j + 1)] = (short) ((flags & 12) >> 2);
						if (right[(j + 1)] == 0)
							right[(j + 1)] = 4;

						right[(j + 1)] += right[(j)];
						val1 = -1;
						val2 = flags & 3;
						if (val2 == 0)
							val2 = 4;

						val2 += right[(j + 1)];
						if (prefixLength-- <= 0) {
							if (shortIndex)
								nodes[(j + 1)] = (short) this.readUnsignedShort();
							else
								nodes[(j + 1)] = (short) this.readUnsignedByte();
						}

						if (prefixLength-- <= 0) {
							if (shortIndex)
								nodes[(j + 2)] = (short) this.readUnsignedShort();
							else
								nodes[(j + 2)] = (short) this.readUnsignedByte();
						}

						j += 2;
					} else if ((flags & 192) == 64) {
						val1 = prevNode + ((flags & 48) >> 4);
						val2 = val1 + (flags & 15);
					} else if ((flags & 192) == 128) {
						val1 = -1;
						val2 = prevNode + (flags & 63);
					} else if ((flags & 224) == 192) {
						val1 = prevNode + (flags & 31);
						val2 = -1;
					} else if ((flags & 240) == 224) {
						val2 = flags & 15;
						val1 = prevNode + this.readUnsignedByte();
						val2 += val1;
					} else {
						val1 = (flags & 15) << 8;
						if ((val1 = val1 | this.readUnsignedByte()) == 4095)
							val1 = -1;

						if ((val2 = this.readUnsignedByte()) == 255)
							val2 = -1;

						if (val1 >= 0)
							val1 += prevNode;

						if (val2 >= 0)
							if (val1 >= 0)
								val2 += val1;
							else
								val2 += prevNode;
					}

					// Values are deltas chained through the last right value that is present.
					if (val2 != -1) {
						prevNode = val2;
					}

					left[(j)] = (short) val1;
					right[(j)] = (short) val2;
				}

				routes[(i)] = new Tree(nodes, left, right);
			} catch (RuntimeException e) {
				System.err.println(name);
				System.err.println(i);
				throw e;
			}
		}

		int tripCount;
		// A count byte of 255 is an escape to a following unsigned short; readTrip uses the same
		// scheme for its offset count.
		if ((tripCount = this.readUnsignedByte()) == 255)
			tripCount = this.readUnsignedShort();

		Route[] trips = new Route[tripCount];

		for (int i = 0; i < trips.length; i++) {
			trips[(i)] = this.readTrip();
		}

		return new Line(name, routes, trips);
	}

	/**
	 * Reads an unsigned short count, then reads and discards that many single bytes. A count of
	 * zero reads nothing more.
	 */
	public final void skipBlock() throws IOException {
		int count;
		if ((count = this.readUnsignedShort()) == 0)
			return;

		do {
			this.read();
		} while (--count != 0);

	}

	/**
	 * ruleIndex has 9 bits, the ninth being the top bit of the route byte. Offsets accumulate in
	 * lastSpoj.
	 */
	private Route readTrip() throws IOException {
		int ruleIndex = this.readUnsignedByte();
		int routeByte;
		if (((routeByte = this.readUnsignedByte()) & 128) != 0)
			ruleIndex |= 256;

		byte routeIndex = (byte) (routeByte & 127);
		int offsetCount;
		if ((offsetCount = this.readUnsignedByte()) == 255)
			offsetCount = this.readUnsignedShort();

		short[] offsets = new short[offsetCount];
		int lastSpoj = 0;

		for (int i = 0; i < offsets.length; i++) {
			int flags;
			// Form 1xxxxxxx adds the low seven bits to the running offset.
			if (((flags = this.readUnsignedByte()) & 128) != 0) {
				lastSpoj += flags & 127;
				offsets[(i)] = (short) lastSpoj;
			} else if ((flags & 64) != 0) {
				int val;
				if ((val = (flags & 56) >> 3) == 0)
					val = 8;

				lastSpoj += val;
				offsets[(i)] = (short) lastSpoj;
				i++;
				if ((val = flags & 7) == 0)
					val = 8;

				lastSpoj += val;
				offsets[(i)] = (short) lastSpoj;
			} else if ((flags & 32) != 0) {
				int count = (flags & 31) + 3;

				int b;
				if ((b = this.readUnsignedByte()) == 0)
					b = 256;

				int k = 0;

				while (k < count) {
					lastSpoj += b;

					try {
						offsets[(i)] = (short) lastSpoj;
					} catch (ArrayIndexOutOfBoundsException e) {
						System.out.println("i = " + i);
						System.out.println("k = " + k);
						System.out.println("count = " + count);
						System.out.println("b = " + b);
						System.out.println("lastSpoj = " + lastSpoj);
						throw e;
					}

					i++;
					k++;
				}

				i--;
			} else if ((flags & 16) != 0) {
				int count = (flags & 15) + 2;

				int a;
				if ((a = ((flags = this.readUnsignedByte()) & 240) >> 4) == 0)
					a = 16;

				int b;
				if ((b = flags & 15) == 0)
					b = 16;

				for (int k = 0; k < count; k++) {
					lastSpoj += a;
					offsets[(i)] = (short) lastSpoj;
					i++;
					lastSpoj += b;
					offsets[(i)] = (short) lastSpoj;
					i++;
				}

				i--;
			} else if ((flags & 8) != 0) {
				int delta = 0;
				switch (flags) {
					case 8:
						delta = 10;
						break;
					case 9:
						delta = 15;
						break;
					case 10:
						delta = 20;
						break;
					case 11:
						delta = 30;
						break;
					case 12:
						delta = 35;
						break;
					case 13:
						delta = 45;
						break;
					case 14:
						delta = 60;
						break;
					default:
						System.err.println("Rezervovano");
				}

				lastSpoj += delta;
				offsets[(i)] = (short) lastSpoj;
				i++;
				lastSpoj += delta;
				offsets[(i)] = (short) lastSpoj;
			} else {
				// This form sets an absolute value: the low three bits (flags is below 8 here)
				// placed above the next byte, giving 0 to 2047. Later steps count from it.
				lastSpoj = flags << 8;
				lastSpoj = lastSpoj | this.readUnsignedByte();
				offsets[(i)] = (short) lastSpoj;
			}
		}

		return new Route(routeIndex, (short) ruleIndex, offsets);
	}
}
