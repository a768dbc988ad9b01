/*
 * Robolectric tests of the settings screen and the exit screen it opens. They check that every
 * setting key exists and that a changed setting reaches a running engine. They also check that
 * Back finishes the settings only after yes on the exit screen. The rest cover how the exit screen
 * fills its grid: nine built-in ads, or the ads of a JSON file on external storage once read
 * permission is granted. Files are written before the screen is built, because the screen reads
 * them at setup or after adFlag turns on.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.exit_adds.ExitAddsActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {
	/**
	 * Every key the settings XML must define; the first test looks each one up.
	 */
	static final String[] KEYS = { "back_ground", "sparks", "sparktype", "sparks_sound", "stars",
			"starscolor", "static_stars", "static_drop_selection", "staticdrop_number",
			"staticsparksonoff", "doubletap" };

	@After
	public void tearDown() {
		// adFlag is static, so without this reset a test that sets it would carry over into the
		// next one.
		Start_Activity.adFlag = false;
	}

	@Test
	public void opensWithSettingsThatReachARunningEngine() throws Exception {
		EngineHost host = new EngineHost();
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		for (String key : KEYS) {
			assertNotNull(key, start.findPreference(key));
		}

		((ListPreference) start.findPreference("back_ground")).setValue("7");
		// Setting the value writes the shared preference, which the running engine picks up by the
		// next frame; value 7 is expected to give rgb(24, 0, 64).
		host.frames(1);
		assertEquals(Color.rgb(24, 0, 64), host.frame.getPixel(0, 0));
	}

	@Test
	public void backAsksThroughExitScreen() {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();

		ExitAddsActivity exit = openExitScreen(start);
		// No closes the exit screen with a result that must leave the settings open.
		exit.findViewById(R.id.btnno).performClick();
		assertTrue(exit.isFinishing());
		// The exit screen's result code is passed on to the settings screen by hand.
		shadowOf(start).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), null);
		assertFalse(start.isFinishing());

		exit = openExitScreen(start);
		// Yes is expected to return RESULT_OK, which finishes the settings screen.
		exit.findViewById(R.id.btnyes).performClick();
		shadowOf(start).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), null);
		assertTrue(start.isFinishing());
	}

	private ExitAddsActivity openExitScreen(Start_Activity start) {
		start.onBackPressed();
		// Taking the recorded start consumes it, so the second call sees the newer one.
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(ExitAddsActivity.class.getName(), intent.getComponent().getClassName());
		// The exit screen is built from the same intent the settings screen started.
		return Robolectric.buildActivity(ExitAddsActivity.class, intent).setup().get();
	}

	@Test
	public void exitScreenListsBuiltInAdsAndTapOpensStoreLink() {
		ExitAddsActivity exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		GridView grid = exit.findViewById(R.id.gridView);
		// With no readable ads file, the nine built-in entries are shown.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("All Photo Frames", text(grid, 0));
		assertEquals("Clock Photo Editor", text(grid, 8));

		grid.performItemClick(null, 8, 0);
		Intent view = shadowOf(exit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The built-in link opens a market URI through ACTION_VIEW.
		assertEquals("market://details?id=com.example.clock_photo_editor", view.getDataString());
	}

	@Test
	public void exitScreenListsAdsOfReadableFile() throws Exception {
		// The file exists, but read permission is not yet granted, so the first screen still shows
		// the nine built-in ads.
		writeAds(ad("First", ", \"local_path_for_app_icon\": \"/icons/1.png\""), ad("Second", ""));
		ExitAddsActivity exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		assertEquals(9, ((GridView) exit.findViewById(R.id.gridView)).getAdapter().getCount());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		GridView grid = exit.findViewById(R.id.gridView);
		// The file's two entries replace the built-in ads entirely.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Second", text(grid, 1));
		grid.performItemClick(null, 1, 0);
		assertEquals("market://details?id=com.example.second", shadowOf(exit).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitScreenReloadsAdsFileOnceAdIsLoaded() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ExitAddsActivity exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		GridView grid = exit.findViewById(R.id.gridView);
		// Written after the screen has loaded, so only a reload can show this entry.
		writeAds(ad("Later", ""));
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		// Sets the static flag that the exit screen polls.
		start.onAdLoaded();

		// the exit screen looks for the flag every 2 s on its own thread
		for (int i = 0; i < 50 && grid.getAdapter().getCount() != 1; i++) {
			// The real sleep lets the polling thread run, and idling the looper runs what it posts
			// back; the loop gives up after 50 rounds.
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals("Later", text(grid, 0));
	}

	@Test
	public void adsFileRules() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		writeAds(ad("No local icon", ""));
		ExitAddsActivity exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		GridView grid = exit.findViewById(R.id.gridView);
		assertEquals("No local icon", text(grid, 0));
		ImageView icon = grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_image);
		// An entry without local_path_for_app_icon gets drawable e1 as its icon.
		assertEquals(R.drawable.e1, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// An empty file makes the screen fall back to the nine built-in ads.
		write("");
		exit = Robolectric.buildActivity(ExitAddsActivity.class).setup().get();
		assertEquals(9, ((GridView) exit.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	private static String text(GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.grid_text)).getText().toString();
	}

	private static String ad(String name, String more) {
		// The store id is the name lowercased with spaces turned to underscores: "No local icon"
		// gives com.example.no_local_icon. The more string adds extra fields after version_number.
		return "{\"app_name\": \"" + name + "\", \"app_play_store_link\": \"market://details?id=com.example."
				+ name.toLowerCase().replace(' ', '_') + "\", \"app_icon_link\": \"\", \"version_number\": 1" + more + "}";
	}

	private static void writeAds(String... ads) throws Exception {
		// Wraps the ads in the exit_ads array the screen reads.
		write("{\"exit_ads\": [" + String.join(",", ads) + "]}");
	}

	private static void write(String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), ".ExampleStudio/exitAds.txt");
		// mkdirs creates the folder when it is missing, and FileWriter replaces any earlier
		// content.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
	}
}
