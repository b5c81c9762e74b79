/*
 * Lets the user pick, add, edit and delete DNS profiles and apply the chosen pair to the net.dns1
 * and net.dns2 properties through a root shell, plus a download-speed monitor. Profiles live in
 * four parallel lists: custom rows loaded from the database come first, built-in rows from
 * resource arrays follow, and customDNSCount marks the boundary that decides which rows can be
 * changed. The add, edit and remove buttons open confirmDNSDlg, whose callback writes the database
 * first and then updates the lists and adapter. Applying runs SetDNSTask, which chains
 * SetCurrentDNSTask to read the properties back and re-enable the apply button. The speed test
 * runs DownloadImage against mirror files while mRunnable samples TrafficStats every second.
 */
package htmt.rootdnssettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import htmt.rootdnssettings.db.DNSDBHandler;
import htmt.rootdnssettings.db.DNSItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Chooses the layout and message that confirmDNSDlg builds: ADD and EDIT show name and address
	 * fields, DELETE shows only a question.
	 */
	enum DNSAction {
		ADD, DELETE, EDIT
	};

	/**
	 * Menu item ids; they must stay distinct so the switch in onOptionsItemSelected can route each
	 * entry.
	 */
	private static final int SENDLINK_EMAIL_ID = 2;
	private static final int RATING_ID = 14;
	private static final int MYAPPS_ID = 15;

	Spinner spinner;
	Button btnadd, btnupdate, btnapply, btnremove, btnTrafficStats;
	EditText edDNS1, edDNS2;
	Utilities util = new Utilities();
	TextView headerText;
	boolean updatereq = false;
	/**
	 * Spinner calls onItemSelected once when its adapter is first laid out; this flag swallows
	 * that call so the edit fields keep the values read back by SetCurrentDNSTask instead of row
	 * 0's addresses.
	 */
	boolean oncreating = true;
	/**
	 * Same index in the name, primary and secondary lists is one profile; dns_idList only holds
	 * ids for the custom rows at the front, so only indices below customDNSCount may be looked up
	 * in it.
	 */
	List<String> dns_nameList = null;
	List<String> dns_secondaryList = null;
	List<String> dns_primaryList = null;
	List<Long> dns_idList = null;
	private static final String DATABASE_NAME = "HTMT-DNS";
	/**
	 * Number of custom rows at the start of the lists; add, delete and the database load keep it
	 * equal to the size of dns_idList.
	 */
	private int customDNSCount = 0;
	private Handler mHandler = new Handler();
	/**
	 * Baseline byte count and start time, set in startDownload and read by mRunnable on each tick.
	 */
	private long mStartRX = 0;
	long BeforeTime;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, SENDLINK_EMAIL_ID, Menu.NONE, R.string.shareapp);

		menu.add(Menu.NONE, RATING_ID, Menu.NONE, R.string.menu_rating);
		menu.add(Menu.NONE, MYAPPS_ID, Menu.NONE, R.string.menu_myapps);

		return true;
	}

	/**
	 * Opens the share chooser, the publisher page, or a rating dialog whose positive button opens
	 * this package's store page. The super result is returned for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		int which = item.getItemId();
		if (!item.hasSubMenu()) {
			switch (which) {
			case SENDLINK_EMAIL_ID:
				sendemail();
				break;
			case MYAPPS_ID:
				gotomyapps();
				break;
			case RATING_ID: {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.app_name)
						.setMessage(R.string.isituseful)
						.setPositiveButton(R.string.give5star,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										Toast.makeText(
												getApplicationContext(),
												R.string.thankyouverymuch,
												Toast.LENGTH_LONG).show();
										gotomarket(getPackageName());
									}
								})
						.setNegativeButton(R.string.bad,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Toast.makeText(getApplicationContext(),
												R.string.thankyou,
												Toast.LENGTH_LONG).show();
									}
								}).show();
			}
				break;

			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tries the market: scheme first; if no activity can handle it, opens the same details page as
	 * a web URL instead.
	 */
	public void gotomarket(String appPackageName) {
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ appPackageName)));
		} catch (ActivityNotFoundException anf) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));

		}
	}

	/**
	 * Shares a newline plus the store link for this package, with the activity title as subject,
	 * through a chooser so the user picks the sending app.
	 */
	private void sendemail() {
		String data = "\n" + "http://play.google.com/store/apps/details?id="
				+ getPackageName();
		String mimeType = "text/plain";
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType(mimeType);
		mail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		mail.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		mail.putExtra(Intent.EXTRA_TEXT, data);
		startActivity(Intent.createChooser(mail, getResources().getString(R.string.chooseclientapp)));

	}

	/**
	 * Same market-then-web fallback as gotomarket, aimed at a publisher search instead of one
	 * package.
	 */
	public void gotomyapps() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:Sample-Publisher")));
		} catch (ActivityNotFoundException anf) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/developer?id=Sample-Publisher")));
		}
	}

	@Override
	protected void onResume() {
		// Activity is stored in Globals before setupads is called, and the returned flag is kept
		// in Globals.hasCreated.
		Globals.mainActivity = this;
		Globals.hasCreated = Globals.setupads();
		if (Globals.adView != null)
			Globals.adView.resume();

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title must be requested before setContentView, as Android requires; the header
		// layout set right after supplies header_text and header_left_btn found later in this
		// method.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header);

		Globals.mainActivity = this;
		headerText = findViewById(R.id.header_text);
		edDNS1 = findViewById(R.id.txtDNS1);
		edDNS2 = findViewById(R.id.txtDNS2);

		// dns name list
		dns_nameList = new ArrayList<String>();
		dns_secondaryList = new ArrayList<String>();
		dns_primaryList = new ArrayList<String>();
		dns_idList = new ArrayList<Long>();
		
		// Directory from Globals is joined to the database name with no separator added; with no
		// directory the bare name is used.
		String dbPath = Globals.getTMHTDir();
		if (dbPath != null)
			dbPath += DATABASE_NAME;
		else
			dbPath = DATABASE_NAME;
		// If opening or reading the database throws, customDNSCount is reset to 0, so every row
		// counts as built-in and remove and edit refuse all of them.
		try {
			Globals.db = new DNSDBHandler(this, dbPath);
			Globals.db.opendb();
			customDNSCount = Globals.db.getAllDNS(dns_nameList,
					dns_primaryList, dns_secondaryList, dns_idList);
		} catch (Exception e1) {
			customDNSCount = 0;
			Toast.makeText(getApplicationContext(), "Unable to open database file " + dbPath, Toast.LENGTH_LONG).show();
		}

		// Built-in profiles are appended after the custom rows; the three resource arrays must
		// have the same length and order so indices line up. No ids are added for them.
		dns_nameList.addAll(Arrays.asList(getResources().getStringArray(
				R.array.dnsname_array)));
		dns_secondaryList.addAll(Arrays.asList(getResources().getStringArray(
				R.array.dns_secondary_array)));
		dns_primaryList.addAll(Arrays.asList(getResources().getStringArray(
				R.array.dns_primary_array)));

		spinner = findViewById(R.id.spinner);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dns_nameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (oncreating) {
					oncreating = false;
				} else {
					// Copies the picked row's addresses into the edit fields, which are what
					// applyDNS and the add and edit dialogs read.
					String dns1 = dns_primaryList.get(pos);
					String dns2 = dns_secondaryList.get(pos);
					edDNS1.setText(dns1);
					edDNS2.setText(dns2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		btnremove = findViewById(R.id.btnremove);
		btnremove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = spinner.getSelectedItemPosition();
				if (pos < 0) return;
				
				// Only the custom rows at the front can be removed; a built-in row gets an
				// explanatory prompt.
				if (pos >= 0 && pos < customDNSCount) {
					confirmDNSDlg("", DNSAction.DELETE, new IDNSFunction() {
						@Override
						public void execute(String dnsname, String dns1,
								String dns2) {
							// The position captured when the button was clicked identifies the row,
							// even if the selection changes while the dialog is open.
							String msg;
							if (pos < 0) return;
							DNSItem item = new DNSItem(dnsname, dns1, dns2, "");
							// Safe lookup because pos is below customDNSCount, so the row has a
							// database id.
							item.setId(dns_idList.get(pos));
							// Lists change only after the database delete succeeds, and all four
							// are trimmed at the same index to keep them aligned and the boundary
							// one lower.
							if (Globals.db.deleteDNS(item)) {
								dns_nameList.remove(pos);
								dns_primaryList.remove(pos);
								dns_secondaryList.remove(pos);
								dns_idList.remove(pos);
								customDNSCount--;
								adapter.notifyDataSetChanged();
								msg = "Delete DNS profile successfully";
							} else
								msg = "Unable to delete the DNS profile";
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}

					});
				} else {
					AlertDialog.Builder dlg = promptDlg("You can remove your custom DNS only!");
					dlg.show();
				}
			}
		});
		
		btnadd = findViewById(R.id.btnadd);

		btnadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDNSDlg("DNS name", DNSAction.ADD, new IDNSFunction() {

					@Override
					public void execute(String dnsname, String dns1,
							String dns2) {
						String msg;
						
						// With pos -1 any existing row with this name, custom or built-in, counts
						// as a duplicate.
						if (!DNSExist(-1, dnsname)) {
							DNSItem item = new DNSItem(dnsname, dns1, dns2, "");
							// Negative id means the insert failed; on success the row goes in at
							// index 0 so custom rows stay ahead of built-ins before the count is
							// raised.
							long id = Globals.db.addDNS(item);
							if (id >= 0) {
								dns_nameList.add(0, dnsname);
								dns_primaryList.add(0, dns1);
								dns_secondaryList.add(0, dns2);
								dns_idList.add(0, id);
								adapter.notifyDataSetChanged();
								spinner.setSelection(0);
								customDNSCount++;
								msg = "Insert DNS profile successfully";
							} else
								msg = "Unable to insert the new DNS profile";
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
						else
							DNSExistedInfo();
					}

				});

			}
		});
		btnupdate = findViewById(R.id.btnedit);
		btnupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = spinner.getSelectedItemPosition();
				if (pos < 0) return;
				
				if (pos >= 0 && pos < customDNSCount) {
					confirmDNSDlg("DNS name", DNSAction.EDIT, new IDNSFunction() {
						@Override
						public void execute(String dnsname, String dns1,
								String dns2) {
							String msg;
							// Passing pos lets the row keep its own name: renaming row 2 to the
							// name it already has finds index 2, which equals pos, so it is not a
							// duplicate.
							if (!DNSExist(pos, dnsname)) {
								DNSItem item = new DNSItem(dnsname, dns1,
										dns2, "");
								item.setId(dns_idList.get(pos));
								// Row id is unchanged by an update, so dns_idList is left as is.
								if (Globals.db.updateDNS(item) >= 0) {
									dns_nameList.set(pos, dnsname);
									dns_primaryList.set(pos, dns1);
									dns_secondaryList.set(pos, dns2);
									adapter.notifyDataSetChanged();
									msg = "Update DNS profile successfully";
								} else
									msg = "Unable to update the DNS profile";
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
							} else
								DNSExistedInfo();
						}

					});
				} else {
					AlertDialog.Builder dlg = promptDlg("You can change your custom DNS only");
					dlg.show();
				}
			}
		});
		
		btnTrafficStats = findViewById(R.id.btntrafficstats);
		btnTrafficStats.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// running flag, set by startDownload and cleared by stopDownload, makes this
				// button toggle the speed test.
				if (running) stopDownload();
				else startDownload();

			}
		});


		// Starts reading the current properties in the background; fields, spinner row and the
		// apply button are set when that task finishes.
		Refresh();
		spinner = findViewById(R.id.spinner);

		btnapply = findViewById(R.id.btnapply);

		btnapply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDNS();
			}
		});

		ImageView v = findViewById(R.id.header_left_btn);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

	}

	interface IDNSFunction {
		void execute(String dnsname, String dns1, String dns2);
	}

	/**
	 * Name field starts with the selected row's name, capped at 19 characters; address fields
	 * start from the main edit fields, not from the row itself. For DELETE no view is attached, so
	 * the callback gets the row's name and two empty strings, and the delete relies only on the
	 * row id.
	 */
	private void confirmDNSDlg(String title, final DNSAction action,
			final IDNSFunction idns) {
		int pos = spinner.getSelectedItemPosition();
		if (pos < 0) return;
		
		final EditText ednsname = new EditText(this);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(19);
		ednsname.setFilters(FilterArray);
		ednsname.setText(dns_nameList.get(pos));
		String dns1 = edDNS1.getText().toString();
		String dns2 = edDNS2.getText().toString();
		String message = null;
		final EditText edns1 = new EditText(this);
		final EditText edns2 = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (action) {
		case ADD:
		case EDIT:
			edns1.setText(dns1);
			edns2.setText(dns2);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		            LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(15, 5, 15, 5);
			edns1.setLayoutParams(params);
			edns2.setLayoutParams(params);
			ednsname.setLayoutParams(params);

			LinearLayout lay = new LinearLayout(this);
			lay.setOrientation(LinearLayout.VERTICAL);
			
			lay.addView(ednsname);
			lay.addView(edns1);
			lay.addView(edns2);

			builder.setView(lay);
			if (action == DNSAction.ADD)
				message = "Insert New DNS Profile";
			else
				message = "Update DNS Profile";
			break;
		case DELETE:
			message = "Do you want to remove dns?\n DNS1=" + dns1 + "\n DNS2="
					+ dns2;
			break;
		}

		// Cancel passes a null listener, so it only dismisses the dialog and the callback never
		// runs.
		builder.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				idns.execute(ednsname.getText().toString(), edns1.getText()
						.toString(), edns2.getText().toString());
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Returns the builder unshown so callers decide when to call show; the OK listener does
	 * nothing beyond the default dismiss.
	 */
	private AlertDialog.Builder promptDlg(String msg) {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name).setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
	}

	// this class handles the DNS update task

	private class SetDNSTask extends AsyncTask<String, Void, Void> {

		List<String> r1 = null;
		List<String> r2 = null;

		@Override
		protected Void doInBackground(String... arg) {
			// Without root both results stay null, which onPostExecute treats as failure and
			// answers with the root prompt.
			if (Shell.SU.available()) {
				String dns1 = arg[0];
				String dns2 = arg[1];
				String cmd1 = "setprop net.dns1 " + shellQuote(dns1);
				String cmd2 = "setprop net.dns2 " + shellQuote(dns2);
				r1 = Shell.SU.run(cmd1);
				r2 = Shell.SU.run(cmd2);
			}
			return null;
		}

		// wraps the value in single quotes so the root shell takes it as one literal argument
		private String shellQuote(String value) {
			// Empty value is passed through unquoted, so the command ends with nothing after the
			// property name. Otherwise each quote is closed, escaped and reopened: a'b becomes
			// 'a'\''b'.
			if (value.isEmpty())
				return value;
			return "'" + value.replace("'", "'\\''") + "'";
		}

		public void openWebURL(String inURL) {
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
			startActivity(browse);
		}

		void showRootMsg() {
			new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Root required!")
					.setMessage(R.string.rootrequiredmsg)
					.setPositiveButton("Visit Wikipedia",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									openWebURL("http://en.wikipedia.org/wiki/Rooting_(Android_OS)");
								}
							})
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setNeutralButton("How to root",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									openWebURL("http://www.google.com.vn/#q=\"root\"+"
											+ Build.MANUFACTURER + " "
											+ Build.MODEL);
								}
							}).show();

		}

		@Override
		protected void onPostExecute(Void result) {
			// Both setprop runs must have returned a result for the change to be reported as done.
			if (r1 != null && r2 != null) {
				Toast.makeText(getApplicationContext(),
						"DNS changes successfully!", Toast.LENGTH_LONG).show();
			} else {
				showRootMsg();
			}
			// The properties are always read back afterwards, whether or not the set succeeded.
			// That task also re-enables the apply button, which applyDNS disabled.
			new SetCurrentDNSTask().execute();
		}
	}

	private class SetCurrentDNSTask extends
			AsyncTask<Void, Void, List<String>> {
		List<String> dns1 = new ArrayList<String>();
		List<String> dns2 = new ArrayList<String>();

		@Override
		protected List<String> doInBackground(Void... v) {
			// Runs without root; only the first output line of each getprop is used below.
			dns1 = Shell.SH.run("getprop net.dns1");
			dns2 = Shell.SH.run("getprop net.dns2");
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			String primary = dns1.get(0);
			edDNS1.setText(primary);
			edDNS2.setText(dns2.get(0));
			// Spinner moves to the first profile whose primary address matches; if none matches,
			// the selection stays where it was.
			int i = dns_primaryList.indexOf(primary);
			if (i >= 0)
				spinner.setSelection(i);
			btnapply.setEnabled(true);
		}
	}

	private class DownloadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... URL) {

			// Mirrors are tried in order and the loop stops at the first one read to the end, so
			// later ones only act as fallbacks.
			int count = URL.length;
			for (int i = 0; i < count; i++) {
				String imageURL = URL[i];
				downloadfile(imageURL);
				if (speedTestSuccess)
					break;
			}

			return null;
		}

		private void downloadfile(String imageURL) {
			InputStream input;

			try {
				// Shared flag starts true for each attempt and any IOException while opening,
				// reading or closing sets it false; the loop's final attempt decides the value
				// left behind.
				speedTestSuccess = true;
				URL url = new URL(imageURL);
				input = url.openStream();

				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;

					// Bytes are read and discarded; the download exists only to create traffic for
					// TrafficStats to count.
					while ((bytesRead = input.read(buffer)) != -1) {

					}

				} finally {
					input.close();
				}

			} catch (IOException e) {
				speedTestSuccess = false;
			}
		}

		@Override
		protected void onPostExecute(Void voidParam) {
			// Runs only when the task was not cancelled, as AsyncTask skips onPostExecute after
			// cancel; a failed last mirror gets a toast before the test is wound down.
			if (!speedTestSuccess)
				Toast.makeText(getApplicationContext(),
						"Can't connect to your network!", Toast.LENGTH_SHORT).show();
			stopDownload();
		}

	}

	/**
	 * Stops the task and the repeating tick, then restores the button, header and apply button.
	 * The toast reads the header before it is reset, so it shows the last measured speed; any
	 * exception here is swallowed.
	 */
	void stopDownload() {
		try {
			if (dl != null)
				dl.cancel(true);
			mHandler.removeCallbacks(mRunnable);
			running = false;
		
			btnTrafficStats.setText(getResources().getString(R.string.trafficstats));
			if (speedTestSuccess)
				Toast.makeText(getApplicationContext(), headerText.getText(), Toast.LENGTH_LONG).show();
			btnapply.setEnabled(true);
			headerText.setText(R.string.app_name);
		} catch (Exception e) {
			
		}
		
	}

	void startDownload() {
		mStartRX = TrafficStats.getTotalRxBytes();
		BeforeTime = System.currentTimeMillis();
		// getTotalRxBytes returns UNSUPPORTED on devices without the counters, and no test is
		// started then.
		if (mStartRX == TrafficStats.UNSUPPORTED) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage("Your device does not support traffic stat monitoring.");
			alert.show();
		} else {
			dl = new DownloadImage().execute(mURLs);
			// First sample comes one second after start; mRunnable reschedules itself, so only
			// removeCallbacks in stopDownload ends the loop.
			mHandler.postDelayed(mRunnable, 1000);
			running = true;
			btnTrafficStats.setText(getResources().getString(R.string.stop));
			btnapply.setEnabled(false);
		}

	}

	private final Runnable mRunnable = new Runnable() {
		public void run() {

			// getTotalRxBytes counts every byte received by the device, so other traffic during
			// the test is included in the rate.
			long TotalRxAfterTest = TrafficStats.getTotalRxBytes();

			long AfterTime = System.currentTimeMillis();

			// Milliseconds are divided in long arithmetic before the conversion to double: 2500 ms
			// gives 2.0 s.
			double TimeDifference = (AfterTime - BeforeTime) / 1000;

			// Byte delta is also reduced to whole KiB first: 3,145,728 bytes over 2 s gives 3072 /
			// 2 = 1536.00.
			double rxBPS = ((TotalRxAfterTest - mStartRX) / 1024)
					/ TimeDifference; // received KB per second.

			// Header is updated only once at least one whole KiB has arrived, so early ticks leave
			// it unchanged.
			if (((TotalRxAfterTest - mStartRX) / 1024) != 0) {
				headerText.setText("Download speed: "
						+ String.format("%.2f", rxBPS) + " Kb/s");
			}
			mHandler.postDelayed(mRunnable, 1000);
		}
	};

	boolean running = false;
	boolean speedTestSuccess = true;
	/**
	 * Handle of the running DownloadImage, kept so stopDownload can cancel it.
	 */
	AsyncTask<String, Void, Void> dl = null;

	private String[] mURLs = {
			"https://mirror1.example/wifitest/m100_hubble_4060.jpg",
			"https://mirror2.example/moodle/local/11m100_hubble_4060.jpg",
			"http://mirror3.example/m100_hubble_4060.jpg" };

	// check whether the input DNS is existed in the drop down list.
	private boolean DNSExist(int pos, String dnsname) {
		// Example: with names [Home, Open, Public], DNSExist(-1, "Open") is true, DNSExist(1,
		// "Open") is false, DNSExist(0, "Open") is true.
		int p = dns_nameList.indexOf(dnsname);
		boolean existed = p >= 0;
		if (pos >= 0) {
			existed = existed && p != pos;
		}
		return existed;
	}

	/**
	 * Only the first row with this primary address is checked: if rows 1 and 4 share a primary, a
	 * secondary matching only row 4 still yields -1.
	 */
	private int DNSExist(String dns1, String dns2) {
		int index = dns_primaryList.indexOf(dns1);
		boolean equal = (index >= 0 && dns_secondaryList.get(index).equals(
				dns2));
		if (!equal)
			index = -1;
		return index;
	}

	private void DNSExistedInfo() {
		String content = "The DNS profile is already existed in the system. Please change the DNS info then click on this button again.";
		AlertDialog.Builder dlg = promptDlg(content);

		dlg.show();
		return;
	}

	/**
	 * Apply stays disabled until SetCurrentDNSTask finishes, which blocks a second set while one
	 * is running; the values are taken from the edit fields at click time.
	 */
	protected void applyDNS() {
		btnapply.setEnabled(false);
		String s_dns1 = edDNS1.getText().toString();
		String s_dns2 = edDNS2.getText().toString();
		new SetDNSTask().execute(s_dns1, s_dns2);
	}

	private void Refresh() {
		new SetCurrentDNSTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing the flag first keeps stopDownload from showing the speed toast while the
			// activity closes.
			speedTestSuccess = false;
			stopDownload();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Ad view is destroyed and the ad references held in Globals are cleared along with this
		// activity.
		if (Globals.adView != null)
			Globals.adView.destroy();
		Globals.stub = null;
		Globals.adRequest = null;
		Globals.viewStub = null;
		Globals.adRequest = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Ad view is paused with the activity and resumed again in onResume.
		if (Globals.adView != null)
			Globals.adView.pause();
		super.onPause();
	}
}
