package ralleren.ncs.softmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ralleren.ncs.AVL_Service;

@RunWith(RobolectricTestRunner.class)
public class OBDII_BluetoothTest {

	private ElmRig rig;
	private final List<String> messages = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		rig = new ElmRig();
		OBDII_Bluetooth.stopCalibration();
		OBDII_Bluetooth.setCalFactor(rig.app, 0f);
		rig.set("countForUnpair", 0);
		AVL_Service.msg_listeners.put("test", messages::add);
	}

	@After
	public void tearDown() throws Exception {
		AVL_Service.msg_listeners.remove("test");
		if (rig.service != null && rig.service.getObd() != null) {
			rig.service.getObd().cancel();
			rig.service.getObd().join(5000);
		}
		if (rig.elm != null) rig.elm.unplug();
	}

	@Test
	public void serviceConnectsAndDestroyCancels() throws Exception {
		AVL_Service service = rig.startConnected();
		OBDII_Bluetooth obd = service.getObd();
		assertTrue(obd.isAlive());
		assertEquals(ElmRig.ADDRESS, obd.getAddress());

		rig.controller.destroy();
		obd.join(5000);
		assertFalse(obd.isAlive());
		assertFalse(obd.isConnectionAlive());
		// the closed socket's read failure carries no message
		assertEquals(Arrays.asList("OBD disconnected"), messages);
	}

	@Test
	public void setUpCommandsAreSentInOrderAndLogged() throws Exception {
		rig.startConnected();
		assertEquals(Arrays.asList("AT Z", "AT D", "AT E0", "AT D0", "AT L0", "AT AT1", "AT ST 63", "AT SP 0", "01 00"),
				rig.elm.received.subList(0, 9));
		String log = ElmRig.log();
		int at = 0;
		for (String name : new String[] {"Reset OBD -- ELM327v1.5", "Load Defaults -- OK", "Echo Off", "Display DLC",
				"Line Feed Off", "Adaptive Timing", "Set Timeout", "Select Protocol", "Available PIDs 01-20 -- 4100BE1FA813"}) {
			at = log.indexOf(name, at);
			assertTrue(name, at > 0);
		}
		assertTrue(log.contains("Check Engine State"));
	}

	@Test
	public void unbondedDeviceOnlyStartsPairing() throws Exception {
		rig.start();
		rig.service.getObd().join(5000);
		assertTrue(ElmRig.log().contains("Pairing initiated..."));
		assertFalse(rig.service.connectedToOBD);
	}

	/** An adapter out of range: every socket, the channel-1 fallback too, fails to connect. */
	@Implements(BluetoothSocket.class)
	public static class OutOfRangeSocket extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			throw new IOException("out of range");
		}
	}

	@Test
	@Config(shadows = OutOfRangeSocket.class)
	public void twoFailedConnectsUnpair() throws Exception {
		shadowOf(rig.device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(rig.device).setCreatedBond(true);
		rig.start();
		rig.service.getObd().join(5000);
		assertFalse(ElmRig.log().contains("un-pairing initiated..."));
		assertEquals(BluetoothDevice.BOND_BONDED, rig.device.getBondState());

		rig.start();
		rig.service.getObd().join(5000);
		String log = ElmRig.log();
		assertTrue(log.contains("Connect Error: out of range"));
		assertTrue(log.contains("IOError: out of range"));
		assertTrue(log.contains("un-pairing initiated..."));
		assertEquals(BluetoothDevice.BOND_NONE, rig.device.getBondState());
		assertFalse(rig.service.connectedToOBD);
	}

	@Test
	public void firstSpeedAfterContactCountsOneSecondWithCalibrationFactor() throws Exception {
		rig.startConnected();
		rig.set("lastSpeedTime", 0L);
		rig.poll(50, () -> rig.service.connectedToELM);
		// 50 km/h for one second: 0.28 * 50 = 14 m
		assertEquals(14.0, rig.service.distance, 1e-9);

		rig.elm.setStatus("NO DATA");
		rig.poll(50, () -> !rig.service.connectedToELM);
		rig.elm.setStatus(null);
		OBDII_Bluetooth.setCalFactor(rig.app, 0.05f);
		rig.set("lastSpeedTime", 0L);
		rig.poll(50, () -> rig.service.connectedToELM);
		assertEquals(14.0 + 14.7, rig.service.distance, 1e-5);
		assertTrue(ElmRig.log().contains("\t50.0\t28.70"));
	}

	@Test
	public void lowerSpeedIsAveragedWithThePreviousOne() throws Exception {
		rig.startConnected();
		rig.poll(50, () -> rig.service.connectedToELM);
		double before = rig.service.distance;
		long from = System.currentTimeMillis() - 10000;
		rig.set("lastSpeedTime", from);
		rig.poll(30, () -> rig.service.distance != before);
		double seconds = (System.currentTimeMillis() - from) / 1000.0;
		double speedUsed = (rig.service.distance - before) / 0.28 / seconds;
		// (50 + 30) / 2 = 40, not the raw 30
		assertEquals(40.0, speedUsed, 1.0);
	}

	@Test
	public void noDataDropsElmStateOnlyAfterASpeedRequest() throws Exception {
		rig.startConnected();
		rig.poll(20, () -> rig.service.connectedToELM);
		rig.elm.setStatus("NO DATA");
		int sent = rig.elm.received.size();
		rig.service.getObd().sendMessage("0100");
		ElmRig.await(() -> ElmRig.log().contains("NODATA"));
		assertEquals("0100", rig.elm.received.get(sent));
		assertTrue(OBDII_Bluetooth.isConnectedToELM());

		rig.poll(20, () -> !rig.service.connectedToELM);
		assertFalse(OBDII_Bluetooth.isConnectedToELM());
	}

	@Test
	public void stoppedSlowsThePolling() throws Exception {
		rig.startConnected();
		rig.elm.setStatus("STOPPED");
		int sent = rig.elm.received.size();
		rig.idle(1000);
		ElmRig.await(() -> rig.commandDelay() == 1500);
		rig.elm.setStatus(null);
		rig.awaitSpeedRequest();
		rig.idle(1000);
		Thread.sleep(200);
		assertEquals(sent + 1, rig.elm.received.size());
		rig.idle(500);
		ElmRig.await(() -> rig.elm.received.size() == sent + 2);
		assertTrue(ElmRig.log().contains("\t-\t-\t-\tSTOPPED"));

		// a dozen STOPPED replies in a row keep the polling inside the 7 s watchdog window
		rig.elm.setStatus("STOPPED");
		for (int i = 0; i < 12; i++) {
			int n = rig.elm.received.size();
			rig.poll(0, () -> rig.elm.received.size() > n);
		}
		rig.awaitSpeedRequest();
		assertTrue(String.valueOf(rig.commandDelay()), rig.commandDelay() < 7000);
	}

	@Test
	public void watchdogCancelsWithoutReplies() throws Exception {
		rig.startConnected();
		rig.set("lastOBDResponseTime", System.currentTimeMillis() - 8000);
		rig.idle(1000);
		rig.service.getObd().join(5000);
		assertFalse(rig.service.getObd().isAlive());
		assertTrue(ElmRig.log().contains("Watchdog Timer Reached"));
	}

	@Test
	public void readFailureCancelsAndTellsTheListeners() throws Exception {
		rig.startConnected();
		rig.elm.unplug();
		rig.service.getObd().join(5000);
		assertFalse(rig.service.getObd().isAlive());
		assertFalse(rig.service.connectedToOBD);
		assertEquals(1, messages.size());
		// "Write end dead" or "Pipe broken", as the pipe finds the adapter gone
		assertTrue(messages.get(0), messages.get(0).matches("OBD (Write end dead|Pipe broken)"));
	}

	@Test
	public void calibrationFactorIsPersistedOnlyOutsideCalibrationMode() {
		rig.app.getSharedPreferences("OBDPrefs", Context.MODE_PRIVATE).edit().putFloat("CalFactor", 0.02f).commit();
		new OBDII_Bluetooth(rig.app, rig.device, "Km");
		assertEquals(0.02f, OBDII_Bluetooth.getCalFactor(), 0f);
		assertEquals("Km", OBDII_Bluetooth.getDistanceUnit());

		OBDII_Bluetooth.enterCalibrationMode();
		assertTrue(OBDII_Bluetooth.isCalibrationModeActive());
		OBDII_Bluetooth.setCalFactor(rig.app, 0.07f);
		assertEquals(0.07f, OBDII_Bluetooth.getCalFactor(), 0f);
		assertEquals(0.02f, stored(), 0f);

		OBDII_Bluetooth.stopCalibration();
		assertEquals(0.07f, OBDII_Bluetooth.getCalFactor(), 0f);
		OBDII_Bluetooth.setCalFactor(rig.app, 0.03f);
		assertEquals(0.03f, stored(), 0f);
	}

	private float stored() {
		return rig.app.getSharedPreferences("OBDPrefs", Context.MODE_PRIVATE).getFloat("CalFactor", -1f);
	}

	@Test
	public void setPinAndConfirmPairing() {
		OBDII_Bluetooth obd = new OBDII_Bluetooth(rig.app, rig.device, "Miles");
		obd.confirmPairing();
		assertTrue(shadowOf(rig.device).getPairingConfirmation());
		obd.setpin("1234");
		assertEquals("1234", new String(shadowOf(rig.device).getPin(), StandardCharsets.UTF_8));
	}
}
