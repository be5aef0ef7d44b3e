/*
 * Runs the service against the adapter through seven speeds from 20 to 0 km/h, one second apart,
 * and after each prints only the log lines new since the last print; it then prints the distance,
 * destroys the controller, waits up to five seconds for the OBD thread and unplugs the adapter.
 */
package ralleren.ncs.softmeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The soft-meter's start under Robolectric, the Android host: AVL_Service connects to the ELM327
 * stand-in, which is then fed a few speeds while the OBD log is printed as it grows. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftMeterRun {

	private int printed = 0;

	@Test
	public void run() throws Exception {
		ElmRig rig = new ElmRig();
		System.out.println("Starting AVL_Service for the adapter " + ElmRig.ADDRESS);
		rig.startConnected();
		print();
		for (int kmh : new int[] {20, 35, 50, 50, 42, 30, 0}) {
			Thread.sleep(1000);
			int sent = rig.elm.received.size();
			rig.poll(kmh, () -> rig.elm.received.size() > sent);
			Thread.sleep(200);
			print();
		}
		System.out.printf("Distance: %.2f m%n", rig.service.distance);
		rig.controller.destroy();
		rig.service.getObd().join(5000);
		rig.elm.unplug();
	}

	private void print() {
		String[] lines = ElmRig.log().split("\n");
		for (; printed < lines.length; printed++) {
			System.out.println(lines[printed]);
		}
	}
}
