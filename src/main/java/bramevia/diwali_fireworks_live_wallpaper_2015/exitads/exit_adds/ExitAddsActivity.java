/*
 * Shows an exit screen with a grid of app entries and yes and no buttons. onCreate reads a JSON
 * file from external storage if storage permission is granted, and parses it into ExitAdItem
 * entries. If that gives no entries, it falls back to nine built-in entries. A scheduler then
 * checks Start_Activity.isAdFlagSet every 2 seconds. Once the flag is set, it re-reads the file on
 * the UI thread after 500 ms, swaps in the new entries if there are any, and stops polling.
 * Tapping an entry opens its store link. Every exit path shuts the scheduler down.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015.exitads.exit_adds;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import bramevia.diwali_fireworks_live_wallpaper_2015.R;
import bramevia.diwali_fireworks_live_wallpaper_2015.Start_Activity;
import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.adapter.ExitAdGridAdapter;
import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.model.ExitAdItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitAddsActivity extends Activity {

	ScheduledExecutorService scheduler;
	private ArrayList<ExitAdItem> ads;
	/**
	 * These are the keys each object in the "exit_ads" array is read with. Only the local path key
	 * is optional.
	 */
	String appNameKey = "app_name", playStoreLinkKey = "app_play_store_link",
			iconLinkKey = "app_icon_link", versionKey = "version_number",
			localIconPathKey = "local_path_for_app_icon";
	/**
	 * The path is built once, when the activity object is created.
	 */
	String adsFilePath = Environment.getExternalStorageDirectory()
			+ "/.ExampleStudio/exitAds.txt";

	// This class will display the exit ads
	String fileContent;

	/**
	 * Expects an object with an "exit_ads" array. Each entry needs a name, an icon link, a store
	 * link and an integer version. If the JSON is malformed or any required key is missing, a
	 * JSONException is thrown and the list is cleared. One bad entry therefore discards all
	 * entries, including ones already parsed.
	 */
	private ArrayList<ExitAdItem> parseAds(String jsonString) {
		ArrayList<ExitAdItem> allAds = new ArrayList<>();
		try { // Parsing the extracted JSON string
			JSONObject json = new JSONObject(jsonString);
			if (json != JSONObject.NULL) {
				JSONArray ads = json.getJSONArray("exit_ads");
				if (ads != null && ads.length() > 0) {
					for (int i = 0; i < ads.length(); i++) {
						JSONObject ad = ads.getJSONObject(i);
						if (ad != JSONObject.NULL) {
							ExitAdItem exAd = new ExitAdItem();
							exAd.setName(ad.getString(appNameKey));
							exAd.setIconLink(ad
									.getString(iconLinkKey));
							// A missing local path is caught here, so the entry is still added.
							// Its path stays null, and the adapter then shows a built-in icon
							// instead.
							try {// May be this key is not there
								String localIconPath = ad
										.getString(localIconPathKey);
								if (localIconPath != null)
									exAd.setLocalIconPath(localIconPath);
							} catch (Exception e) {
								e.printStackTrace();
							}

							exAd.setPlayStoreLink(ad
									.getString(playStoreLinkKey));
							exAd.setVersionNumber(ad.getInt(versionKey));
							allAds.add(exAd);
						}
					}
				}

			}

		} catch (JSONException e) {

			e.printStackTrace();
			allAds.clear();
		}
		return allAds;
	}

	private void showAds(GridView gridview, ArrayList<ExitAdItem> allAds) {
		ExitAdGridAdapter adapter = new ExitAdGridAdapter(getApplicationContext(), allAds, 0);
		adapter.notifyDataSetChanged();
		gridview.setAdapter(adapter);
	}

	/**
	 * Lines are joined without separators, which JSON parsing tolerates. The result is empty when
	 * the file is missing, and also when a read fails partway, because any partial text is
	 * deleted.
	 */
	public String readAdsFile() {
		StringBuilder text = new StringBuilder();
		File myFile = new File(adsFilePath);
		if (myFile.exists()) {

			BufferedReader bReader = null;
			// Reading the file and storing it to a string
			try {
				bReader = new BufferedReader(new FileReader(myFile));
				String line;
				while ((line = bReader.readLine()) != null) {
					text.append(line);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				if (text.length() > 0)
					text.delete(0, text.length());
			} finally {
				if (bReader != null)
					try {
						bReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return text.toString();
	}

	@Override
	public void onBackPressed() {
		// Back and yes both report RESULT_OK. The no button finishes without setting a result, so
		// the caller receives the default RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
		if (scheduler != null)
			scheduler.shutdownNow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_adds_layout);

		GridView gridview = findViewById(R.id.gridView);

		// The list starts empty, so the size check below works even when there is no permission or
		// no file.
		ads = new ArrayList<>();

		// Checking storage permission
		if (ActivityCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getApplicationContext(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Either storage permission is enough to read the file. Without one, fileContent stays
			// null and the fallback entries are used.
			fileContent = readAdsFile();
		}

		// Parse the ADS file if its data is correct
		if (fileContent != null && fileContent.length() > 0) {
			// Parsing the extracted JSON string
			ads = parseAds(fileContent);
		}
		if (ads.size() > 0) {
			showAds(gridview, ads);
		}
		// If there is no file or no ad in it then add 9 ads items
		else {
			// Counting i from 6 to 14 builds nine entries. They have names and links but no local
			// icon path, so the adapter shows icons e1 to e9 by position.
			for (int i = 6; i < 15; i++) {
				ExitAdItem ad = new ExitAdItem();

				if (i == 6) {
					ad.setPlayStoreLink("market://details?id=com.example.all_photo_frames");
					ad.setName("All Photo Frames");
				} else if (i == 7) {
					ad.setPlayStoreLink("market://details?id=com.example.collage_photo_editor");
					ad.setName("Collage Photo Editor");
				} else if (i == 8) {
					ad.setPlayStoreLink("market://details?id=com.example.face_projector_photo_editor");
					ad.setName("Face Projector Photo Editor");
				} else if (i == 9) {
					ad.setPlayStoreLink("market://details?id=com.example.face_changer_photo_editor");
					ad.setName("Face Changer Photo Editor");
				} else if (i == 10) {
					ad.setPlayStoreLink("market://details?id=com.example.photo_art_editor");
					ad.setName("Photo Art Editor");
				} else if (i == 11) {
					ad.setPlayStoreLink("market://details?id=com.example.cell_phone_location_tracker");
					ad.setName("Cell Phone Location Tracker");
				} else if (i == 12) {
					ad.setPlayStoreLink("market://details?id=com.example.my_mobile_information");
					ad.setName("My Mobile Information");
				} else if (i == 13) {
					ad.setPlayStoreLink("market://details?id=com.example.hindu_clock_live_wallpaper");
					ad.setName("Hindu Clock photo editor Live Wallpaper");
				}
				else if (i == 14) {
					ad.setPlayStoreLink("market://details?id=com.example.clock_photo_editor");
					ad.setName("Clock Photo Editor");
				}
				ads.add(ad);
			}
			showAds(gridview, ads);
		}
		// The task runs immediately and then every 2 seconds. Until the flag is set, each run only
		// logs.
		scheduler = Executors.newScheduledThreadPool(5);
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() { // Get the ads from the file
				try {
					if (Start_Activity.isAdFlagSet()) {
						System.out.println("AAAA loaded exit");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The Handler is created inside runOnUiThread, so it binds to the
								// main looper. The delayed reload therefore runs on the UI thread
								// and can touch the grid.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										String newAdContent = readAdsFile();
										System.out.println("AAAA  length="
												+ newAdContent.length());
										if (newAdContent.length() > 0) {
											System.out.println("AAAA  length>0");
											ArrayList<ExitAdItem> newAds = parseAds(newAdContent);
											if (newAds.size() > 0) {
												// Replacing ads keeps the click listener, which
												// reads this field, in step with the grid's new
												// adapter.
												ads = newAds;
												showAds(gridview, ads);
											}
										}
										// Polling stops after the first reload, whether or not the
										// file gave new entries.
										scheduler.shutdownNow();
									}
								}, 500);
							}
						});
					} else
						System.out.println("AAAA  run exit");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, 0, 2, TimeUnit.SECONDS);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The entry is looked up in ads directly because the adapter's getItem returns
				// null. Every fallback entry has a store link, so Uri.parse always gets a value
				// for those.
				Uri uri = Uri.parse(ads.get(position).getPlayStoreLink());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});

		Button yes = findViewById(R.id.btnyes);

		Button no = findViewById(R.id.btnno);

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				setResult(RESULT_OK);
				finish();
				if (scheduler != null)
					scheduler.shutdownNow();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike yes and back, this finishes without calling setResult.
				finish();
				if (scheduler != null)
					scheduler.shutdownNow();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts the scheduler down on paths that bypass the buttons and back, so the task does not
		// keep running after the activity is gone.
		if (scheduler != null)
			scheduler.shutdownNow();
	}
}
