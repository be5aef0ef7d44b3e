/*
 * Builds "AT D1" for true and "AT D0" for false, which differs from LoadDefaultsCommand only by
 * the trailing digit.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class DLCCommand extends ObdCommand {

	public DLCCommand(boolean on) {
		super("AT D" + (on ? "1" : "0"));
	}

	@Override
	public String getName() {
		return "Display DLC";
	}
}
