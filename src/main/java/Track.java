import javax.microedition.lcdui.Graphics;

/**
 * The shooter: turns around its point in the play area and fires the ball it holds;
 * the next ball waits behind it.
 */
public final class Track {

    public GameData game;

    // centre, play-area pixels << 10
    public int centerX, centerY;

    // aim in degrees: the shot flies along (sin angle, cos angle), 180 is up
    public int angle;

    // shot speed, pixels << 10 per step
    public int shotSpeed;

    // 1 from a launch until the next ball is in place
    public int state;

    // steps until the next ball is in place
    public int reloadTimer;

    // ball to fire and the next one
    public Sprite headSprite, tailSprite;

    // launched shot not yet taken by pollSprite
    public Sprite launched;

    /**
     * The game must be set before reset(), because refresh() gives the balls back through it.
     */
    public Track(GameData game) {
        this.game = game;
        this.reset();
    }

    public final void reset() {
        this.refresh();
        this.angle = 180;
        this.shotSpeed = 0;
        this.centerX = 0;
        this.centerY = 0;
    }

    // give back the balls and the unpolled shot; new balls come with attachPending
    public final void refresh() {
        if (this.headSprite != null) {
            this.game.removeSprite(this.headSprite);
            this.headSprite = null;
        }
        if (this.tailSprite != null) {
            this.game.removeSprite(this.tailSprite);
            this.tailSprite = null;
        }
        if (this.launched != null) {
            this.game.removeSprite(this.launched);
            this.launched = null;
        }
        this.state = 0;
        this.reloadTimer = 0;
    }

    /**
     * The reload ends only when the timer has run out and the shot has been taken by pollSprite.
     * Until then state 1 blocks tryLaunch.
     */
    public final void advance(int delta) {
        if (this.state == 1) {
            this.reloadTimer -= delta;
            if (this.reloadTimer <= 0 && this.launched == null) {
                this.reloadTimer = 0;
                this.state = 0;
            }
        }
        this.placeBalls();
    }

    public final void setPosition(int x, int y) {
        this.centerX = x;
        this.centerY = y;
        this.placeBalls();
    }

    public final void setAngle(int degrees) {
        this.angle = degrees;
        this.placeBalls();
    }

    // x (sin) or y (cos) component of a direction, << 10
    public final int axisComponent(boolean xAxis, int degrees) {
        return xAxis ? FixedMath.sin(degrees) : FixedMath.cos(degrees);
    }

    public final boolean hasPending() {
        return this.headSprite == null || this.tailSprite == null;
    }

    // a new ball of a colour kind with a special kind (4 none); queued: it waits behind
    public final void addSprite(int kind, boolean queued, byte special) {
        Sprite s = this.game.obtainSprite();
        // With no free sprite nothing is added, and hasPending() stays true.
        if (s == null) {
            return;
        }
        s.kind = kind;
        s.counters[0] = special;
        if (queued) {
            // Queued: a lone tail ball moves up to head first. Example: head null, tail A, add B
            // gives head A, tail B.
            if (this.headSprite == null) {
                this.headSprite = this.tailSprite;
                this.tailSprite = null;
            }
            if (this.headSprite == null) {
                this.headSprite = s;
            } else {
                this.tailSprite = s;
            }
        } else {
            // Not queued: the new ball becomes head, and the old head moves back only if the tail
            // slot is free.
            if (this.tailSprite == null) {
                this.tailSprite = this.headSprite;
            }
            this.headSprite = s;
        }
        this.placeBalls();
    }

    public final void refillHead(int kind) {
        // Needs a head ball, otherwise this throws NullPointerException.
        this.headSprite.kind = kind;
    }

    public final void refillTail(int kind) {
        this.tailSprite.kind = kind;
    }

    // UP or 2: the two balls change places
    public final void swapBalls(boolean swap) {
        if (!swap || this.headSprite == null || this.tailSprite == null) {
            return;
        }
        Sprite s = this.headSprite;
        this.headSprite = this.tailSprite;
        this.tailSprite = s;
        this.placeBalls();
    }

    // fire: the held ball leaves from the muzzle where the aiming guide starts
    public final boolean tryLaunch(boolean fire) {
        if (!fire || this.state != 0 || this.headSprite == null) {
            return false;
        }
        Sprite s = this.headSprite;
        // The next ball moves up and the tail slot empties, so hasPending() is true after every
        // launch.
        this.headSprite = this.tailSprite;
        this.tailSprite = null;
        this.placeBalls();
        this.placeAt(s, this.game.imageWidths[1] >> 1);
        // This converts the aim to a heading. Aim 180 (up) gives (450 - 180) % 360 = 270, and aim
        // 90 gives 0.
        Sprite.setHeading(s, (450 - this.angle) % 360);
        s.flightSpeed = this.shotSpeed;
        this.launched = s;
        this.state = 1;
        // Ten steps of the delta passed to advance before the next ball may leave.
        this.reloadTimer = 10;
        return true;
    }

    // the launched shot, once
    public final Sprite pollSprite() {
        Sprite s = this.launched;
        this.launched = null;
        return s;
    }

    // a ball at a distance (pixels) from the centre along the aim
    public final void placeAt(Sprite s, int distance) {
        // Using cos(angle - 90) = sin(angle) and -sin(angle - 90) = cos(angle) puts the ball at
        // (sin, cos) * distance, along the aim. A negative distance places it behind the centre.
        int tangentAngle = this.angle - 90;
        // distance is in pixels and the component is << 10, so the offset comes out in pixels <<
        // 10.
        s.x = this.centerX + distance * this.axisComponent(false, tangentAngle);
        s.y = this.centerY - distance * this.axisComponent(true, tangentAngle);
    }

    // the ball to fire in the muzzle, the next one at the back
    public final void placeBalls() {
        int r = this.game.imageWidths[1] >> 1;
        if (this.headSprite != null) {
            // While reloading (state 1), the next ball waits at the centre. It moves to the muzzle
            // (r - 5) once state is back to 0.
            this.placeAt(this.headSprite, this.state == 1 ? 0 : r - 5);
        }
        if (this.tailSprite != null) {
            this.placeAt(this.tailSprite, 5 - r);
        }
    }

    // the shooter as a disc with a barrel, its two balls, and a short aim mark when pointer is set
    public final void drawShooter(Graphics g, int[][] viewport, boolean pointer) {
        int r = this.game.imageWidths[1] >> 1;
        // The centre is shifted down to whole pixels, then the viewport offset is added.
        int cx = (this.centerX >> 10) + viewport[0][0];
        int cy = (this.centerY >> 10) + viewport[0][1];
        int dx = FixedMath.sin(this.angle);
        int dy = FixedMath.cos(this.angle);
        g.setColor(0x406040);
        g.fillArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
        g.setColor(0x80C080);
        // Minus binds tighter than <<, so this is (r - 3) * 2: an inner disc inset by 3 pixels.
        g.fillArc(cx - r + 3, cy - r + 3, r - 3 << 1, r - 3 << 1, 0, 360);
        g.setColor(0x203020);
        // The barrel runs from r - 4 to r + 3 pixels along the aim.
        g.drawLine(cx + (dx * (r - 4) >> 10), cy + (dy * (r - 4) >> 10), cx + (dx * (r + 3) >> 10), cy + (dy * (r + 3) >> 10));
        if (this.tailSprite != null) {
            Sprite.drawSprite(g, this.tailSprite, viewport);
        }
        if (this.headSprite != null) {
            Sprite.drawSprite(g, this.headSprite, viewport);
            if (pointer) {
                g.setColor(GameData.kindColors[this.headSprite.kind]);
                // Dots at r + 8, r + 14, r + 20 and r + 26 pixels, in the colour of the ball to
                // fire.
                for (int i = r + 8; i < r + 32; i += 6) {
                    g.fillRect(cx + (dx * i >> 10) - 1, cy + (dy * i >> 10) - 1, 2, 2);
                }
            }
        }
    }
}
