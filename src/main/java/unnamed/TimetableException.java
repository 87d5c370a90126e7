/*
 * Unchecked exception whose toString puts a fixed heading line before the message. The Throwable
 * constructor keeps only the cause's toString as the message.
 */
package unnamed;

/**
 * Exception used when all error recovery fails.
 */

public final class TimetableException extends RuntimeException {
    public TimetableException(String text) {
        super(text);
    }

    public TimetableException(Throwable t) {
        this(t.toString());
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Chyba při běhu programu:\n");
        if (getMessage() != null)
            buffer.append(getMessage());

        return buffer.toString();
    }
}
