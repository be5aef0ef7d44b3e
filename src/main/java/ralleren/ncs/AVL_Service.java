/*
 * Runs the soft-meter for the Bluetooth adapter whose address comes in the start intent, with an
 * optional distance unit that defaults to "Miles". Each start cancels any running OBDII_Bluetooth
 * link, then builds a new one, registers this service as its callback and starts it. onDestroy
 * cancels the link too. The callbacks keep the connection flags and the latest distance in
 * volatile fields, so other threads read fresh values. Status changes are appended to the "OBD"
 * log through TaxiPlexer. Binding is not offered, because onBind returns null.
 */
package ralleren.ncs;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import ralleren.ncs.softmeter.OBDII_Bluetooth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the soft-meter: started with the adapter's Bluetooth address (and the distance unit), it
 * connects to the OBD-II adapter and keeps the connection state and the running distance.
 */
public class AVL_Service extends Service implements OBDII_Bluetooth.OBDEventsCallback {

	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_DISTANCE_UNIT = "distanceUnit";

	/**
	 * Static and concurrent, so listeners can be added or removed from any thread without extra
	 * locking.
	 */
	public static Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<>();

	private OBDII_Bluetooth obd;
	public volatile boolean connectedToOBD = false;
	public volatile boolean connectedToELM = false;
	public volatile double distance = 0.0;

	public static String get_HHMMSSsss() {
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent or no address there is nothing to connect to, and START_NOT_STICKY keeps
		// the system from re-creating the service with a null intent.
		if (intent == null || intent.getStringExtra(EXTRA_ADDRESS) == null) {
			return START_NOT_STICKY;
		}
		// Cancelling first makes a repeated start replace the running link rather than leave a
		// second one alive.
		if (obd != null) {
			obd.cancel();
		}
		String unit = intent.getStringExtra(EXTRA_DISTANCE_UNIT);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra(EXTRA_ADDRESS));
		obd = new OBDII_Bluetooth(this, device, unit != null ? unit : "Miles");
		obd.setBluetoothConnectionCallback(this);
		obd.start();
		return START_STICKY;
	}

	public OBDII_Bluetooth getObd() {
		return obd;
	}

	@Override
	public void onDestroy() {
		if (obd != null) {
			obd.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionStatusChange(boolean connectedToOBD, boolean connectedToELM, BluetoothDevice connectedDevice) {
		// Only a change in either flag is logged, so a repeated report of true and true writes
		// nothing. The fields are stored either way.
		if (connectedToOBD != this.connectedToOBD || connectedToELM != this.connectedToELM) {
			TaxiPlexer.WriteinLogFile("OBD", get_HHMMSSsss() + "\t-\t-\tOBD connected: " + connectedToOBD + ", ELM connected: " + connectedToELM);
		}
		this.connectedToOBD = connectedToOBD;
		this.connectedToELM = connectedToELM;
	}

	@Override
	public void onDistanceTravelled(double distTravelled, double speed, double distance) {
		this.distance = distance;
	}
}
