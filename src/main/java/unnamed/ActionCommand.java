package unnamed;

/**
 * A command that carries its own action. JRMIDlet.commandAction runs it before any other check.
 */
public interface ActionCommand {
	void execute();
}
