/*
 * Keeps only the low 8 bits and writes them as lowercase hex without padding. For example, 62
 * gives "AT ST 3e", and 300 becomes 44, giving "AT ST 2c".
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class TimeoutCommand extends ObdCommand {

	public TimeoutCommand(int timeout) {
		super("AT ST " + Integer.toHexString(0xFF & timeout));
	}

	@Override
	public String getName() {
		return "Set Timeout";
	}
}
