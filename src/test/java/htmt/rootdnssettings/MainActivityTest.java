/*
 * Robolectric tests drive MainActivity through its widgets and check fields, the spinner, toasts,
 * dialogs, started intents and the phone's net.dns properties. Each test starts from an unrooted
 * phone, and launch waits through Start.ready until apply is enabled. Every action is followed by
 * Start.settle, and restart builds a fresh activity, so what follows it sees only stored data.
 */
package htmt.rootdnssettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;

	// the stand-in phone of stubs/phone
	static void phone(boolean rooted, String dns1, String dns2) throws IOException {
		// Both properties are set in one sh call, and getprop reads them back the same way.
		Shell.SH.run("setprop net.dns1 " + dns1 + "; setprop net.dns2 " + dns2);
		Path root = Paths.get("target/phone/rooted");
		// Deleting first means the marker file matches only this call's flag, whatever an earlier
		// test left.
		Files.deleteIfExists(root);
		if (rooted)
			Files.createFile(root);
	}

	MainActivity launch() throws InterruptedException {
		return Start.ready(controller = Robolectric.buildActivity(MainActivity.class));
	}

	MainActivity restart() throws InterruptedException {
		// The old activity is destroyed before the new one is built, so the new one must read
		// profiles back from storage.
		controller.pause().stop().destroy();
		return launch();
	}

	static void pick(MainActivity activity, int position) throws InterruptedException {
		activity.spinner.setSelection(position);
		// settle(() -> true) returns after exactly one round: 50 ms of sleep and 50 ms of looper
		// time.
		Start.settle(() -> true);
	}

	// types the name, unless null, in the open profile dialog and presses Ok
	static void confirm(String name) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With null the field keeps the text the dialog opened with, which the refusal test
		// submits as is.
		if (name != null)
			Start.nameField(dialog).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle(() -> true);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void add(MainActivity activity, String dns1, String name) throws InterruptedException {
		activity.edDNS1.setText(dns1);
		activity.btnadd.performClick();
		confirm(name);
	}

	/**
	 * Adds Home, restarts so it is loaded from storage, and selects position 0, where the newest
	 * profile sits.
	 */
	MainActivity withProfileHome() throws InterruptedException {
		MainActivity activity = launch();
		add(activity, "10.0.0.1", "Home");
		activity = restart();
		pick(activity, 0);
		return activity;
	}

	static void apply(MainActivity activity) throws InterruptedException {
		activity.btnapply.performClick();
		// Waits until apply is enabled again after the click, for about 15 s at most.
		Start.settle(() -> activity.btnapply.isEnabled());
	}

	static String getprop(String name) {
		return Shell.SH.run("getprop " + name).get(0);
	}

	@Before
	public void stockPhone() throws IOException {
		// Launch is expected to show these two addresses and to select Quad9 for them.
		phone(false, "9.9.9.9", "149.112.112.112");
	}

	@Test
	public void startShowsThePhonesDNSAndItsProfile() throws InterruptedException {
		MainActivity activity = launch();
		assertEquals("9.9.9.9", activity.edDNS1.getText().toString());
		assertEquals("149.112.112.112", activity.edDNS2.getText().toString());
		assertEquals("Quad9", activity.spinner.getSelectedItem());
		// Four profiles exist before any is added; later tests use this count to show nothing was
		// stored.
		assertEquals(4, activity.spinner.getCount());
		assertTrue(activity.btnapply.isEnabled());
	}

	@Test
	public void pickingAProfileShowsItsAddresses() throws InterruptedException {
		MainActivity activity = launch();
		pick(activity, 0);
		assertEquals("8.8.8.8", activity.edDNS1.getText().toString());
		assertEquals("8.8.4.4", activity.edDNS2.getText().toString());
	}

	@Test
	public void addedProfilesComeFirstAndStayAfterARestart() throws InterruptedException {
		MainActivity activity = launch();
		add(activity, "10.0.0.1", "Home");
		assertEquals("Insert DNS profile successfully", ShadowToast.getTextOfLatestToast());
		add(activity, "10.0.0.2", "Work");
		// Each new profile goes in front: Home and then Work gives Work, Home, Google, and the
		// selection moves to the newest.
		assertEquals(Arrays.asList("Work", "Home", "Google"), activity.dns_nameList.subList(0, 3));
		assertEquals(0, activity.spinner.getSelectedItemPosition());

		activity = restart();
		assertEquals(Arrays.asList("Work", "Home", "Google"), activity.dns_nameList.subList(0, 3));
		assertEquals(Arrays.asList("10.0.0.2", "10.0.0.1"), activity.dns_primaryList.subList(0, 2));
	}

	@Test
	public void editingAProfileKeepsTheChange() throws InterruptedException {
		MainActivity activity = withProfileHome();
		activity.edDNS2.setText("10.0.0.9");
		activity.btnupdate.performClick();
		// The typed secondary address and the new name land on the same row: after restart Office
		// stands where Home was, with no extra entry.
		confirm("Office");
		assertEquals("Office", activity.spinner.getSelectedItem());

		activity = restart();
		assertEquals(Arrays.asList("Office", "Google"), activity.dns_nameList.subList(0, 2));
		assertEquals("10.0.0.9", activity.dns_secondaryList.get(0));
	}

	@Test
	public void removingAProfileDeletesIt() throws InterruptedException {
		MainActivity activity = withProfileHome();
		activity.btnremove.performClick();
		confirm(null);
		assertEquals("Delete DNS profile successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Google", activity.spinner.getItemAtPosition(0));

		// the read-back of an apply moves the selection while the dialog is open
		add(activity, "10.0.0.1", "Home");
		// Remove opens its dialog while apply is still pending and Home is selected; once apply is
		// enabled the selection reads Quad9.
		activity.btnapply.performClick();
		activity.btnremove.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Start.settle(() -> activity.btnapply.isEnabled());
		assertEquals("Quad9", activity.spinner.getSelectedItem());
		// Confirming still deletes Home, the profile selected when the dialog opened, as Google at
		// 0 and four profiles after restart show.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle(() -> true);
		assertEquals("Google", activity.spinner.getItemAtPosition(0));

		assertEquals(4, restart().spinner.getCount());
	}

	@Test
	public void builtInProfilesAndTakenNamesAreRefused() throws InterruptedException {
		MainActivity activity = launch();
		activity.btnupdate.performClick();
		assertEquals("You can change your custom DNS only", dialogMessage());
		activity.btnremove.performClick();
		assertEquals("You can remove your custom DNS only!", dialogMessage());
		// Add with the dialog's own name is refused as taken.
		activity.btnadd.performClick();
		confirm(null);
		assertTrue(dialogMessage().contains("already existed"));
		assertEquals(4, restart().spinner.getCount());
	}

	@Test
	public void applyOnARootedPhoneSetsItsDNS() throws InterruptedException, IOException {
		phone(true, "9.9.9.9", "149.112.112.112");
		MainActivity activity = launch();
		// Position 1 is Cloudflare, whose two addresses apply writes to the properties, and the
		// selection stays on it.
		pick(activity, 1);
		apply(activity);
		assertEquals("1.1.1.1", getprop("net.dns1"));
		assertEquals("1.0.0.1", getprop("net.dns2"));
		assertEquals("DNS changes successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals("Cloudflare", activity.spinner.getSelectedItem());

		activity.edDNS1.setText("10.0.0.1");
		// Typed text is written as given, even a value with a quote and a space, and reads back
		// unchanged.
		activity.edDNS2.setText("it's 2");
		apply(activity);
		assertEquals("10.0.0.1", getprop("net.dns1"));
		assertEquals("it's 2", getprop("net.dns2"));
	}

	@Test
	public void applyOnAStockPhoneAsksForRoot() throws InterruptedException {
		MainActivity activity = launch();
		pick(activity, 0);
		apply(activity);
		// Without root the property keeps its value and a Root required dialog appears, whose
		// positive button starts a view of a page about rooting.
		assertEquals("9.9.9.9", getprop("net.dns1"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Root required!", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle(() -> true);
		assertEquals("http://en.wikipedia.org/wiki/Rooting_(Android_OS)",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void speedTestShowsTheSpeedAndTheBackKeyStopsIt() throws Exception {
		// Mirror.start serves the download on local port 80; stopping it in finally leaves no
		// server there for later tests.
		HttpServer mirror = Mirror.start(80);
		try {
			MainActivity activity = launch();
			activity.btnTrafficStats.performClick();
			assertEquals("Stop", activity.btnTrafficStats.getText().toString());
			// While the test runs the button reads Stop and apply is off; the header then shows
			// the speed in Kb/s with two decimals.
			assertFalse(activity.btnapply.isEnabled());
			Start.settle(() -> activity.headerText.getText().toString().startsWith("Download speed"));
			assertTrue(activity.headerText.getText().toString().matches("Download speed: \\d+\\.\\d\\d Kb/s"));
			// When the download ends that text goes to a toast, and header, button and apply
			// return to their idle state.
			Start.settle(() -> !activity.running);
			assertTrue(ShadowToast.getTextOfLatestToast().matches("Download speed: \\d+\\.\\d\\d Kb/s"));
			assertEquals("Root DNS Settings", activity.headerText.getText().toString());
			assertEquals("Speed test", activity.btnTrafficStats.getText().toString());
			assertTrue(activity.btnapply.isEnabled());

			// A second run is started, and the back key ends it at once and finishes the activity.
			activity.btnTrafficStats.performClick();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(activity.running);
			assertTrue(activity.isFinishing());
		} finally {
			mirror.stop(0);
		}
	}

	@Test
	public void speedTestWithoutAMirrorCannotConnect() throws InterruptedException {
		MainActivity activity = launch();
		activity.btnTrafficStats.performClick();
		// With nothing listening on the port the run ends with a connection toast and apply
		// enabled again.
		Start.settle(() -> !activity.running);
		assertEquals("Can't connect to your network!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.btnapply.isEnabled());
	}

	@Test
	public void menuSharesTheAppAndRatesItInTheStore() throws InterruptedException {
		MainActivity activity = launch();
		activity.findViewById(R.id.header_left_btn).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Share app", menu.getItem(0).getTitle());
		assertEquals(3, menu.size());

		// Share starts a chooser wrapping a plain-text send whose text ends with the app's store
		// id.
		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Choose an app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=htmt.rootdnssettings"));

		// The second item asks first; its positive button thanks the user and opens the app's
		// market page.
		shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle(() -> true);
		assertEquals("Thank you very much!", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=htmt.rootdnssettings", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bannerShowsOnlyWhenOnline() throws InterruptedException {
		MainActivity activity = launch();
		// Online, Globals records the banner as created and holds the very view in the layout.
		assertTrue(Globals.hasCreated);
		assertSame(Globals.adView, activity.findViewById(R.id.adView));

		controller.pause().stop().destroy();
		// With the active network cleared before relaunch, the layout has vsHeader and no banner
		// view.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity = launch();
		assertFalse(Globals.hasCreated);
		assertNotNull(activity.findViewById(R.id.vsHeader));
		assertNull(activity.findViewById(R.id.adView));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void profilesLiveOnExternalStorageAndDpFollowTheDensity() throws InterruptedException {
		MainActivity activity = launch();
		assertTrue(new File(Globals.getTMHTDir() + "HTMT-DNS").exists());
		// hdpi has density 1.5, so 3 dp is 4.5 pixels; the expected 5 shows the result is rounded,
		// not cut to 4.
		assertEquals(5, Globals.DPToPixel(activity, 3));
	}
}
