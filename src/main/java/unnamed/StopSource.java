package unnamed;

/**

   A source of indexed stop labels.
 */
public interface StopSource {
	int count();

	boolean isAvailable(int index);

	String labelAt(int index);

	int indexOf(byte[] digits);

	void reset();

	String describe();
}
