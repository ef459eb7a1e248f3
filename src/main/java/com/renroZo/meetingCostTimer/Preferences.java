/*
 * Shows the settings screen from the preferences XML; the timer activity reads the stored values
 * from the default shared preferences. After the XML loads, onCreate titles the app category with
 * the version and attaches view intents to four entries. These open the rating link, other apps,
 * the support forum, and a prefilled support email whose body carries device and app details.
 */
package com.renroZo.meetingCostTimer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Resources res = getResources();

		PreferenceCategory prefCatApp = (PreferenceCategory) findPreference("prefCatApp");
		// findPreference returns null for a key missing from the XML, which would make each setter
		// here throw.
		prefCatApp.setTitle(res.getString(R.string.text_version) + " " + getAppVersion(this));

		Preference prefRate = findPreference("marketLinkRate");
		prefRate.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkRate))));

		Preference prefOther = findPreference("marketLinkOther");
		prefOther.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkOther))));

		Preference prefSupportForums = findPreference("supportForums");
		prefSupportForums.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.supportForumLink))));

		Preference prefSupportEmail = findPreference("supportEmail");
		// The body begins with blank lines for the user's message, then a separator, then the
		// device details.
		prefSupportEmail.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
				+ res.getString(R.string.supportEmailLink) + "?subject=MeetingCostTimer support&body=\n\n\n---\n"
				+ getPhoneInfo(this))));

	}

	/**
	 * Returns "versionName[versionCode]", e.g. name 1.2 and code 5 give "1.2[5]". If the package
	 * lookup fails, it returns "Error" followed by the exception message.
	 */
	public static String getAppVersion(Context context) {
		String app_version = "";
		String app_version_code = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version = pi.versionName;
			app_version_code = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "Error" + e.getMessage();
		}
		return app_version + "[" + app_version_code + "]";
	}

	/**
	 * Returns four newline-separated key:value lines (model, Android release, app version, package
	 * name). A failed lookup puts "Error" and the message in place of the package name.
	 */
	public static String getPhoneInfo(Context context) {
		String phone_model = android.os.Build.MODEL;
		String android_version = android.os.Build.VERSION.RELEASE;
		String app_packagename = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_packagename = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			app_packagename = "Error" + e.getMessage();
		}

		return "phone_model:" + phone_model + "\nandroid_version:" + android_version + "\napp_version:"
				+ getAppVersion(context) + "\napp_packagename:" + app_packagename;
	}

}
