/**
 * A particle emitter: bursts of points that fly out from a spot, slow down, fall and die. The
 * caller draws them from xs/ys, which hold positions in pixels with 14 fraction bits; the live
 * particles are always 0..lastIndex.
 *
 * The constructor takes the capacity and the physics of every particle:
 *  gravity  downward pull, in px/s gained per 100 ms (the creature splash uses 3)
 *  maxFall  top falling speed, in 10 px/s; 0 for no limit
 *  windX, windY  a steady push, in px/s gained per 100 ms, like gravity
 *  drag     slowdown: speed loses 1/2^drag of itself every 100 ms; 0 for none. The splash uses 6
 *           (a long glide), the fuse sparks 2 (they pop out and slow to a hover).
 */
public final class Animator {
    private static final int ONE = 1 << 14;

    /** sin of 0..90 degrees, scaled by ONE. */
    private static final short[] SINE = {
            0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964,
            4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692,
            7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963,
            11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255,
            13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968,
            15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
            16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};

    public int[] xs;
    public int[] ys;
    /** Highest live index, -1 when no particle lives. */
    public int lastIndex = -1;

    private final int[] vx;
    private final int[] vy;
    private final int[] age;
    private final int[] life;

    private final int gravity;
    private final int maxFall;
    private final int windX;
    private final int windY;
    private final int drag;

    private int seed = 0x2545F491;

    public Animator(int capacity, int gravity, int maxFall, int windX, int windY, int drag) {
        xs = new int[capacity];
        ys = new int[capacity];
        vx = new int[capacity];
        vy = new int[capacity];
        age = new int[capacity];
        life = new int[capacity];
        this.gravity = gravity;
        this.maxFall = maxFall;
        this.windX = windX;
        this.windY = windY;
        this.drag = drag;
    }

    /**
     * Emits n particles at x,y (pixels), with a speed of speed +- speedVar px/s in a direction
     * between angMin and angMax degrees (0 right, 90 up), living life +- lifeVar ms. Particles
     * that do not fit are dropped.
     */
    public void emit(int n, int x, int y, int speed, int speedVar, int angMin, int angMax, int life,
            int lifeVar) {
        for (int k = 0; k < n && lastIndex < xs.length - 1; k++) {
            int i = ++lastIndex;
            int s = speed + spread(speedVar);
            int a = angMin + (angMax > angMin ? random(angMax - angMin) : 0);
            xs[i] = x << 14;
            ys[i] = y << 14;
            // Speeds are kept in pixels per second with 14 fraction bits.
            vx[i] = s * cos(a);
            vy[i] = -s * sin(a);
            age[i] = 0;
            this.life[i] = Math.max(1, life + spread(lifeVar));
        }
    }

    /** Moves every particle on by dtMs and removes the ones whose life is over. */
    public void update(int dtMs) {
        if (dtMs <= 0) {
            return;
        }
        // A long stall (a pause) should not fling particles across the screen.
        int move = Math.min(dtMs, 200);
        int i = 0;
        while (i <= lastIndex) {
            age[i] += dtMs;
            if (age[i] >= life[i]) {
                // The last live particle takes the dead one's place, so 0..lastIndex stay live.
                int last = lastIndex--;
                xs[i] = xs[last];
                ys[i] = ys[last];
                vx[i] = vx[last];
                vy[i] = vy[last];
                age[i] = age[last];
                life[i] = life[last];
                continue;
            }
            // Steps of at most 16 ms keep gravity and drag close to smooth motion.
            for (int left = move; left > 0; left -= 16) {
                int dt = Math.min(left, 16);
                vx[i] += windX * ONE * dt / 100;
                vy[i] += (gravity + windY) * ONE * dt / 100;
                if (maxFall > 0 && vy[i] > maxFall * 10 * ONE) {
                    vy[i] = maxFall * 10 * ONE;
                }
                if (drag > 0) {
                    vx[i] -= (vx[i] / 100 * dt) >> drag;
                    vy[i] -= (vy[i] / 100 * dt) >> drag;
                }
                xs[i] += (int) ((long) vx[i] * dt / 1000);
                ys[i] += (int) ((long) vy[i] * dt / 1000);
            }
            i++;
        }
    }

    private static int sin(int degrees) {
        int a = degrees % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SINE[a];
        }
        if (a <= 180) {
            return SINE[180 - a];
        }
        if (a <= 270) {
            return -SINE[a - 180];
        }
        return -SINE[360 - a];
    }

    private static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /** A random number in 0..n-1. */
    private int random(int n) {
        // xorshift: a few lines, and no java.util needed
        seed ^= seed << 13;
        seed ^= seed >>> 17;
        seed ^= seed << 5;
        return (seed >>> 1) % n;
    }

    /** A random number in -v..v. */
    private int spread(int v) {
        return v > 0 ? random(2 * v + 1) - v : 0;
    }
}
