/*
 * Shared base for the ELM327 command classes below. Each subclass only passes its command text and
 * gives a name.
 */
package ralleren.ncs.softmeter.obd.commands;

/**
 * Base of the ELM327 commands. The served command base sends the command with a carriage return
 * and reads the reply byte by byte up to the > prompt, so nothing of a later reply is taken from
 * the stream. The constants are the speed request and the reply prefixes the receiver matches.
 */
public abstract class ObdCommand extends com.github.pires.obd.commands.ObdCommand {

	public static final String getSpeed = "010D";
	public static final String speed = "410D";
	public static final String supportedPIDs = "4100";

	public ObdCommand(String command) {
		super(command);
	}

	/**
	 * Left empty, as is fillBuffer below, so the reply is kept as text and not parsed into
	 * numbers. Both result getters return getResult() unchanged, so an AT reply such as an
	 * acknowledgement comes back as it was read.
	 */
	@Override
	protected void performCalculations() {
	}

	@Override
	protected void fillBuffer() {
	}

	@Override
	public String getCalculatedResult() {
		return getResult();
	}

	@Override
	public String getFormattedResult() {
		return getResult();
	}
}
