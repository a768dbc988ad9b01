/*
 * Runs a fireworks live wallpaper whose engine redraws the screen in a loop that a Handler drives.
 * Each message 0 calls drawFrame, which draws the background, the touch-made stars, the rockets
 * and their bursts, and the drifting firework particles, then queues the next message after
 * frameDelay ms. Preferences are read in the engine's onCreate and kept current through its change
 * listener. The sparks, stars and static_stars modes are kept apart by writing the other keys
 * false. Touches add Rocket or Spark objects to lists that the frame loop advances, draws and
 * retires into dead lists, which onTouchEvent empties.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class Service extends WallpaperService {
	/**
	 * The engine constructor fills screenHeight and screenWidth from the display metrics, and
	 * onSurfaceChanged later sets them with the longer side as the height. computeScale reads both
	 * when a background is decoded.
	 */
	public static int screenHeight;
	public static int screenWidth;
	public static Context appContext;
	static int sparkCount = 0;

	static boolean staticSparksMuted = false;
	/**
	 * Read by drawDrops and onTouchEvent, and set only from the "sparks", "stars" and
	 * "static_stars" preferences.
	 */
	public static boolean sparksEnabled = true;
	/**
	 * Takes values "0" to "6" to choose a branch in updateSparks. Any other value makes that
	 * method skip every spark.
	 */
	static String sparkType = "0";

	public static boolean sparksSound = true;

	private FireworksEngine engine;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call replaces the stored engine, so the field holds only the most recent one.
		this.engine = new FireworksEngine();
		return engine;
	}

	@Override
	public void onDestroy() {
		this.engine = null;
		super.onDestroy();
	}

	/**
	 * Holds the drawing state for one wallpaper instance. The live lists are changed by
	 * onTouchEvent and by the draw methods, and both run on the thread that owns the handler.
	 */
	class FireworksEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		private Paint fireworkPaint;
		private GestureDetector gestureDetector;
		private Bitmap sparkBitmap1;
		private Bitmap sparkBitmap2;
		private Bitmap sparkBitmap6;
		private Bitmap sparkBitmap3;
		private Bitmap sparkBitmap4;
		private Bitmap sparkBitmap5;
		private Bitmap sparkBitmap7;
		private int canvasHeight;
		private int canvasWidth;
		private String backgroundKey;

		private String staticDropSelection;
		private boolean starsEnabled;
		private Paint sparkPaint;
		/**
		 * Delay in ms between the end of one frame and the next, so at most about 33 frames a
		 * second.
		 */
		private int frameDelay = 30;
		private int scaledHeight;
		private String starsColor;
		private int staticDropNumber;
		private Paint dropPaint;
		private boolean visible = true;
		private int scaledWidth;
		private SharedPreferences preferences;
		private SharedPreferences.Editor preferencesEditor;
		/**
		 * Particles are added by drawStars every 5th frame while there are fewer than 40, and
		 * drawFireworks updates and prunes them.
		 */
		private ArrayList<FireworkParticle> fireworks = new ArrayList<FireworkParticle>();
		private FireworkParticle firework;

		private Random random = new Random();
		/**
		 * The bitmap picked for the next FireworkParticle. It keeps its value across frames, so a
		 * staticDropSelection with no matching branch reuses the last pick.
		 */
		Bitmap bm = null;

		private Bitmap backgroundBitmap;

		/**
		 * Each live list (drops, sparks, stars) has a dead list that finished items move into, and
		 * onTouchEvent empties the dead lists.
		 */
		private ArrayList<Rocket> drops = new ArrayList<Rocket>();
		private ArrayList<HeartFirework> sparks = new ArrayList<HeartFirework>();
		private ArrayList<HeartFirework> deadSparks = new ArrayList<HeartFirework>();
		private Bitmap dropBitmap;

		private ArrayList<Spark> stars = new ArrayList<Spark>();
		private ArrayList<Spark> deadStars = new ArrayList<Spark>();
		private ArrayList<Rocket> deadDrops = new ArrayList<Rocket>();
		/**
		 * Filled by applyStarsColor and indexed by Spark.kind when the stars are drawn.
		 */
		private Bitmap[] starBitmaps = new Bitmap[4];
		int counter = 0;
		Point touchPoint = new Point();
		/**
		 * Set to -1 in onCreate, so the first drawStars call raises it to 0, and 0 % 5 == 0 adds a
		 * particle on the very first frame.
		 */
		private int frameCounter;
		Paint auxPaint;
		boolean sparkFlag = false;
		Boolean staticSparksSound;
		Boolean staticSparksOnOff;

		FireworksEngine() {
			super();

			// Runs before onCreate and before any surface exists, so these sizes come from the
			// display rather than the canvas.
			DisplayMetrics metrics = Service.this.getResources()
					.getDisplayMetrics();
			Service.screenWidth = metrics.widthPixels;
			Service.screenHeight = metrics.heightPixels;

			Service.appContext = Service.this.getApplicationContext();
		}

		// scale to the screen height, but at least to twice the screen width
		private float computeScale(BitmapFactory.Options options, int width,
				int height) {
			// Example on a 1080x1920 screen: a 1000x2000 image gives scaleHeight 0.96, and
			// 1000*0.96 = 960 < 2160, so it returns scaleWidth 2.16 (2160x4320). A 3000x1000 image
			// gives 1.92, and 5760 >= 2160, so it returns 1.92.
			float scaleHeight = (float) Service.screenHeight / height;
			float scaleWidth = (float) Service.screenWidth * 2 / width;
			if (width * scaleHeight < Service.screenWidth * 2)
				return scaleWidth;
			else

				return scaleHeight;
		}

		/**
		 * Message 0 is the only one handled, and drawFrame posts the next 0, so one message in the
		 * queue keeps the loop going. After a NullPointerException drawFrame is tried once more,
		 * and a second one is not caught here.
		 */
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				switch (message.what) {
				case 0:
					try {
						drawFrame();
					} catch (NullPointerException e1) {
						drawFrame();
					}
					break;
				}
			}
		};

		/**
		 * Keys "0" to "11" pick bg_1 to bg_12. The chosen image goes through decodeScaledBitmap
		 * and is then halved into backgroundBitmap.
		 */
		private void loadBackground(String key) {
			System.gc();
			Bitmap bm = null;

			if (key.equals("0")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_1));
			} else if (key.equals("1")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_2));
			}

			else if (key.equals("2")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_3));
			}

			else if (key.equals("3")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_4));
			}

			else if (key.equals("4")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_5));
			}

			else if (key.equals("5")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_6));
			}

			else if (key.equals("6")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_7));
			}

			else if (key.equals("7")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_8));
			}

			else if (key.equals("8")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_9));
			} else if (key.equals("9")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_10));
			} else if (key.equals("10")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_11));
			} else if (key.equals("11")) {
				bm = (decodeScaledBitmap(Service.this.getResources(),
						R.drawable.bg_12));
			}

			// create scaled background
			backgroundBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2,
					bm.getHeight() / 2, true);

			System.gc();
		}

		/**
		 * Types "0" and "1" play and draw every spark whatever the visibility. Types "2" to "6" do
		 * so only while the wallpaper is visible and otherwise pause each spark's sound. Here the
		 * bare visible is the engine's field, while spark.visible belongs to the spark.
		 */
		private void updateSparks(Canvas c) {
			for (int i = 0; i < sparks.size(); i++) {
				// The try is per element, so an exception from one spark only skips that spark for
				// this frame.
				try {
					HeartFirework spark = sparks.get(i);
					if (sparkType.equals("0")) {
						spark.playSound();
						spark.draw(c);

						if (!spark.visible) {
							try {
								spark.release();
								deadSparks.add(sparks.remove(i));
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The i-- in finally undoes the removal's shift, so the loop's i++
								// lands on the element that moved into slot i.
								i--;
							}
						}
					} else if (sparkType.equals("1")) {
						spark.playSound();
						spark.draw(c);

						if (!spark.visible) {
							try {
								spark.release();
								deadSparks.add(sparks.remove(i));
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								i--;
							}
						}
					} else if (sparkType.equals("2")) {
						if (visible) {
							spark.playSound();
							spark.draw(c);

							if (!spark.visible) {
								try {
									spark.release();
									deadSparks.add(sparks.remove(i));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									i--;
								}
							}
						} else {
							spark.pauseSound();

						}
					} else if (sparkType.equals("3")) {
						if (visible) {
							spark.playSound();
							spark.draw(c);

							if (!spark.visible) {
								try {
									spark.release();
									deadSparks.add(sparks.remove(i));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									i--;
								}
							}
						} else {
							spark.pauseSound();

						}
					} else if (sparkType.equals("4")) {
						if (visible) {
							spark.playSound();
							spark.draw(c);

							if (!spark.visible) {
								try {
									spark.release();
									deadSparks.add(sparks.remove(i));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									i--;
								}
							}
						} else {
							spark.pauseSound();

						}
					} else if (sparkType.equals("5")) {
						if (visible) {
							spark.playSound();
							spark.draw(c);

							if (!spark.visible) {
								try {
									spark.release();
									deadSparks.add(sparks.remove(i));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									i--;
								}
							}
						} else {
							spark.pauseSound();
						}
					} else if (sparkType.equals("6")) {
						if (visible) {
							spark.playSound();
							spark.draw(c);

							if (!spark.visible) {
								try {
									spark.release();
									deadSparks.add(sparks.remove(i));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									i--;
								}
							}
						} else {
							spark.pauseSound();

						}
					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}

		/**
		 * Each visible rocket is risen, played and drawn at its startX and at currentY + 5 with
		 * its own alpha. A burst turns it into a HeartFirework in sparks, so updateSparks draws it
		 * from then on in the same frame.
		 */
		private void drawDrops(Canvas canvas) {

			if (sparksEnabled) {
				try {

					for (int i = 0; i < drops.size(); i++) {
						Rocket rocket = drops.get(i);
						if (rocket.visible) {

							rocket.rise();
							rocket.play();

							dropPaint.setAlpha(rocket.alpha);
							canvas.drawBitmap(dropBitmap, rocket.startX,
									rocket.currentY + 5, dropPaint);

							// The rocket bursts once its currentY, less half its speed, drops
							// below its y. The burst is a HeartFirework placed 10 px left of the
							// rocket's x.
							if (rocket.currentY - rocket.speed / 2 < rocket.y) {
								rocket.release();
								rocket.alpha = 0;
								rocket.visible = false;

								sparks.add(new HeartFirework(rocket.x - 10,
										rocket.y));

								// remove(i--) removes at i and then steps back one. Example: with
								// [a,b,c] and a removed at i=0, the list is [b,c], i becomes -1
								// and then 0 again, so b is checked next.
								deadDrops.add(drops.remove(i--));
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
			} else {

				// With sparks mode off, any pending bursts are dropped on every frame. removeAll
				// on the list itself empties it.
				if (sparks.size() > 0) {
					sparks.removeAll(sparks);

				}

			}

		}

		private void drawSparksOverlay(Canvas c) {

		}

		/**
		 * Values "0", "1" and "2" load the white, yellow or cyan sets of four. Any other value
		 * keeps the bitmaps already held.
		 */
		private void applyStarsColor(String starsColor) {
			if (starsColor.equals("0")) {
				starBitmaps[0] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_white_1);
				starBitmaps[1] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_white_2);
				starBitmaps[2] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_white_3);
				starBitmaps[3] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_white_4);
			} else if (starsColor.equals("1")) {
				starBitmaps[0] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_yellow_1);
				starBitmaps[1] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_yellow_2);
				starBitmaps[2] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_yellow_3);
				starBitmaps[3] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_yellow_4);
			} else if (starsColor.equals("2")) {
				starBitmaps[0] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_cyan_1);
				starBitmaps[1] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_cyan_2);
				starBitmaps[2] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_cyan_3);
				starBitmaps[3] = BitmapFactory.decodeResource(Service.this
						.getResources(), R.drawable.star_cyan_4);
			}
		}

		/**
		 * Does two jobs each frame: it ages, fades and draws the stars, and every 5th frame it
		 * adds a FireworkParticle for drawFireworks.
		 */
		private void drawStars(Canvas canvas) {

			frameCounter++;
			// 10000 is a multiple of 5, so wrapping to 0 keeps the 5-frame spawn rhythm: 9995 and
			// then 0 are five increments apart.
			if (frameCounter >= 10000) {
				frameCounter = 0;
			}
			if (starsEnabled) {
				try {
					for (int i = 0; i < stars.size(); i++) {
						Spark spark = stars.get(i);
						spark.update();

						// Fading happens only while age is 51 to 107. The kind sets the rate:
						// one step of 25.5, a tenth of the 255 alpha range, on every 2nd, 3rd, 4th
						// or 5th age value.
						if (spark.age < 18 + 90 && spark.age > 50) {

							switch (spark.kind) {
							case 0:
								if (spark.age % 2 == 0) {
									spark.alpha -= 25.5;
								}
								break;
							case 1:
								if (spark.age % 3 == 0) {
									spark.alpha -= 25.5;
								}
								break;
							case 2:
								if (spark.age % 4 == 0) {
									spark.alpha -= 25.5;
								}
								break;
							case 3:
								if (spark.age % 5 == 0) {
									spark.alpha -= 25.5;
								}
								break;
							}

							if (spark.alpha <= 0) {
								try {
									// The local spark is still drawn below in this frame even
									// after it leaves the list. The i-- in finally lines the index
									// up with the shifted list.
									deadStars.add(stars.remove(i));

								} catch (Exception e1) {
									e1.printStackTrace();
								} finally {
									i--;

								}
							}

						}

						// Paint takes an int alpha, so the fractional fade value is cut down here.
						// The bitmap's corner sits 10 px up and left of the spark's position.
						sparkPaint.setAlpha((int) spark.alpha);

						// kind indexes the four-element starBitmaps, so it must stay in 0 to 3.
						canvas.drawBitmap(starBitmaps[spark.kind], spark.x
								- 10, spark.y - 10, sparkPaint);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// With stars mode off, all live stars are dropped on each frame.
				if (stars.size() > 0) {
					stars.removeAll(stars);
					System.gc();
				}

				if (frameCounter % 100 == 0) {

				}

			}

			// The 40 cap bounds the list even though drawFireworks may draw fewer. The particle
			// size comes from the canvas size that onSurfaceCreated recorded.
			if (frameCounter % 5 == 0 && fireworks.size() < 40) {
				if (staticDropSelection.equals("0")) {
					// nextInt(4) yields 0 to 3, so this picks one of sparkBitmap1 to sparkBitmap4
					// at random.
					switch (random.nextInt(4)) {
					case 0:
						bm = sparkBitmap1;
						break;
					case 1:
						bm = sparkBitmap2;
						break;
					case 2:
						bm = sparkBitmap3;
						break;
					case 3:
						bm = sparkBitmap4;
						break;
					case 4:
						bm = sparkBitmap5;
						break;
					case 5:
						bm = sparkBitmap6;
						break;
					case 6:
						bm = sparkBitmap7;
						break;
					default:
						bm = sparkBitmap1;
						break;
					}
				}

				else if (staticDropSelection.equals("1")) {
					// The fixed choices are not in number order: "1" gives sparkBitmap2 and "2"
					// gives sparkBitmap1.
					bm = sparkBitmap2;
				}

				else if (staticDropSelection.equals("2")) {
					bm = sparkBitmap1;
				}

				else if (staticDropSelection.equals("3")) {
					bm = sparkBitmap3;
				}

				else if (staticDropSelection.equals("4")) {
					bm = sparkBitmap4;
				}

				else if (staticDropSelection.equals("5")) {
					bm = sparkBitmap5;
				}

				else if (staticDropSelection.equals("6")) {
					bm = sparkBitmap6;
				}

				else if (staticDropSelection.equals("7")) {
					bm = sparkBitmap7;
				}

				fireworks.add(new FireworkParticle(bm, canvasHeight,
						canvasWidth));

			}

		}

		private void startStaticStars() {

		}

		private void drawBackground(Canvas c) {
			// Skipped while hidden. The frame loop is also stopped then, by onVisibilityChanged.
			if (visible) {
				c.drawBitmap(backgroundBitmap, 0, 0, null);
			}
		}

		private void drawFireworks(Canvas canvas) {
			// Only the first staticDropNumber particles are updated and drawn, and the rest wait
			// in the list unchanged. Example: with 5 and a full list of 40, no spawning happens
			// until one of the first five finishes and is removed.
			int max = Math.min(staticDropNumber, fireworks.size());
			for (int i = 0; i < max; i++) {
				firework = fireworks.get(i);
				if (firework.isDone()) {
					// Removing shortens the list, so max drops by one to keep the same count of
					// particles in view, and i-- revisits the shifted slot.
					fireworks.remove(i--);
					max--;
				} else {
					// Updates run even when static sparks are hidden, so particles keep ageing and
					// still finish while not drawn.
					firework.update();
					if (staticSparksOnOff) {
						firework.draw(canvas, fireworkPaint);
					}

				}
			}

		}

		/**
		 * The first decode reads only the size, which computeScale turns into the target size. A
		 * second, full decode is then scaled to that size.
		 */
		public Bitmap decodeScaledBitmap(Resources res, int id) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeResource(res, id, options);
			int tmpHeight = options.outHeight;
			int tmpWidth = options.outWidth;
			float scale = computeScale(options, tmpWidth, tmpHeight);
			// Stored in fields, so they keep the size of the last bitmap decoded.
			scaledWidth = (int) (tmpWidth * scale);
			scaledHeight = (int) (tmpHeight * scale);

			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

			bmpFactoryOptions.inDither = false;
			bmpFactoryOptions.inPurgeable = true;
			bmpFactoryOptions.inInputShareable = true;
			Bitmap bm = BitmapFactory.decodeResource(res, id, bmpFactoryOptions);

			// Tries up to three times to allocate the scaled copy, sleeping 500 ms between tries,
			// and returns the unscaled bitmap if none succeeds.
			for (int tries = 0; tries < 3; tries++) {
				try {
					bm = Bitmap.createScaledBitmap(bm, scaledWidth,
							scaledHeight, false);
					break;
				} catch (OutOfMemoryError e) {

					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e.printStackTrace();
					}
				}
			}
			return bm;
		}

		/**
		 * Layers are drawn back to front in the order called, so rockets and bursts cover the
		 * stars and the particles cover both.
		 */
		void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				// A null canvas draws nothing and, through the finally below, posts no next frame,
				// so the loop stays stopped until onSurfaceCreated or onVisibilityChanged posts
				// again.
				if (c != null) {

					drawBackground(c);

					drawSparksOverlay(c);

					drawStars(c);

					drawDrops(c);

					updateSparks(c);

					drawFireworks(c);

					drawExtras(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (c != null) {
						holder.unlockCanvasAndPost(c);

						// Queued only after the frame is posted, so frameDelay is the gap between
						// frames and not the length of each one.
						handler.sendEmptyMessageDelayed(0, frameDelay);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		}

		void drawExtras(Canvas canvas) {

		}

		/**
		 * Must complete before the first frame, because drawFrame needs the paints, bitmaps and
		 * preference fields set here. The first frame message is sent from onSurfaceCreated.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			sparkBitmap1 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit4);

			sparkBitmap2 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit5);

			sparkBitmap3 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit6);

			sparkBitmap4 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit7);

			sparkBitmap5 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit8);

			sparkBitmap6 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit9);

			sparkBitmap7 = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.bit10);

			this.preferences = PreferenceManager
					.getDefaultSharedPreferences(Service.this);
			// Registered before the commits below, so commits that change a value also reach
			// onSharedPreferenceChanged.
			this.preferences.registerOnSharedPreferenceChangeListener(this);
			this.preferencesEditor = this.preferences.edit();

			this.fireworkPaint = new Paint();
			this.fireworkPaint.setAntiAlias(true);
			this.auxPaint = new Paint();
			frameCounter = -1;
			this.gestureDetector = new GestureDetector(this);

			sparksSound = this.preferences.getBoolean("sparks_sound", true);

			backgroundKey = this.preferences.getString("back_ground", "0");

			doubleTapEnabled = this.preferences.getBoolean("doubletap", false);
			staticSparksSound = this.preferences.getBoolean(
					"staticsparkssound", false);

			staticSparksOnOff = this.preferences.getBoolean(
					"staticsparksonoff", true);

			// Integer.parseInt throws NumberFormatException if the stored string is not a whole
			// number.
			staticDropNumber = Integer.parseInt(this.preferences.getString(
					"staticdrop_number", "5"));

			starsColor = this.preferences.getString("starscolor", "0");

			staticDropSelection = this.preferences.getString(
					"static_drop_selection", "0");

			sparkType = this.preferences.getString("sparktype", "0");

			// load background bitmap
			loadBackground(backgroundKey);

			applyStarsColor(starsColor);

			starsEnabled = this.preferences.getBoolean("stars", true);

			sparksEnabled = this.preferences.getBoolean("sparks", true);

			// The three checks run in order, and each one that passes writes the other two keys
			// false, so at most one mode stays on. Example on first run with no keys: sparks
			// defaults true, so stars and static_stars become false and both later checks fail.
			if (this.preferences.getBoolean("sparks", true)) {

				this.preferencesEditor.putBoolean("stars", false).commit();
				this.preferencesEditor.putBoolean("static_stars", false)
						.commit();

				starsEnabled = false;

			}

			if (this.preferences.getBoolean("stars", true)) {
				this.preferencesEditor.putBoolean("sparks", false).commit();
				this.preferencesEditor.putBoolean("static_stars", false)
						.commit();

				sparksEnabled = false;

			}

			// The default here is true, so a missing static_stars key turns off sparks and stars
			// when neither check above has already written it false.
			if (this.preferences.getBoolean("static_stars", true)) {
				this.preferencesEditor.putBoolean("sparks", false).commit();
				this.preferencesEditor.putBoolean("stars", false).commit();

				sparksEnabled = false;
			}
			sparkPaint = new Paint();
			sparkPaint.setAntiAlias(true);

			dropPaint = new Paint();
			dropPaint.setAntiAlias(true);

			frameCounter = -1;
			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			setTouchEventsEnabled(true);

			dropBitmap = BitmapFactory.decodeResource(Service.this
					.getResources(), R.drawable.fire1);

			// The rocket bitmap is shrunk to a third of its width and half of its height.
			dropBitmap = Bitmap.createScaledBitmap(dropBitmap, dropBitmap
					.getWidth() / 3, dropBitmap.getHeight() * 1 / 2, false);

		}

		@Override
		public void onDestroy() {
			// Removing message 0 ends the frame loop, since no further drawFrame runs to post
			// another.
			handler.removeMessages(0);
			PreferenceManager.getDefaultSharedPreferences(Service.this)
					.unregisterOnSharedPreferenceChangeListener(this);
			System.gc();
			super.onDestroy();
		}

		/**
		 * Unboxed in onDoubleTapEvent, so it must be set, which onCreate does.
		 */
		Boolean doubleTapEnabled;

		@Override
		public boolean onDoubleTap(MotionEvent event) {

			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {

			if (doubleTapEnabled && event.getAction() == MotionEvent.ACTION_UP) {
				// onDoubleTapEvent runs for each event within the second tap, so only its up
				// starts the activity. NEW_TASK is required to start an activity from a service
				// context.
				Intent i = new Intent(getApplicationContext(),
						Start_Activity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

			// Returns true for every event of the second tap, whether or not the activity starts.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return false;
		}

		/**
		 * The "stars", "sparks" and "static_stars" branches write the other mode keys false. Those
		 * writes come back through this method for the false keys and take only the else branch,
		 * which turns off a mode already off.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals("back_ground")) {
				backgroundKey = sharedPreferences
						.getString("back_ground", "0");
				loadBackground(backgroundKey);
			} else if (key.equals("stars")) {
				if (this.preferences.getBoolean("stars", true)) {
					starsEnabled = true;
					sparksEnabled = false;
					this.preferencesEditor.putBoolean("sparks", false).commit();
					this.preferencesEditor.putBoolean("static_stars", false)
							.commit();

				}

				else

				{
					starsEnabled = false;
				}

			}

			else if (key.equals("staticsparkssound")) {
				staticSparksSound = sharedPreferences.getBoolean(
						"staticsparkssound", false);
			} else if (key.equals("sparks_sound")) {
				sparksSound = sharedPreferences.getBoolean("sparks_sound", true);
			} else if (key.equals("newyearsound")) {
				// no action for this key
			}

			else if (key.equals("doubletap")) {
				doubleTapEnabled = sharedPreferences.getBoolean("doubletap",
						false);
			}

			else if (key.equals("staticsparksonoff")) {
				staticSparksOnOff = sharedPreferences.getBoolean(
						"staticsparksonoff", true);
			}

			else if (key.equals("static_drop_selection")) {

				// The particle list is cleared so that new spawns, all with the new bitmap,
				// replace the old ones at once.
				staticDropSelection = sharedPreferences.getString(key, "0");
				fireworks.removeAll(fireworks);
			} else if (key.equals("starscolor")) {

				starsColor = sharedPreferences.getString("starscolor", "0");
				// Stars on screen are dropped because the four bitmaps they index have just been
				// replaced.
				applyStarsColor(starsColor);

				try {
					stars.removeAll(stars);
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else if (key.equals("staticdrop_number")) {
				staticDropNumber = Integer.parseInt(sharedPreferences
						.getString(key, "5"));
			} else if (key.equals("sparks")) {

				if (sharedPreferences.getBoolean("sparks", true)) {
					sparksEnabled = true;
					starsEnabled = false;

					this.preferencesEditor.putBoolean("stars", false).commit();
					this.preferencesEditor.putBoolean("static_stars", false)
							.commit();

				}

				else

				{
					sparksEnabled = false;
				}

			}

			else if (key.equals("sparktype")) {

				// Cleared before the type changes, so no burst started under the old type is drawn
				// under the new one.
				sparks.removeAll(sparks);
				sparkType = sharedPreferences.getString("sparktype", "0");

			}

			else if (key.equals("static_stars")) {

				// static_stars is written true again even though it already is, and then stars and
				// sparks are written false, which turns both modes off.
				if (sharedPreferences.getBoolean("static_stars", true)) {

					startStaticStars();
					sparksEnabled = false;
					starsEnabled = false;
					this.preferencesEditor.putBoolean("static_stars", true);
					this.preferencesEditor.commit();

					this.preferencesEditor.putBoolean("stars", false);
					this.preferencesEditor.commit();

					this.preferencesEditor.putBoolean("sparks", false);
					this.preferencesEditor.commit();

				}

			}

			else if (key.equals("static_star_type")) {

			}
		}

		@Override
		public void onShowPress(MotionEvent event) {

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {

			return false;
		}

		/**
		 * Stores the shorter side as the width and the longer as the height in any orientation.
		 * Example: a 1920x1080 surface gives width 1080 and height 1920. Nothing is reloaded here.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
				int width, int height) {

			super.onSurfaceChanged(surfaceHolder, format, width, height);
			if (width < height) {
				Service.screenHeight = height;
				Service.screenWidth = width;
			} else {
				Service.screenHeight = width;
				Service.screenWidth = height;
			}
			System.gc();

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			Canvas c = null;
			try {
				// The canvas size is read from an actual locked canvas. A null canvas throws at
				// getHeight, which the catch absorbs, and the loop is then not started here.
				c = holder.lockCanvas();
				canvasHeight = c.getHeight();
				canvasWidth = c.getWidth();
				loadBackground(backgroundKey);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
						// Any queued frame is dropped before one is sent, so only a single loop
						// runs.
						handler.removeMessages(0);
						handler.sendEmptyMessage(0);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				}

			}

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			System.gc();
		}

		/**
		 * In sparks mode a touch down adds a Rocket at the touch point. In stars mode a down adds
		 * 4 Sparks, and a move adds Sparks at points between the last touch point and the new one.
		 * The dead lists are emptied here and not in the draw methods.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {

			super.onTouchEvent(event);

			if (sparksEnabled) {

				if (deadDrops.size() > 0) {
					try {
						deadDrops.removeAll(deadDrops);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (deadSparks.size() > 0) {
					try {
						deadSparks.removeAll(deadSparks);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					if (sparksEnabled) {

						touchPoint.x = (int) event.getX();
						touchPoint.y = (int) event.getY();
						drops.add(new Rocket(touchPoint.x, touchPoint.y, true));

					}
					break;
				default:
					break;
				}
			} else {

				try {
					if (sparks.size() > 0) {
						sparks.removeAll(sparks);
						System.gc();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (starsEnabled) {

				// Fewer new stars are added when more have just finished: 0 dead gives 4 per
				// point, 1 gives 3, and 2 or more gives 2. deadStars is emptied every event, so it
				// counts stars that finished since the last one.
				int speed = 0;
				if (deadStars.size() > 1) {
					speed = 2;
				} else {
					speed = deadStars.size();
				}

				if (deadStars.size() > 0) {
					try {
						deadStars.removeAll(deadStars);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					touchPoint.x = (int) event.getX();
					touchPoint.y = (int) event.getY();

					for (int i = 0; i < 4; i++) {
						stars.add(new Spark(touchPoint.x, touchPoint.y));
					}
					break;
				case MotionEvent.ACTION_MOVE:

					// Each point steps from the previous point, not from the start. Example: from
					// (100,100) to (200,140) the points are (125,110), (162,125) and (190,136),
					// then the event position (200,140).
					int tempX = touchPoint.x;
					int tempY = touchPoint.y;

					if (touchPoint.x < (int) event.getX()) {

						touchPoint.x += ((int) event.getX() - touchPoint.x) * 1 / 4;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) * 1 / 4;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) * 1 / 4;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x += ((int) event.getX() - touchPoint.x) / 2;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) / 2;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) / 2;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x += ((int) event.getX() - touchPoint.x) * 3 / 4;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) * 3 / 4;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) * 3 / 4;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x = (int) event.getX();
						touchPoint.y = (int) event.getY();

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

					}

					else if (touchPoint.x >= (int) event.getX()) {
						// This branch resets to the start before the half step, so each point is
						// measured from the starting point. Example: from (200,100) to (100,100)
						// the points are (175,100), (150,100) and (113,100), then (100,100).
						touchPoint.x -= (touchPoint.x - (int) event.getX()) * 1 / 4;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) * 1 / 4;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) * 1 / 4;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x = tempX;
						touchPoint.y = tempY;
						touchPoint.x -= (touchPoint.x - (int) event.getX()) / 2;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) / 2;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) / 2;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x -= (touchPoint.x - (int) event.getX()) * 3 / 4;

						if (touchPoint.y < (int) event.getY()) {

							touchPoint.y += ((int) event.getY() - touchPoint.y) * 3 / 4;
						} else {
							touchPoint.y -= (touchPoint.y - (int) event.getY()) * 3 / 4;
						}

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

						touchPoint.x = (int) event.getX();
						touchPoint.y = (int) event.getY();

						for (int i = 0; i < 4 - speed; i++) {
							stars.add(new Spark(touchPoint.x, touchPoint.y));
						}

					}

					break;

				default:
					break;
				}
			} else {
				try {
					if (stars.size() > 0) {
						stars.removeAll(stars);
						System.gc();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Emptied whatever the mode, so stars that finish while stars mode is off do not pile
			// up.
			if (deadStars.size() > 0) {
				deadStars.removeAll(deadStars);
				System.gc();
			}

			// Fed after the mode handling, with every event, so double taps are detected in all
			// modes.
			this.gestureDetector.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			// This flag also gates drawBackground and the drawing of spark types "2" to "6" in
			// updateSparks.
			this.visible = visible;

			if (this.visible) {
				// Showing the wallpaper restarts the frame loop, and hiding it drops the pending
				// frame so nothing draws while hidden. A frame already queued is dropped first, so
				// only one loop runs.
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			} else {
				System.gc();
				handler.removeMessages(0);
			}
		}
	}
}
