/*
 * Keeps per-name append-only text logs in a folder under external storage.
 */
package ralleren.ncs;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TaxiPlexer {

	public static final String LOG_FOLDER = "TaxiPlexer/Logs";

	public static File getLogFile(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), LOG_FOLDER), name + ".log");
	}

	/**
	 * Appends the line to the log file of that name in the app's log folder on external storage.
	 */
	public static synchronized void WriteinLogFile(String name, String line) {
		File file = getLogFile(name);
		// Creates the folder on the first write. Any IOException is printed and dropped, so the
		// caller never sees a failed write.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
