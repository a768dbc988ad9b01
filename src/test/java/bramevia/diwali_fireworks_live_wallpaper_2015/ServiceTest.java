/*
 * Robolectric tests of the wallpaper engine, driven through EngineHost. Preferences written before
 * the host is built are read at start, and those written later must reach the running engine.
 * Tests then touch the screen, advance frames and check pixel colours of the drawables, or the
 * engine's drops, sparks and stars lists. Native graphics mode makes the Bitmap hold really drawn
 * pixels. Media players are shadowed, so sounds report playing without real audio.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
	// placeholder colours of res/drawable
	static final int BG_1 = Color.rgb(16, 16, 64);
	static final int BG_4 = Color.rgb(64, 24, 0);
	static final int BIT5 = Color.rgb(255, 160, 0);
	static final int LOVE1 = Color.rgb(230, 0, 40);
	static final int FIRE1 = Color.rgb(255, 230, 180);
	static final int STAR_WHITE = Color.rgb(255, 255, 255);
	static final int STAR_YELLOW = Color.rgb(255, 255, 0);

	private SharedPreferences preferences;

	@Before
	public void setUp() {
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Every data source reports a length of 10000 ms and no preparation delay, so
		// MediaPlayer.create succeeds and a sound runs for 10 s.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(10000, 0));
	}

	@Test
	public void frameShowsChosenBackgroundAndFallingParticles() throws Exception {
		// back_ground 3 is expected to paint BG_4, and drop selection 1 to use the BIT5 sprite.
		preferences.edit().putString("back_ground", "3").putString("static_drop_selection", "1").commit();
		EngineHost host = new EngineHost();
		host.frames(30);

		// Requiring more than half of the 153600 pixels shows that the background itself, not just
		// a sprite, has the chosen colour.
		assertTrue(host.count(BG_4) > EngineHost.WIDTH * EngineHost.HEIGHT / 2);
		assertTrue(host.count(BIT5) > 0);
	}

	@Test
	public void fingerDownInSparksModeLaunchesRocketThatBurstsIntoHeart() throws Exception {
		preferences.edit().putString("sparktype", "1").commit();
		EngineHost host = new EngineHost();
		host.touch(MotionEvent.ACTION_DOWN, 160, 200, 0);
		host.frames(1);
		// The first entry of drops is the rocket this touch launched; with no sparks_sound stored,
		// its sound is expected to play.
		Rocket rocket = host.<ArrayList<Rocket>>field("drops").get(0);
		assertTrue(rocket.sound.isPlaying());
		assertTrue(host.count(FIRE1) > 0);

		int frames = 0;
		// Waits up to 60 frames for the heart colour just off the touch point at (160, 200). If
		// the loop runs out, frames ends at 61 and the next assertion fails.
		while (host.frame.getPixel(165, 195) != LOVE1 && frames++ < 60) {
			host.frames(1);
		}
		assertTrue(frames < 60);
		// END means the rocket's player was released once it burst.
		assertEquals(State.END, shadowOf(rocket.sound).getState());
		HeartFirework heart = host.<ArrayList<HeartFirework>>field("sparks").get(0);
		assertTrue(heart.sound.isPlaying());
	}

	@Test
	public void dragInStarsModeLeavesStarsOfChosenColour() throws Exception {
		preferences.edit().putBoolean("sparks", false).putBoolean("stars", true)
				.putString("starscolor", "1").commit();
		EngineHost host = new EngineHost();
		host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
		// A move 20 ms after the down; stars are expected at both end points.
		host.touch(MotionEvent.ACTION_MOVE, 200, 160, 20);
		host.frames(1);

		assertEquals(STAR_YELLOW, host.frame.getPixel(100, 100));
		assertEquals(STAR_YELLOW, host.frame.getPixel(200, 160));
		// Colour 1 replaces the default white, so not a single white pixel may remain.
		assertEquals(0, host.count(STAR_WHITE));
		// Stars mode launches no rockets.
		assertTrue(host.<ArrayList<Rocket>>field("drops").isEmpty());

		// they drift away from where they were made, then fade and go
		host.frames(9);
		Spark star = host.<ArrayList<Spark>>field("stars").get(0);
		// After 10 frames the first star must have left its start point.
		assertTrue(star.x != 100 || star.y != 100);
		host.frames(60);
		// After 70 frames in all, every star must have faded out.
		assertEquals(0, host.count(STAR_YELLOW));
	}

	@Test
	public void staticStarsTurnsTouchEffectsOff() throws Exception {
		preferences.edit().putBoolean("sparks", false).putBoolean("stars", false)
				.putBoolean("static_stars", true).commit();
		EngineHost host = new EngineHost();
		host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
		host.touch(MotionEvent.ACTION_MOVE, 200, 160, 20);
		host.frames(3);

		assertEquals(0, host.count(STAR_WHITE));
		assertEquals(0, host.count(FIRE1));
		assertTrue(host.<ArrayList<Rocket>>field("drops").isEmpty());
		// The background still draws; only the touch effects are off.
		assertTrue(host.count(BG_1) > 0);
	}

	@Test
	public void doubleTapOpensStartActivityOnlyWhenOn() throws Exception {
		preferences.edit().putBoolean("doubletap", true).commit();
		EngineHost host = new EngineHost();
		doubleTap(host);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Start_Activity.class.getName(), started.getComponent().getClassName());
		// A start from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		preferences.edit().putBoolean("doubletap", false).commit();
		doubleTap(host);
		// The same taps with doubletap off start nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private void doubleTap(EngineHost host) {
		// Two 50 ms down-up pairs with a 100 ms gap form the double tap. The 500 ms lead keeps it
		// apart from an earlier call's taps when the test taps again.
		host.touch(MotionEvent.ACTION_DOWN, 50, 50, 500);
		host.touch(MotionEvent.ACTION_UP, 50, 50, 50);
		host.touch(MotionEvent.ACTION_DOWN, 50, 50, 100);
		host.touch(MotionEvent.ACTION_UP, 50, 50, 50);
	}

	@Test
	public void hidingStopsTheFramesAndShowingStartsThem() throws Exception {
		EngineHost host = new EngineHost();
		host.engine.onVisibilityChanged(true);
		host.frames(10);
		// surface and visibility each start the loop, yet one runs: 11 frames, not 21
		assertEquals(11, (int) host.<Integer>field("frameCounter"));
		host.engine.onVisibilityChanged(false);
		// Cleared so that any later drawing would show at (0, 0).
		host.frame.eraseColor(Color.TRANSPARENT);
		host.frames(10);
		// Still transparent, so the hidden engine drew nothing in those 10 frames.
		assertEquals(Color.TRANSPARENT, host.frame.getPixel(0, 0));

		host.engine.onVisibilityChanged(true);
		host.frames(1);
		// One frame after showing again, the default background BG_1 is back.
		assertEquals(BG_1, host.frame.getPixel(0, 0));
	}

	@Test
	public void modesStayExclusive() throws Exception {
		EngineHost host = new EngineHost();
		// A default of true in getBoolean proves these keys are stored as false, even though the
		// test wrote nothing.
		assertFalse(preferences.getBoolean("stars", true));
		assertFalse(preferences.getBoolean("static_stars", true));

		// Turning one mode on is expected to switch the other two off in the stored preferences.
		preferences.edit().putBoolean("stars", true).commit();
		assertFalse(preferences.getBoolean("sparks", true));
		assertFalse(preferences.getBoolean("static_stars", true));
		host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
		host.frames(1);
		// The default star colour is white.
		assertEquals(STAR_WHITE, host.frame.getPixel(100, 100));

		preferences.edit().putBoolean("static_stars", true).commit();
		assertFalse(preferences.getBoolean("sparks", true));
		assertFalse(preferences.getBoolean("stars", true));

		preferences.edit().putBoolean("sparks", true).commit();
		assertFalse(preferences.getBoolean("stars", true));
		assertFalse(preferences.getBoolean("static_stars", true));
		host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
		host.frames(1);
		// With sparks back on, a touch launches a rocket again.
		assertFalse(host.<ArrayList<Rocket>>field("drops").isEmpty());
	}

	@Test
	public void particleStreamSettings() throws Exception {
		EngineHost host = new EngineHost();
		// This is written after the host starts, so the running engine must pick it up.
		preferences.edit().putString("static_drop_selection", "1").commit();
		host.frames(40);
		assertTrue(host.count(BIT5) > 0);

		preferences.edit().putBoolean("staticsparksonoff", false).commit();
		host.frames(1);
		// Setting staticsparksonoff to false clears the stream by the next frame.
		assertEquals(0, host.count(BIT5));
	}

	@Test
	public void particleFallsFromAboveTheTopUntilPastTheBottom() {
		Bitmap sprite = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// Canvas height 100, width 50.
		FireworkParticle particle = new FireworkParticle(sprite, 100, 50);
		int updates = 0;
		while (!particle.isDone()) {
			particle.update();
			updates++;
		}
		// at 3 to 10 px an update from y -16 to past 100
		assertTrue(updates >= 116 / 10 && updates <= 117 / 3 + 1);
	}

	@Test
	public void blastStartsOncePausesAndGoesOn() throws Exception {
		// Built only so that Service is started before the heart's sound is created.
		new EngineHost();
		HeartFirework heart = new HeartFirework(100, 100);
		heart.playSound();
		assertTrue(heart.sound.isPlaying());
		heart.pauseSound();
		assertFalse(heart.sound.isPlaying());
		heart.playSound();
		assertTrue(heart.sound.isPlaying());

		// Moving to the 10000 ms end and idling 10 s lets the shadow player complete.
		shadowOf(heart.sound).setCurrentPosition(10000);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		heart.playSound();
		// Once the sound has completed, playSound does not start it again.
		assertFalse(heart.sound.isPlaying());
	}
}
