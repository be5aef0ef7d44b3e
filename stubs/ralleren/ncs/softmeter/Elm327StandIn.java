package ralleren.ncs.softmeter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ELM327 OBD-II adapter, a device that can't be had here. It reads the commands
 * that the soft-meter writes to the serial link and answers each one as the adapter does, ending
 * the reply with the > prompt: OK for AT commands, its identity for AT Z, a PID bitmap for 01 00
 * and the set speed for 010D. A status set with setStatus (NO DATA, STOPPED, UNABLE TO CONNECT)
 * answers the OBD requests instead until it is cleared.
 */
public class Elm327StandIn extends Thread {

	private final InputStream commands;
	private final OutputStream replies;
	private volatile int speed = 0;
	private volatile String status = null;
	public final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * @param commands the bytes the soft-meter writes
	 * @param replies  the bytes the soft-meter reads
	 */
	public Elm327StandIn(InputStream commands, OutputStream replies) {
		super("ELM327");
		setDaemon(true);
		this.commands = commands;
		this.replies = replies;
	}

	public void setSpeed(int kmh) {
		speed = kmh;
	}

	public void setStatus(String reply) {
		status = reply;
	}

	public String answer(String command) {
		String c = command.replace(" ", "").toUpperCase(Locale.US);
		if (c.equals("ATZ")) return "ELM327 v1.5";
		// Every other AT command gets OK in this stub and changes nothing, unlike the ELM327,
		// which echoes each command until AT E0 and drops the spaces used below after AT S0.
		if (c.startsWith("AT")) return "OK";
		if (status != null) return status;
		if (c.equals("0100")) return "41 00 BE 1F A8 13";
		if (c.equals("010D")) return String.format(Locale.US, "41 0D %02X", speed & 0xFF);
		return "?";
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			int b;
			while ((b = commands.read()) > -1) {
				if (b != '\r') {
					line.append((char) b);
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				received.add(command);
				replies.write((answer(command) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
				replies.flush();
			}
		} catch (IOException e) {
			// the link was closed
		}
	}

	/**
	 * Pulls the adapter out: its thread ends, so the soft-meter's next read fails.
	 */
	public void unplug() throws InterruptedException {
		interrupt();
		join();
	}
}
