/*
 * Shows the settings from R.xml.settings. Back launches the exit screen for a result, and this
 * screen closes only when that result is RESULT_OK. As an AdCallback it records a loaded ad in the
 * static adFlag, which other code reads through isAdFlagSet.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.exit_adds.ExitAddsActivity;
import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.listener.AdCallback;

/**
 * The app's start screen: the wallpaper's settings. Back asks to exit through ExitAddsActivity,
 * whose result RESULT_OK finishes this screen too.
 */
public class Start_Activity extends PreferenceActivity implements AdCallback {
	/**
	 * Static, so once any instance gets onAdLoaded the flag stays set for the whole process;
	 * nothing here clears it.
	 */
	static boolean adFlag = false;

	public static boolean isAdFlagSet() {
		return adFlag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public void onBackPressed() {
		// Request code 0 is not checked later, so any RESULT_OK that comes back finishes this
		// screen.
		startActivityForResult(new Intent(this, ExitAddsActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or any other result leaves the settings open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onAdLoaded() {
		adFlag = true;
	}

	@Override
	public void onAdClicked() {
	}

	@Override
	public void onAdClosed() {
	}
}
