import javax.microedition.lcdui.Graphics;

public class Vehicle {

    // colour kind: index into GameData.kindColors
    public int kind;
    // centre in play-area pixels, fixed point (<< 10)
    public int x;
    public int y;
    // position along the track: 1024 per track point (one pixel); touching balls sit 10240 apart
    public int pos;
    // 0 idle, 1..15 being removed (gone at 15)
    public int state;
    // pull-back speed of a chain part (closeGaps) or drain speed (drainToEnd, 4 per pixel a step)
    public int delay;
    // [0] touching its next ball, [1] pending combo
    public boolean[] flags = new boolean[2];
    // [0] special kind (category: 0 bomb, 1 slow, 2 aiming guide, 3 reverse, 4 none),
    // [1] special given on the track (4 = never), [3] bonus level (gap shots passed)
    public byte[] counters = { 4, 4, 0, 0 };
    // bonus points carried for the group it is cleared with
    public int score;
    // chain-reaction level and the points of that chain so far
    public int chainLevel;
    public int runScore;
    // shot being inserted beside this ball
    public Sprite sprite;
    // degrees: a flying shot's flight direction, a ball's rolling angle
    public int heading;
    // steps left and pos units per step of a backward push (clearDistant)
    public int effectTimer;
    public int effectRate;
    // rolling speed, pos units per step (setSpeed)
    public int rollRate;
    // this ball's node in the list it is in
    public ItemList node = new ItemList();

    public Vehicle() {
        this.node.value = this;
    }

    /////////////  list links  /////////////
    public final static Vehicle next(Vehicle v, boolean onlyTouching) {
        ItemList n = v.node.next;
        // With onlyTouching, the walk stops at a gap: v's own flags[0] tells whether v touches the
        // next ball.
        if (n == null || (onlyTouching && !v.flags[0])) {
            return null;
        }
        return n.value;
    }

    public final static Vehicle previous(Vehicle v, boolean onlyTouching) {
        ItemList p = v.node.prev;
        // The previous ball touches v only if that ball's flags[0] is set.
        if (p == null || (onlyTouching && !p.value.flags[0])) {
            return null;
        }
        return p.value;
    }

    // put the ball's node into a list between two of its nodes (null: the list's end)
    private final static void link(Vehicle v, ItemList list, ItemList prev, ItemList next) {
        // Expects a node that is in no list, so callers unlink first. Otherwise count would be
        // raised twice.
        ItemList n = v.node;
        n.prev = prev;
        n.next = next;
        if (prev != null) {
            prev.next = n;
        } else {
            list.first = n;
        }
        if (next != null) {
            next.prev = n;
        } else {
            list.last = n;
        }
        n.parent = list;
        list.count++;
    }

    // append at last
    public final static void enqueue(Vehicle v, ItemList list) {
        unlink(v);
        link(v, list, list.last, null);
    }

    // insert at first (a queued ball enters behind the rear)
    public final static void prependTo(Vehicle v, ItemList list) {
        unlink(v);
        link(v, list, null, list.first);
    }

    // insert right after target if forward, else right before it; the new ball touches target
    public final static void insertNear(Vehicle v, ItemList list, Vehicle target, boolean forward) {
        unlink(v);
        if (forward) {
            link(v, list, target.node, target.node.next);
            // v takes over target's contact with the ball after it, and target now touches v.
            v.flags[0] = target.flags[0];
            target.flags[0] = true;
        } else {
            link(v, list, target.node.prev, target.node);
            // v touches target. The flag of the ball before v is left as unlink set it, which is
            // false.
            v.flags[0] = true;
        }
    }

    // take the ball out of its list; the ball before it no longer touches anything
    public final static void unlink(Vehicle v) {
        ItemList n = v.node;
        ItemList list = n.parent;
        if (list == null) {
            return;
        }
        if (n.prev != null) {
            n.prev.next = n.next;
            // A gap opens where v was, so the ball before it stops touching.
            n.prev.value.flags[0] = false;
        } else {
            list.first = n.next;
        }
        if (n.next != null) {
            n.next.prev = n.prev;
        } else {
            list.last = n.prev;
        }
        list.count--;
        n.parent = null;
        n.next = null;
        n.prev = null;
        v.flags[0] = false;
    }

    /////////////  tests  /////////////
    // centres nearer than a ball's diameter (10 px) plus extra
    public final static boolean overlaps(Vehicle a, Vehicle b, int extra) {
        int limit = 10240 + extra;
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        // The early reject keeps the squares in int range. With extra 0 the limit is 10240 >> 5 =
        // 320, so at most 320 * 320 = 102400.
        if (Math.abs(dx) >= limit || Math.abs(dy) >= limit) {
            return false;
        }
        dx >>= 5;
        dy >>= 5;
        limit >>= 5;
        return dx * dx + dy * dy < limit * limit;
    }

    // a is less than a ball's spacing (plus extra) behind b along the track
    public final static boolean isBehind(Vehicle a, Vehicle b, int extra) {
        // Only the difference is tested, so this is also true whenever a is at or ahead of b.
        return b.pos - a.pos < 10240 + extra;
    }

    // special kind: 0 bomb, 1 slow, 2 aiming guide, 3 reverse, 4 none
    public final static int category(Vehicle v) {
        return v.counters[0];
    }

    // ray origin + dir * t >> 10 (fixed point): true with hit[0] = the first t at which a
    // shot centred on the ray would touch the ball
    public final static boolean intersects(Vehicle v, int[] origin, int[] dir, int[] hit) {
        // The length of dir is << 10, and squared is length * length >> 10, still << 10.
        int length = FixedMath.sqrt(dir[0] * dir[0] + dir[1] * dir[1]);
        int squared = length * length >> 10;
        // A zero direction never hits.
        if (squared <= 0) {
            return false;
        }
        int wx = (v.x - origin[0]) >> 5;
        int wy = (v.y - origin[1]) >> 5;
        // ray point nearest the centre
        int t = ((wx * dir[0] + wy * dir[1]) << 5) / squared;
        int nx = (origin[0] + (dir[0] * t >> 10) - v.x) >> 5;
        int ny = (origin[1] + (dir[1] * t >> 10) - v.y) >> 5;
        // 102400 = 320 * 320, which is 10 pixels (two radii of 5) squared in 1/32-pixel units.
        int rest = 102400 - (nx * nx + ny * ny);
        if (rest < 0) {
            return false;
        }
        // This backs off from the nearest point by sqrt(rest). << 5 turns 1/32 pixel into << 10,
        // and another << 10 matches the t scale. hit[0] is negative if the origin is already
        // within reach.
        hit[0] = t - (FixedMath.sqrt(rest) << 15) / length;
        return true;
    }

    /////////////  state  /////////////
    public final static void setRun(Vehicle v, int level, int points) {
        v.chainLevel = level;
        v.runScore = points;
    }

    public final static void setBonus(Vehicle v, int points, byte level) {
        v.score = points;
        v.counters[3] = level;
    }

    public final static void setSpeed(Vehicle v, int rate) {
        v.rollRate = rate;
    }

    public final static void setState(Vehicle v, int state) {
        v.state = state;
    }

    public final static void beginRemoval(Vehicle v) {
        v.state = 1;
    }

    // a ball entering or leaving play starts clean; leaving also takes it out of its list
    public final static void setActive(Vehicle v, boolean active) {
        if (!active) {
            unlink(v);
        }
        v.sprite = null;
        v.state = 0;
        v.delay = 0;
        v.flags[0] = false;
        v.flags[1] = false;
        v.counters[0] = 4;
        v.counters[1] = 4;
        v.counters[3] = 0;
        v.score = 0;
        v.chainLevel = 0;
        v.runScore = 0;
        v.heading = 0;
        v.effectTimer = 0;
        v.effectRate = 0;
        v.rollRate = 0;
        if (v instanceof Sprite) {
            ((Sprite) v).target = null;
            ((Sprite) v).blend = 0;
            ((Sprite) v).multiplier = 0;
        }
    }

    // give the ball a special kind; onTrack marks it so it is not given another one
    public final static void setSpecial(Vehicle v, byte special, boolean onTrack) {
        v.counters[0] = special;
        if (onTrack) {
            v.counters[1] = special;
        }
    }

    // per-step animation: the ball rolls (radius 5 px: 360 degrees per 32170 pos units)
    public final static void roll(Vehicle v, int step) {
        // 2 * pi * 5 * 1024 is about 32170, so there is one degree per 89 pos units. Example:
        // rollRate 890 with step 1 turns 10 degrees. A negative rate can make heading negative,
        // because % keeps the sign.
        v.heading = (v.heading + v.rollRate * step / 89) % 360;
    }

    /////////////  drawing  /////////////
    // a 10 px disc in the kind's colour, shrinking while removed, marked when special
    public final static void drawVehicle(Graphics g, Vehicle v, int[][] viewport) {
        int r = 5;
        if (v.state > 0) {
            // Radius by removal step: state 1 gives 4, state 12 gives 1, and states 13 to 15 give
            // 0, which is not drawn.
            r = 5 * (15 - v.state) / 15;
            if (r <= 0) {
                return;
            }
        }
        int cx = (v.x >> 10) + viewport[0][0];
        int cy = (v.y >> 10) + viewport[0][1];
        g.setColor(GameData.kindColors[v.kind]);
        g.fillArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
        // The special mark shows only on balls not being removed.
        if (v.counters[0] != 4 && v.state == 0) {
            g.setColor(0xFFFFFF);
            g.fillArc(cx - 3, cy - 3, 6, 6, 0, 360);
            g.setColor(0);
            g.fillArc(cx - 1, cy - 1, 3, 3, 0, 360);
        }
    }
}
