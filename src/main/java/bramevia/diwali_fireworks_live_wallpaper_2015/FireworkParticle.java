/*
 * Holds one sprite's fixed x, its current y and its fall speed. Callers build it, call update and
 * draw once per frame, and drop it when isDone turns true.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * One sprite of the steady stream: it starts above the top edge at a random x, falls by its own
 * random speed at each update, and is done once it has left the canvas at the bottom.
 */
public class FireworkParticle {
    private Bitmap bitmap;
    private int x;
    private int y;
    private int speed;
    private int canvasHeight;

    public FireworkParticle(Bitmap bitmap, int canvasHeight, int canvasWidth) {
        Random random = new Random();
        this.bitmap = bitmap;
        this.canvasHeight = canvasHeight;
        x = random.nextInt(canvasWidth);
        // Starting at minus the bitmap height puts the sprite's bottom edge at y 0, just out of
        // view.
        y = -bitmap.getHeight();
        // nextInt(8) gives 0 to 7, so the speed is 3 to 10 px per update.
        speed = 3 + random.nextInt(8);
    }

    public boolean isDone() {
        // The comparison is strict, so a sprite whose top sits exactly on the bottom edge stays
        // live for one more update.
        return y > canvasHeight;
    }

    public void update() {
        y += speed;
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(bitmap, x, y, paint);
    }
}
