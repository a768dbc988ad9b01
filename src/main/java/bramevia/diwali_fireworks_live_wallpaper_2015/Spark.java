/*
 * Moves a point in a straight line away from its origin. Each update sets the position to origin
 * plus a unit direction vector times age. A randomly chosen kind from 0 to 3 sets the speed,
 * adding 2 to 5 to age per update.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015;

import java.util.Random;

public class Spark {

    public int age;
    public int x;
    public int y;
    public double alpha;

    private double dx;
    private double dy;
    private int originX;
    private int originY;
    public int kind;

    public Spark(int x, int y) {
        age = 0;
        alpha = 255;

        // New sparks start at a heading of 225 degrees until reset is called with another
        // direction.
        reset(x, y, 225);

        kind = (new Random()).nextInt(4);
    }

    public void update() {
        if (kind == 3) {
            age += 5;
        } else if (kind == 2) {
            age += 4;
        } else if (kind == 1) {
            age += 3;
        } else if (kind == 0) {
            age += 2;
        }

        // For example, with direction 225, kind 3 and origin x of 100, one update gives age 5 and
        // dx of about -0.707, so x becomes 100 - 3.54 = 96.46, which truncates to 96.
        x = (int) (originX + dx * age);
        y = (int) (originY + dy * age);

    }

    public void reset(int x, int y, int direction) {
        age = 0;

        this.x = x;
        originX = x;
        this.y = y;
        originY = y;
        dx = Math.cos(Math.toRadians(direction));
        dy = Math.sin(Math.toRadians(direction));
    }
}
