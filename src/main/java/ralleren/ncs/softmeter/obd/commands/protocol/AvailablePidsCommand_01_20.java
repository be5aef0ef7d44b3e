/*
 * Sends "01 00". Its reply starts with the prefix held in ObdCommand.supportedPIDs.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class AvailablePidsCommand_01_20 extends ObdCommand {

	public AvailablePidsCommand_01_20() {
		super("01 00");
	}

	@Override
	public String getName() {
		return "Available PIDs 01-20";
	}
}
