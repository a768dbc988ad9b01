/*
 * Draws one bitmap, picked from six drawables, that grows from 5x5 pixels toward its decoded size
 * and then fades out, with an optional blast sound. It reads shared static settings from Service
 * (appContext, sparkType, sparksSound). The constructor picks and decodes the bitmap and records
 * its size as the growth target. After that the caller moves it with setPosition, calls draw once
 * per frame, and draw runs update to grow, fade, rescale and place the image. Sound is started and
 * stopped separately through playSound and pauseSound, and release frees the player at the end.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;

import java.util.Random;

public class HeartFirework {
    public int posX;
    public int posY;
    public double alpha = 255;

    private Bitmap bitmap, scaledBitmap;
    private Paint paint = new Paint();
    private int frameCount = 0;

    boolean visible = true;

    private int currentWidth = 5;
    private int currentHeight = 5;

    private int bitmapWidth;
    private int bitmapHeight;

    private int drawX, drawY;

    private boolean fading = false;
    MediaPlayer sound;
    private boolean playing = false;

    public HeartFirework(int x, int y) {
        setPosition(x, y);

        // The default drawable is decoded first, so bitmap is never null when its width is read
        // below, even if sparkType matches none of the cases.
        bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love1);
        if (Service.sparkType.equals("0")) {
            // Setting "0" picks a random index from 0 to 5 on every construction, so each firework
            // can differ; settings "1" to "6" map to fixed indexes 0 to 5.
            loadBitmap((new Random()).nextInt(6));
        } else if (Service.sparkType.equals("1")) {
            loadBitmap(0);

        } else if (Service.sparkType.equals("2")) {
            loadBitmap(1);

        } else if (Service.sparkType.equals("3")) {
            loadBitmap(2);

        } else if (Service.sparkType.equals("4")) {
            loadBitmap(3);

        } else if (Service.sparkType.equals("5")) {
            loadBitmap(4);

        } else if (Service.sparkType.equals("6")) {
            loadBitmap(5);

        }

        // The decoded size is the target that growth stops at. The fade and clamp checks in update
        // both compare against it.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        visible = true;
        initSound();

    }

    private void loadBitmap(int index) {

        if (index == 0) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love1);
        } else if (index == 1) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love2);
        } else if (index == 2) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love3);
        } else if (index == 3) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love4);
        } else if (index == 4) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love5);
        } else if (index == 5) {
            bitmap = BitmapFactory.decodeResource(Service.appContext.getResources(), R.drawable.love6);
        }


    }

    private void initSound() {
        if (Service.sparksSound)
            sound = MediaPlayer.create(Service.appContext, R.raw.blast);
    }

    /**
     * Width and height each grow by 10 on every second frame. For example, a 205-pixel-wide bitmap
     * goes 5, 15, 25 and so on, and reaches full width after 20 steps, at frame 40.
     */
    private void update() {
        frameCount++;

        if (frameCount % 2 == 0) {
            if (currentWidth < bitmapWidth) {
                currentWidth += 10;
            }

            if (currentHeight < bitmapHeight) {
                currentHeight += 10;
            }
        }

        // Fading starts once either dimension is within 100 pixels of full size. A bitmap 105
        // pixels or smaller in either dimension starts fading on the first frame.
        if (currentWidth >= (bitmapWidth - 100) || currentHeight >= (bitmapHeight - 100))
            fading = true;

        // Steps of 10 can overshoot the target, so both dimensions are clamped back to the decoded
        // size.
        if (currentWidth >= bitmapWidth)
            currentWidth = bitmapWidth;

        if (currentHeight >= bitmapHeight)
            currentHeight = bitmapHeight;

        if (fading) {
            // Alpha drops by 12.75 per frame. From 255 it reaches exactly 0 after 20 frames and
            // goes negative on the 21st, which hides the image and stops further fading.
            alpha = alpha - (255 * 0.05);

            if (alpha < 0) {
                visible = false;
                fading = false;
            }
        }

        // A new scaled copy is made on every frame, including frames after visible has turned
        // false, because draw always calls update.
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, true);

        // The image is placed around an anchor offset from the position by +15 in x and -5 in y.
        // Both offsets subtract half of the scaled width.
        drawX = posX + 15 - (scaledBitmap.getWidth() / 2);
        drawY = posY - 5 - (scaledBitmap.getWidth() / 2);
    }

    /**
     * If a player was created, it is stopped, reset and released. No player exists when
     * sparksSound was off for the whole life of this object.
     */
    public void release() {

        if (sound != null) {
            sound.stop();
            sound.reset();
            sound.release();
        }
        System.gc();
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void draw(Canvas canvas) {
        update();

        if (visible) {
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAlpha((int) alpha);

            canvas.drawBitmap(scaledBitmap, drawX, drawY, paint);
        }
    }

    /**
     * The player is created lazily, in case sound was enabled after construction. The playing flag
     * makes start run only once until pauseSound clears it.
     */
    public void playSound() {
        if (Service.sparksSound) {
            if (sound == null) {
                initSound();
            }
            if (!playing) {
                sound.start();
                playing = true;
            }
        }
    }

    /**
     * The player pauses only while it is actually playing. Clearing the flag lets the next
     * playSound call resume it.
     */
    public void pauseSound() {
        if (Service.sparksSound) {
            if (sound != null && sound.isPlaying()) {
                sound.pause();
                playing = false;
            }
        }
    }

}
