/*
 * Keeps a rocket's target point, its rising y and its launch sound. Each rise call moves it up by
 * speed, play starts the sound at most once, and release frees the player.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import android.media.MediaPlayer;

import java.util.Random;

/**
 * A rocket that rises from the bottom edge in the column of the touch point; the engine bursts it
 * into a HeartFirework once it has risen to the touch point's y.
 */
public class Rocket {
    public int x;
    public int y;
    public int startX;
    /**
     * Starts at Service.screenHeight and shrinks with each rise call, while y keeps the target
     * height.
     */
    public int currentY;
    public int speed;
    public int alpha = 255;
    public boolean visible;

    MediaPlayer sound;

    public Rocket(int x, int y, boolean visible) {
        this.x = x;
        this.y = y;
        this.visible = visible;
        startX = x;
        currentY = Service.screenHeight;
        // The speed is 10 to 29 px per rise.
        speed = 10 + (new Random()).nextInt(20);
    }

    public void rise() {
        currentY -= speed;
    }

    public void play() {
        // The null check stops repeat calls from creating a second player.
        if (Service.sparksSound && sound == null) {
            sound = MediaPlayer.create(Service.appContext, R.raw.rocket);
            sound.start();
        }
    }

    public void release() {
        // If play never created a player, there is nothing to stop or release.
        if (sound != null) {
            sound.stop();
            sound.reset();
            sound.release();
        }
    }
}
