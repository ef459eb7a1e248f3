/*
 * Times a meeting and shows its running cost, recomputed each second as head count times elapsed
 * hours times the per-person rate. loadPrefs reads the settings from the default shared
 * preferences, and four digit wheels let the user set the head count before starting. The
 * Start/Stop and Pause buttons create and cancel a java.util.Timer whose one-second task passes
 * Timer_Tick to the UI thread. Timer_Tick writes display strings into fields that setUIState and
 * the email button reuse later. The timerRunning and timerPaused flags decide which views
 * setUIState shows, and an ad banner follows the prefDisableAds setting.
 */
package com.renroZo.meetingCostTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MeetingCostTimer extends Activity {

	private Timer myTimer;
	private long startTime; // Time the timer started
	private long startPauseTime; // Time the timer paused
	/**
	 * Elapsed time is now minus startTime minus this sum; each resume adds the pause that just
	 * ended, and each new start resets it to zero.
	 */
	private long pausedTime; // Total time timer has been paused for
	/**
	 * Set from the preference by loadPrefs, then replaced by the wheel digits when timing starts.
	 */
	private double peopleCount;
	/**
	 * Acts as a rate per person per hour, because Timer_Tick multiplies it by elapsed hours.
	 */
	private double perPersonCost;
	private String currencySymbolPref;
	private boolean prefixSymbolPref;
	/**
	 * Records whether the banner was last requested shown, so showAds acts only when the request
	 * changes.
	 */
	private boolean showingAds;
	private AdView adView;

	/**
	 * Stays true while paused; timerPaused only has meaning while this is true.
	 */
	private boolean timerRunning = false;
	private boolean timerPaused = false;
	/**
	 * Stays empty until the first tick, so setUIState can tell a screen that has never been
	 * started from one stopped after a run.
	 */
	private String displayTimeString = "";
	private String displayPeopleString = "";
	private String displayCostPerPersonString = "";
	private String displayCostString = "";
	private String emailAddressPref = "";

	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.d(TAG, "onCreate");
		// Must run before setupView, because setWheelPositions reads peopleCount.
		loadPrefs();
		setupView();

		// Cleared so that showAds(true) takes its loading branch on a fresh activity.
		showingAds = false;
		showAds(!prefs.getBoolean("prefDisableAds", false));
	}

	@Override
	public void onDestroy() {
		if (showingAds) {
			adView = (AdView) this.findViewById(R.id.adView);
			adView.destroy();
			showingAds = false;
		}
		// Cancelling stops the timer thread from posting further ticks once the activity is gone.
		if (timerRunning) {
			myTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (showingAds && adView != null) {
			adView.pause();
			Log.d(TAG, "ads paused");
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.d(TAG, "onResume");

		// An ad that is already showing is only resumed; otherwise showAds brings the banner in
		// line with the current setting.
		if (showingAds && adView != null && !prefs.getBoolean("prefDisableAds", false)) {
			adView.resume();
			Log.d(TAG, "Ads resumed");
		} else {
			showAds(!prefs.getBoolean("prefDisableAds", false));
		}

		// loadPrefs overwrites peopleCount with the preference, so during a run the count taken
		// from the wheels is saved here and put back after a visit to the settings screen.
		double oldPeopleCount = peopleCount;
		loadPrefs();

		// restore peoplecount on return if timer is running
		if (timerRunning)
			peopleCount = oldPeopleCount;

		setUIState();
		setWheelPositions();
	}

	/**
	 * Loads a new ad request only on a change from hidden to shown, hides the banner on a change
	 * from shown to hidden, and also hides a banner that is still visible when no ads are wanted.
	 */
	public void showAds(boolean show) {
		Log.d(TAG, "showAds(" + String.valueOf(show) + ")");
		adView = (AdView) this.findViewById(R.id.adView);

		if (show && !showingAds) {
			adView.setEnabled(true);
			adView.setVisibility(View.VISIBLE);

		    AdRequest adRequest = new AdRequest.Builder()
		      .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		      .build();

		    // Start loading the ad in the background.
		    adView.loadAd(adRequest);
		    Log.d(TAG, "Ads started");
		}

		if (!show && showingAds) {
			adView.setEnabled(false);
			adView.setVisibility(View.GONE);
			Log.d(TAG, "Ads disabled");
		}

		if (!show && adView.getVisibility() == View.VISIBLE) {
			adView.setVisibility(View.GONE);
		}
		showingAds = show;
	}

	public void setupView() {

		Log.d(TAG, "setupView");

		setContentView(R.layout.main);
		// Emails the four result lines of the last run through a chooser; with a blank address it
		// shows an error toast instead.
		Button buttonEmail = (Button) findViewById(R.id.emailButton);
		buttonEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Resources res = getResources();

				if (!"".equals(emailAddressPref)) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddressPref });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
					emailIntent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							displayTimeString + "\n" + displayPeopleString + "\n" + displayCostPerPersonString + "\n"
									+ displayCostString);
					startActivity(Intent.createChooser(emailIntent, res.getString(R.string.text_send_email)));
				} else {
					Toast.makeText(getBaseContext(), res.getString(R.string.text_error_email_blank), Toast.LENGTH_LONG).show();
				}

			}
		});

		Button buttonStartStop = (Button) findViewById(R.id.startStopButton);
		buttonStartStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				WheelView people_one = (WheelView) findViewById(R.id.people_one);
				WheelView people_ten = (WheelView) findViewById(R.id.people_ten);
				WheelView people_hun = (WheelView) findViewById(R.id.people_hun);
				WheelView people_thou = (WheelView) findViewById(R.id.people_thou);

				// Stop: if stopped while paused, the open pause interval is closed into
				// pausedTime.
				if (timerRunning) {
					myTimer.cancel();

					if (timerPaused) {
						Time now = new Time();
						now.setToNow();
						long stopPauseTime = now.toMillis(true);
						pausedTime += (stopPauseTime - startPauseTime);
					}

					Log.d(TAG, "Timer Stopped");
				} else {
					// Rebuild peopleCount from the wheels
					peopleCount = 0;
					peopleCount += people_one.getCurrentItem();
					peopleCount += people_ten.getCurrentItem() * 10;
					peopleCount += people_hun.getCurrentItem() * 100;
					peopleCount += people_thou.getCurrentItem() * 1000;

					Time now = new Time();
					now.setToNow();
					startTime = now.toMillis(true);
					myTimer = new Timer();
					// A delay of 0 makes the first tick run at once, and further ticks follow
					// every 1000 ms.
					myTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							TimerMethod();
						}
					}, 0, 1000);

					timerPaused = false;
					pausedTime = 0;
					Log.d(TAG, "Timer Started");
				}

				// Toggled only after the branch, so the branch above tests the state from before
				// the click.
				timerRunning = !timerRunning;
				setUIState();

			}
		});

		Button buttonPause = (Button) findViewById(R.id.pauseButton);
		buttonPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!timerPaused) {
					Time now = new Time();
					now.setToNow();
					startPauseTime = now.toMillis(true);
					// A cancelled java.util.Timer cannot schedule tasks again, so the resume
					// branch creates a new one.
					myTimer.cancel();
					Log.d(TAG, "Timer Paused");
				} else {
					Time now = new Time();
					now.setToNow();
					long stopPauseTime = now.toMillis(true);
					// E.g. pausing for 30 s adds 30000 ms, which Timer_Tick subtracts from the
					// elapsed time.
					pausedTime += (stopPauseTime - startPauseTime);
					myTimer = new Timer();
					myTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							TimerMethod();
						}
					}, 0, 1000);
					Log.d(TAG, "Timer UnPaused");
				}
				timerPaused = !timerPaused;
				setUIState();
			}
		});

		this.setWheelPositions();
		this.setUIState();
	}

	/**
	 * Splits peopleCount into decimal digits, e.g. 1234 sets thou 1, hun 2, ten 3, one 4; only the
	 * lowest four digits can be shown.
	 */
	private void setWheelPositions() {
		initWheel(R.id.people_one, (int) peopleCount % 10 / 1);
		initWheel(R.id.people_ten, (int) peopleCount % 100 / 10);
		initWheel(R.id.people_hun, (int) peopleCount % 1000 / 100);
		initWheel(R.id.people_thou, (int) peopleCount % 10000 / 1000);
	}

	/**
	 * While running, hides the wheels and shows the results with their display settings. When
	 * stopped, shows the wheels, and shows the results only if a run has produced a time string.
	 * The email button appears only after a run has stopped.
	 */
	private void setUIState() {

		Log.d(TAG, "setUIState");

		Button buttonStartStop = (Button) findViewById(R.id.startStopButton);
		Button buttonPause = (Button) findViewById(R.id.pauseButton);
		WheelView people_one = (WheelView) findViewById(R.id.people_one);
		WheelView people_ten = (WheelView) findViewById(R.id.people_ten);
		WheelView people_hun = (WheelView) findViewById(R.id.people_hun);
		WheelView people_thou = (WheelView) findViewById(R.id.people_thou);
		TextView peopleText = (TextView) findViewById(R.id.peopleText);
		Button buttonEmail = (Button) findViewById(R.id.emailButton);
		TextView displayTime = (TextView) findViewById(R.id.displayTime);
		TextView displayPeople = (TextView) findViewById(R.id.displayPeople);
		TextView displayCostPerPerson = (TextView) findViewById(R.id.displayCostPerPerson);
		TextView displayCost = (TextView) findViewById(R.id.displayCost);
		Resources res = getResources();

		if (timerPaused) {
			buttonPause.setText(res.getString(R.string.button_resume));
		} else {
			buttonPause.setText(res.getString(R.string.button_pause));
		}

		if (timerRunning) {
			// Timer started or paused

			// hide input wheels
			people_one.setVisibility(View.GONE);
			people_ten.setVisibility(View.GONE);
			people_hun.setVisibility(View.GONE);
			people_thou.setVisibility(View.GONE);
			peopleText.setVisibility(View.GONE);

			buttonPause.setVisibility(View.VISIBLE);
			buttonStartStop.setText(res.getString(R.string.button_stop));
			// Set text views visibility and fonts
			setDisplayPref("TimePref", R.id.displayTime);
			setDisplayPref("PeoplePref", R.id.displayPeople);
			setDisplayPref("CostPerPersonPref", R.id.displayCostPerPerson);
			setDisplayPref("CostPref", R.id.displayCost);
		} else {
			// Timer stopped
			if (displayTimeString == "") {
				// Stopped from new
				displayTime.setVisibility(View.GONE);
				displayPeople.setVisibility(View.GONE);
				displayCostPerPerson.setVisibility(View.GONE);
				displayCost.setVisibility(View.GONE);
			} else {
				// Stopped from started or paused

				setDisplayPref("TimePref", R.id.displayTime);
				setDisplayPref("PeoplePref", R.id.displayPeople);
				setDisplayPref("CostPerPersonPref", R.id.displayCostPerPerson);
				setDisplayPref("CostPref", R.id.displayCost);
			}
			people_one.setVisibility(View.VISIBLE);
			people_ten.setVisibility(View.VISIBLE);
			people_hun.setVisibility(View.VISIBLE);
			people_thou.setVisibility(View.VISIBLE);
			peopleText.setVisibility(View.VISIBLE);
			buttonStartStop.setText(res.getString(R.string.button_start));
			buttonPause.setVisibility(View.GONE);
		}
		displayTime.setText(displayTimeString);
		displayPeople.setText(displayPeopleString);
		displayCostPerPerson.setText(displayCostPerPersonString);
		displayCost.setText(displayCostString);

		// Email is offered only for a finished run, not during one.
		if (displayTimeString != "" && !timerRunning) {
			buttonEmail.setVisibility(View.VISIBLE);
		} else {
			buttonEmail.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds preference keys from the name, e.g. "TimePref" reads displayTimePref and
	 * fontSizeTimePref. The font size is stored as text, defaults to "12" and is parsed with
	 * Float.valueOf.
	 */
	private void setDisplayPref(String prefString, int viewId) {
		TextView tv = (TextView) findViewById(viewId);
		if (prefs.getBoolean("display" + prefString, true)) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		String fontSizeString = prefs.getString("fontSize" + prefString, "12");
		tv.setTextSize(Float.valueOf(fontSizeString));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged");
	}

	static final String TAG = "MeetingCostTimer";

	/**
	 * Each wheel offers the digits 0 to 9 and wraps, so scrolling past 9 returns to 0.
	 */
	private void initWheel(int id, int set) {
		WheelView wheel = (WheelView) findViewById(id);
		wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		wheel.setCurrentItem(set);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	/**
	 * Reads the settings, applies the keep-screen-on flag, and parses the numeric settings. An
	 * unparsable value falls back to 8 people or a cost of 20 and shows a toast quoting the bad
	 * text.
	 */
	private void loadPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean awakePref = prefs.getBoolean("awakePref", false);
		prefixSymbolPref = prefs.getBoolean("prefixSymbolPref", true);
		currencySymbolPref = prefs.getString("currencySymbolPref", "$");
		emailAddressPref = prefs.getString("emailAddressPref", "");

		Resources res = getResources();

		if (awakePref) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		try {
			// Integer.parseInt rejects decimals, so "8.5" also falls back to 8.
			peopleCount = Integer.parseInt(prefs.getString("peopleCountPref", "8"));
		} catch (Exception e) {
			Toast.makeText(
					getApplicationContext(),
					res.getString(R.string.text_error) + " " + res.getString(R.string.pref_peopleCountPref_title) + " ["
							+ prefs.getString("peopleCountPref", "8") + "] " + res.getString(R.string.text_is_not_a_number),
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "getString peopleCountPref failed: " + e.getMessage());
			peopleCount = 8;
		}

		try {
			perPersonCost = Double.parseDouble(prefs.getString("costPerPersonPref", "20"));
		} catch (Exception e) {
			Toast.makeText(
					getApplicationContext(),
					res.getString(R.string.text_error) + " " + res.getString(R.string.pref_costPerPersonPref_title) + " ["
							+ prefs.getString("costPerPersonPref", "20") + "] "
							+ res.getString(R.string.text_is_not_a_number), Toast.LENGTH_LONG).show();
			Log.d(TAG, "getString costPerPersonPref failed: " + e.getMessage());
			perPersonCost = 20;
		}

		Log.d(TAG, "Prefs loaded");
	}

	/**
	 * Runs on the Timer's background thread; views may only be changed on the UI thread, so the
	 * work is posted there.
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			Time now = new Time();
			now.setToNow();
			// E.g. 3725000 ms gives 3725 s, which splits into hours 1, minutes 2 and seconds 5,
			// padded to 01, 02 and 05.
			double timeDiffMillis = now.toMillis(true) - startTime - pausedTime;
			double time = timeDiffMillis / 1000;
			String seconds = Integer.toString((int) (time % 60));
			String minutes = Integer.toString((int) ((time % 3600) / 60));
			String hours = Integer.toString((int) (time / 3600));

			// pad 0 for single digits
			for (int i = 0; i < 2; i++) {
				if (seconds.length() < 2)
					seconds = "0" + seconds;
				if (minutes.length() < 2)
					minutes = "0" + minutes;
				if (hours.length() < 2)
					hours = "0" + hours;
			}

			Resources res = getResources();

			// Set the time display strings
			displayTimeString = res.getString(R.string.text_time) + ": " + hours + " " + res.getString(R.string.text_hours)
					+ " " + minutes + " " + res.getString(R.string.text_mins) + " " + seconds + " "
					+ res.getString(R.string.text_secs);

			// E.g. 8 people for 0.5 h at 20 per hour gives a cost of 80.
			double hoursNum = (timeDiffMillis / 1000 / 60 / 60);
			double cost = (peopleCount * hoursNum * perPersonCost);
			displayPeopleString = res.getString(R.string.text_people) + ": " + String.valueOf((int) peopleCount);
			displayCostPerPersonString = res.getString(R.string.text_cost_per_person) + ": "
					+ formatCurrency(perPersonCost);
			displayCostString = res.getString(R.string.text_cost) + ": " + formatCurrency(cost);

			// Find the TextViews
			TextView displayTime = (TextView) findViewById(R.id.displayTime);
			displayTime.setText(displayTimeString);
			TextView displayPeople = (TextView) findViewById(R.id.displayPeople);
			displayPeople.setText(displayPeopleString);
			TextView displayCostPerPerson = (TextView) findViewById(R.id.displayCostPerPerson);
			displayCostPerPerson.setText(displayCostPerPersonString);
			TextView displayCost = (TextView) findViewById(R.id.displayCost);
			displayCost.setText(displayCostString);

		}
	};

	/**
	 * Truncates toward zero to whole cents before formatting, e.g. 12.349 becomes 1234 cents, then
	 * "12.34", then "$12.34" as a prefix or "12.34$" as a suffix.
	 */
	public String formatCurrency(double value) {
		DecimalFormat dec = new DecimalFormat("0.00");
		String costString = dec.format((int) (value * 100) / (double) 100);

		// handle symbol prefix or suffix
		if (prefixSymbolPref)
			costString = currencySymbolPref + costString;
		else
			costString += currencySymbolPref;

		return costString;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the preferences item starts anything, but every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.menuPrefs:
			Intent i = new Intent(MeetingCostTimer.this, Preferences.class);
			startActivity(i);
			Log.d(TAG, "MenuPrefs starting Prefs");
			break;
		}
		return true;
	}
}
