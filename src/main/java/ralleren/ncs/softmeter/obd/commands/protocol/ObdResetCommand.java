/*
 * Sends the fixed text "AT Z" and names it "Reset OBD".
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class ObdResetCommand extends ObdCommand {

	public ObdResetCommand() {
		super("AT Z");
	}

	@Override
	public String getName() {
		return "Reset OBD";
	}
}
