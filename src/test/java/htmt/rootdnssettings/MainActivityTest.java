package htmt.rootdnssettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;

	// the stand-in phone of stubs/phone
	static void phone(boolean rooted, String dns1, String dns2) throws IOException {
		Shell.SH.run("setprop net.dns1 " + dns1 + "; setprop net.dns2 " + dns2);
		Path root = Paths.get("target/phone/rooted");
		Files.deleteIfExists(root);
		if (rooted)
			Files.createFile(root);
	}

	MainActivity launch() throws InterruptedException {
		return Start.ready(controller = Robolectric.buildActivity(MainActivity.class));
	}

	@Before
	public void stockPhone() throws IOException {
		phone(false, "9.9.9.9", "149.112.112.112");
	}

	@Test
	public void startShowsThePhonesDNSAndItsProfile() throws InterruptedException {
		MainActivity activity = launch();
		assertEquals("9.9.9.9", activity.edDNS1.getText().toString());
		assertEquals("149.112.112.112", activity.edDNS2.getText().toString());
		assertEquals("Quad9", activity.spinner.getSelectedItem());
		assertEquals(4, activity.spinner.getCount());
		assertTrue(activity.btnapply.isEnabled());
	}
}
