/*
 * Holds the launch and wait helpers that MainActivityTest also uses, and a start test that replays
 * -Dsteps on one activity. After each step it runs the looper until the activity is finishing or
 * idle, printing each new title on the way, then reports new dialogs, started intents, the toast
 * and the screen.
 */
package htmt.rootdnssettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app: launches MainActivity, lets the current DNS be read and prints the screen. Steps in
 * -Dsteps, comma separated, act on it: a view id clicks it, id=text types into it, pick=N selects
 * profile N, menu=N picks menu item N, name=text types the dialog's name, ok presses the dialog's
 * first button, back presses the back key, restart starts the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final int[] BUTTONS = { R.id.btnadd, R.id.btnedit, R.id.btnremove, R.id.btnapply, R.id.btntrafficstats };

	// runs the main thread, its clock never ahead of the real one, until done holds
	static void settle(BooleanSupplier done) throws InterruptedException {
		// done is first checked after a round, so settle(() -> true) waits one round; after 300
		// rounds, about 15 s, it returns even if done never held, leaving failure to the caller's
		// asserts.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean())
				return;
		}
	}

	static MainActivity ready(ActivityController<MainActivity> controller) throws InterruptedException {
		// The tests take apply becoming enabled as the end of launch.
		MainActivity activity = controller.setup().get();
		settle(() -> activity.btnapply.isEnabled());
		return activity;
	}

	// the name field of the add or edit dialog
	static TextView nameField(AlertDialog dialog) {
		// Takes the first child of the dialog's custom view, so the name field must come first
		// there.
		return (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
	}

	@Test
	public void start() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = ready(controller);
		System.out.println(screen(activity));
		// With no -Dsteps the split gives one empty step, skipped below, so only the first screen
		// prints.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			// The limit of 2 keeps later = signs in the text: name=a=b types a=b.
			String[] kv = step.split("=", 2);
			// Taken before the step, so ok and name act on the dialog already open and the check
			// after waiting reports only one the step opened.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (step.equals("restart")) {
				controller.pause().stop().destroy();
				activity = ready(controller = Robolectric.buildActivity(MainActivity.class));
			} else if (step.equals("ok"))
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			else if (step.equals("back"))
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else if (kv[0].equals("menu")) {
				// menu=1 clicks the second item, as positions count from 0.
				activity.openOptionsMenu();
				shadowOf(activity).clickMenuItem(shadowOf(activity).getOptionsMenu().getItem(Integer.parseInt(kv[1])).getItemId());
			} else if (kv[0].equals("pick"))
				activity.spinner.setSelection(Integer.parseInt(kv[1]));
			else if (kv[0].equals("name"))
				nameField(dialog).setText(kv[1]);
			else {
				// Any other key is a view id name such as btnapply: with =text it types, otherwise
				// it clicks.
				View view = activity.findViewById(activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName()));
				if (kv.length > 1)
					((TextView) view).setText(kv[1]);
				else
					view.performClick();
			}
			System.out.println("> " + step);
			MainActivity shown = activity;
			// shown is final and header a one-slot array, so the lambda can read the activity and
			// update the last printed title.
			CharSequence[] header = { shown.headerText.getText() };
			settle(() -> {
				if (!shown.headerText.getText().equals(header[0]))
					System.out.println("Title: " + (header[0] = shown.headerText.getText()));
				// Back ends the wait once the activity is finishing; otherwise it waits until
				// nothing runs and apply is enabled.
				return shown.isFinishing() || !shown.running && shown.btnapply.isEnabled();
			});
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
				Intent sent = started.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("Started: " + started.toUri(0) + (sent == null ? "" : " sending " + sent.toUri(0)));
			}
			if (ShadowToast.getLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			// Clearing toasts keeps one step's toast from being printed again after the next.
			ShadowToast.reset();
			System.out.println(activity.isFinishing() ? "(closed)" : screen(activity));
		}
	}

	/**
	 * Puts the selected profile in brackets, as in Profiles: Google [Cloudflare], and marks
	 * disabled buttons.
	 */
	static String screen(MainActivity activity) {
		StringBuilder s = new StringBuilder("Title: " + activity.headerText.getText() + "\nProfiles:");
		for (int i = 0; i < activity.spinner.getCount(); i++) {
			String name = " " + activity.spinner.getItemAtPosition(i);
			s.append(i == activity.spinner.getSelectedItemPosition() ? " [" + name.trim() + "]" : name);
		}
		s.append("\nDNS1: " + activity.edDNS1.getText() + "\nDNS2: " + activity.edDNS2.getText() + "\nButtons:");
		for (int id : BUTTONS) {
			Button button = activity.findViewById(id);
			s.append(" [" + button.getText() + (button.isEnabled() ? "]" : " (disabled)]"));
		}
		return s.append("\nBanner: " + (activity.findViewById(R.id.adView) != null ? "shown" : "none")).toString();
	}
}
