/*
 * Sends a bare "AT D", with no digit, unlike DLCCommand's "AT D0" or "AT D1".
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class LoadDefaultsCommand extends ObdCommand {

	public LoadDefaultsCommand() {
		super("AT D");
	}

	@Override
	public String getName() {
		return "Load Defaults";
	}
}
