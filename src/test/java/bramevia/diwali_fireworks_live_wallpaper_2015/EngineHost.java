/*
 * Tests build one host per case. They drive it with touch and frames, then inspect the drawn
 * Bitmap with count or the engine's private state with field. The constructor calls the engine's
 * callbacks in platform order (create, surface created, surface changed) after pointing the engine
 * at this holder.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric: starts Service as Android does, creates its engine and gives
 * it a surface whose canvas draws on a Bitmap that the tests read.
 */
class EngineHost extends BaseSurfaceHolder {
	static final int WIDTH = 320;
	static final int HEIGHT = 480;

	final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	final Service.FireworksEngine engine;
	/**
	 * Event clock in ms that touch advances; the gaps between events, not the start value, decide
	 * tap timing such as double taps.
	 */
	private long time = 1000;

	EngineHost() throws Exception {
		Service service = Robolectric.setupService(Service.class);
		engine = (Service.FireworksEngine) service.onCreateEngine();
		// The engine reads its holder from the private WallpaperService.Engine field
		// mSurfaceHolder. Setting it by reflection makes the engine lock this object's canvas
		// instead of a real surface.
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, this);
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		// Runs whatever the surface callbacks posted, so one frame is already drawn before the
		// constructor returns.
		shadowOf(getMainLooper()).idle();
	}

	/** Lets n frame delays of 30 ms pass. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each step moves the looper clock 30 ms ahead and runs every callback due by then.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
		}
	}

	/**
	 * Counts exact ARGB matches over all 320 x 480 pixels, so blended or antialiased edge pixels
	 * are not counted.
	 */
	int count(int color) {
		int n = 0;
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				if (frame.getPixel(x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}

	/** A touch event at the given ms after the previous one. */
	void touch(int action, float x, float y, long after) {
		time += after;
		// Down time and event time are equal, and the last argument is meta state 0.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		engine.onTouchEvent(event);
		// The engine must not keep the event, since it is recycled right after the call.
		event.recycle();
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		Field field = Service.FireworksEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(engine);
	}

	@Override
	public Canvas lockCanvas() {
		// Each call returns a fresh Canvas over the same frame bitmap, so pixels persist in frame
		// until the engine paints over them.
		return new Canvas(frame);
	}

	/**
	 * There is nothing to post, because the pixels are already in frame.
	 */
	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public void onUpdateSurface() {
	}

	@Override
	public void onRelayoutContainer() {
	}

	@Override
	public boolean onAllowLockCanvas() {
		// Returning true lets lockCanvas succeed.
		return true;
	}
}
