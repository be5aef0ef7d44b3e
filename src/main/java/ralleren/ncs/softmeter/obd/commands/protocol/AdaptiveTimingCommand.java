/*
 * Builds "AT AT" followed by the decimal mode, so mode 2 gives "AT AT2".
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class AdaptiveTimingCommand extends ObdCommand {

	public AdaptiveTimingCommand(int mode) {
		super("AT AT" + mode);
	}

	@Override
	public String getName() {
		return "Adaptive Timing Control";
	}
}
