/*
 * Stores each protocol's digit as a char. SelectProtocolCommand appends it directly to the
 * command.
 */
package ralleren.ncs.softmeter.obd.enums;

/**
 * The protocols the ELM327 can be set to, by the digit that AT SP takes.
 */
public enum ObdProtocols {
	AUTO('0');

	private final char value;

	ObdProtocols(char value) {
		this.value = value;
	}

	public char getValue() {
		return value;
	}
}
