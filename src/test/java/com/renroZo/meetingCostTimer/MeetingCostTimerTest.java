package com.renroZo.meetingCostTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingCostTimerTest {

	/**
	 * Wheel ids run from the most significant digit down, so character 0 of a digit string maps to
	 * the thousands wheel, and wheels() reads back in the same order.
	 */
	private static final int[] WHEELS = { R.id.people_thou, R.id.people_hun, R.id.people_ten, R.id.people_one };

	/**
	 * Its default shared preferences are the store the tests edit before launching or resuming,
	 * and the activity picks them up from there.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch; it moves the activity through pause, resume, stop and destroy.
	 */
	private ActivityController<MeetingCostTimer> controller;
	private MeetingCostTimer activity;

	/** Starts the app as the launcher does. */
	private void launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start, resume and visible, so the views exist and the banner has
		// already been loaded and resumed before any click.
		controller = Robolectric.buildActivity(MeetingCostTimer.class, launcher).setup();
		activity = controller.get();
	}

	private SharedPreferences.Editor prefs() {
		// Each call returns a fresh editor, and nothing it holds takes effect until commit.
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	/** Applies changed settings as coming back from the settings screen does. */
	private void pauseAndResume() {
		// A pause straight into a resume, with no stop, is enough for the activity to reread the
		// settings.
		controller.pause().resume();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		// WheelView extends TextView here, so the wheels can be read this way too.
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
	}

	private String wheels() {
		String digits = "";
		for (int id : WHEELS) {
			// The current items are concatenated, so a default of eight people reads back as
			// "0008".
			digits += ((WheelView) view(id)).getCurrentItem();
		}
		return digits;
	}

	/** Turns the wheels to the digits, e.g. "0012". */
	private void setWheels(String digits) {
		// digits needs at least four characters or charAt throws. Subtracting '0' turns '1' into
		// 1, and an out-of-range index is ignored by a plain wheel or wrapped by a cyclic one.
		for (int i = 0; i < WHEELS.length; i++) {
			((WheelView) view(WHEELS[i])).setCurrentItem(digits.charAt(i) - '0');
		}
	}

	/** Moves the clock on, then waits for the timer's next tick to show it. */
	private void advanceAndTick(Duration duration) throws InterruptedException {
		// The text is taken before the clock moves, so the loop below can stop as soon as it
		// differs.
		String before = text(R.id.displayTime);
		ShadowSystemClock.advanceBy(duration);
		// The loop makes at most 50 tries of 100 ms. If the text never changes, for example while
		// paused or stopped, it runs out after about five seconds without failing, and the
		// frozen-result checks depend on that.
		for (int i = 0; i < 50 && text(R.id.displayTime).equals(before); i++) {
			// Sleep in real time, then run whatever is queued on the main looper, so a tick posted
			// in the meantime reaches the view before the next check.
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private List<String> results() {
		List<String> lines = new ArrayList<String>();
		// The order is time, people, cost per person, then cost. The email test joins these lines
		// with newlines in the same order.
		for (int id : new int[] { R.id.displayTime, R.id.displayPeople, R.id.displayCostPerPerson, R.id.displayCost }) {
			lines.add(text(id));
		}
		return lines;
	}

	private void assertVisible(boolean visible, int... ids) {
		for (int id : ids) {
			// Hidden views are expected to be GONE, not INVISIBLE.
			assertEquals(visible ? View.VISIBLE : View.GONE, view(id).getVisibility());
		}
	}

	/** What the app asked of the ad banner stand-in, which logs each call. */
	private List<String> adCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void startShowsWheelsFromTheSettingAndTheBanner() {
		launch();
		// Only the components are compared, since the launcher intent also carries an action and a
		// category.
		assertEquals(new Intent(context, MeetingCostTimer.class).getComponent(), activity.getIntent().getComponent());
		// With no people setting stored, the wheels start at eight.
		assertEquals("0008", wheels());
		assertVisible(true, R.id.people_thou, R.id.people_hun, R.id.people_ten, R.id.people_one, R.id.peopleText,
				R.id.startStopButton, R.id.adView);
		assertVisible(false, R.id.displayTime, R.id.displayPeople, R.id.displayCostPerPerson, R.id.displayCost,
				R.id.pauseButton, R.id.emailButton);
		assertEquals("Start", text(R.id.startStopButton));
		assertEquals("People", text(R.id.peopleText));
	}

	@Test
	public void timingAMeetingShowsTimePeopleAndCost() throws InterruptedException {
		launch();
		setWheels("0012");
		click(R.id.startStopButton);
		assertVisible(false, R.id.people_thou, R.id.people_hun, R.id.people_ten, R.id.people_one, R.id.peopleText);
		assertVisible(true, R.id.pauseButton);
		assertEquals("Stop", text(R.id.startStopButton));

		advanceAndTick(Duration.ofMinutes(90).plusSeconds(5));
		assertVisible(true, R.id.displayTime, R.id.displayPeople, R.id.displayCostPerPerson, R.id.displayCost);
		// 12 people for 1.5 h at 20 an hour cost 360, plus 5 s of 12 × 20 / 3600 an hour each.
		assertEquals(List.of("Time: 01 hrs 30 mins 05 secs", "People: 12", "Cost per person per hour: $20.00",
				"Cost: $360.33"), results());

		// Leaving the screen with back while timing ends the timer with it.
		controller.pause().stop().destroy();
		// The results are captured after destroy. Because the timer has ended with the screen,
		// waiting a minute leaves them unchanged.
		List<String> left = results();
		advanceAndTick(Duration.ofMinutes(1));
		assertEquals(left, results());
	}

	@Test
	public void pauseFreezesAndResumeLeavesThePausedTimeOut() throws InterruptedException {
		launch();
		click(R.id.startStopButton);
		advanceAndTick(Duration.ofMinutes(10));
		click(R.id.pauseButton);
		assertEquals("Resume", text(R.id.pauseButton));
		// Running any tick already queued before the snapshot makes the frozen lines final.
		ShadowLooper.idleMainLooper();
		List<String> frozen = results();

		advanceAndTick(Duration.ofMinutes(30));
		assertEquals(frozen, results());

		click(R.id.pauseButton);
		assertEquals("Pause", text(R.id.pauseButton));
		advanceAndTick(Duration.ofMinutes(5));
		// Ten minutes before the pause plus five after it give fifteen; the thirty paused minutes
		// are left out. Eight people at 20 an hour for a quarter hour cost 40.
		assertEquals("Time: 00 hrs 15 mins 00 secs", text(R.id.displayTime));
		assertEquals("Cost: $40.00", text(R.id.displayCost));
		click(R.id.startStopButton);
	}

	@Test
	public void stopKeepsTheResultsAndOffersEmail() throws InterruptedException {
		launch();
		click(R.id.startStopButton);
		advanceAndTick(Duration.ofMinutes(3));
		click(R.id.startStopButton);
		ShadowLooper.idleMainLooper();
		List<String> stopped = results();

		advanceAndTick(Duration.ofMinutes(3));
		assertEquals(stopped, results());
		assertEquals("Time: 00 hrs 03 mins 00 secs", text(R.id.displayTime));
		// After stop, the wheels and their label come back next to the kept results and the email
		// button.
		assertVisible(true, R.id.displayTime, R.id.people_one, R.id.peopleText, R.id.emailButton);
		assertVisible(false, R.id.pauseButton);
		assertEquals("Start", text(R.id.startStopButton));
	}

	@Test
	public void emailSendsTheResultsToTheSetAddress() throws InterruptedException {
		prefs().putString("emailAddressPref", "boss@example.com").commit();
		launch();
		click(R.id.startStopButton);
		advanceAndTick(Duration.ofHours(1));
		click(R.id.startStopButton);
		click(R.id.emailButton);

		// The send intent arrives wrapped in a chooser, held under EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("boss@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Meeting Cost Timer", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the four result lines joined with newlines.
		assertEquals(String.join("\n", results()), email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailWithNoAddressOnlyToasts() throws InterruptedException {
		launch();
		click(R.id.startStopButton);
		advanceAndTick(Duration.ofMinutes(1));
		click(R.id.startStopButton);
		click(R.id.emailButton);
		assertEquals("Set an email address in the settings first", ShadowToast.getTextOfLatestToast());
		// Without an address, no activity starts at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuOpensSettingsWithVersionAndSupportMail() {
		launch();
		shadowOf(activity).clickMenuItem(R.id.menuPrefs);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

		// The settings screen is built from the intent the menu started.
		Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		for (String key : new String[] { "peopleCountPref", "costPerPersonPref", "currencySymbolPref",
				"prefixSymbolPref", "emailAddressPref", "awakePref", "prefDisableAds", "displayTimePref",
				"displayPeoplePref", "displayCostPerPersonPref", "displayCostPref", "fontSizeTimePref",
				"fontSizePeoplePref", "fontSizeCostPerPersonPref", "fontSizeCostPref", "marketLinkRate",
				"marketLinkOther", "supportForums" }) {
			// The key is passed as the message, so a failure names the missing preference.
			assertNotNull(key, prefs.findPreference(key));
		}
		assertEquals("Version 1.0[1]", prefs.findPreference("prefCatApp").getTitle().toString());
		String mail = prefs.findPreference("supportEmail").getIntent().getData().toString();
		assertTrue(mail, mail.startsWith("mailto:support@example.com?subject=MeetingCostTimer support"));
		// The body ends with a separator and then the phone info. The next check pins its last two
		// lines to the app version and package name.
		assertTrue(mail, mail.endsWith("---\n" + Preferences.getPhoneInfo(prefs)));
		assertTrue(mail, mail.endsWith("app_version:1.0[1]\napp_packagename:com.renroZo.meetingCostTimer"));
	}

	@Test
	public void settingsTakeEffectOnResume() throws InterruptedException {
		launch();
		prefs().putString("peopleCountPref", "1234").putString("costPerPersonPref", "50")
				.putString("currencySymbolPref", "€").putBoolean("prefixSymbolPref", false)
				.putBoolean("awakePref", true).putBoolean("prefDisableAds", true)
				.putBoolean("displayPeoplePref", false).putString("fontSizeTimePref", "20").commit();
		pauseAndResume();
		assertEquals("1234", wheels());
		// The keep-awake setting appears as the window's keep-screen-on flag.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertVisible(false, R.id.adView);

		click(R.id.startStopButton);
		advanceAndTick(Duration.ofHours(1));
		assertEquals("Cost per person per hour: 50.00€", text(R.id.displayCostPerPerson));
		// 1234 people at 50 an hour for one hour cost 61700. With prefix off, the symbol follows
		// the amount.
		assertEquals("Cost: 61700.00€", text(R.id.displayCost));
		assertVisible(false, R.id.displayPeople);
		// The time text takes its size from the setting, while cost keeps the size of 12 it had
		// before.
		assertEquals(20f, ((TextView) view(R.id.displayTime)).getTextSize(), 0.01f);
		assertEquals(12f, ((TextView) view(R.id.displayCost)).getTextSize(), 0.01f);

		prefs().putBoolean("prefDisableAds", false).putBoolean("awakePref", false).commit();
		// Turning both settings back off brings the banner back and clears the flag on the next
		// resume, even mid-meeting.
		pauseAndResume();
		assertVisible(true, R.id.adView);
		assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		click(R.id.startStopButton);
	}

	@Test
	public void settingsThatAreNotNumbersToastAndFallBack() throws InterruptedException {
		prefs().putString("peopleCountPref", "ten").commit();
		launch();
		// The toast quotes the bad value, and the wheels fall back to eight.
		assertEquals("Error: People count [ten] is not a number", ShadowToast.getTextOfLatestToast());
		assertEquals("0008", wheels());

		prefs().putString("costPerPersonPref", "lots").commit();
		pauseAndResume();
		assertEquals("Error: Cost per person per hour [lots] is not a number", ShadowToast.getTextOfLatestToast());
		click(R.id.startStopButton);
		advanceAndTick(Duration.ofHours(1));
		// The bad cost falls back to 20 an hour.
		assertEquals("Cost per person per hour: $20.00", text(R.id.displayCostPerPerson));
		click(R.id.startStopButton);
	}

	@Test
	public void aRunningMeetingKeepsItsCountOnResume() throws InterruptedException {
		launch();
		setWheels("0005");
		click(R.id.startStopButton);
		prefs().putString("peopleCountPref", "3").commit();
		pauseAndResume();
		advanceAndTick(Duration.ofHours(1));
		// A people setting changed while timing does not replace the count the meeting started
		// with.
		assertEquals("People: 5", text(R.id.displayPeople));
		click(R.id.startStopButton);
		assertEquals("0005", wheels());
	}

	@Test
	public void formatCurrencyCutsToWholeCents() {
		launch();
		// 12.349 becomes 12.34 rather than 12.35, so extra digits are cut off, not rounded.
		assertEquals("$12.34", activity.formatCurrency(12.349));
	}

	@Test
	public void theBannerFollowsTheScreensLife() {
		launch();
		pauseAndResume();
		controller.pause().stop().destroy();
		// The first resume follows the load in onCreate.
		assertEquals(List.of("loadAd", "resume", "pause", "resume", "pause", "destroy"), adCalls());

		// The log is cleared so that only the second launch's calls are counted.
		ShadowLog.clear();
		prefs().putBoolean("prefDisableAds", true).commit();
		launch();
		assertVisible(false, R.id.adView);
		controller.pause().stop().destroy();
		// With ads disabled from the start, the banner receives no calls at all.
		assertEquals(List.of(), adCalls());
	}
}
