import javax.microedition.lcdui.Graphics;

// a shot: flies from the shooter (GameBoard.spriteList), then is inserted into a chain
// (PathController.spriteList) and becomes a ball.
// Launching sets kind, counters[0] (special, 4 none), x, y (play-area px << 10),
// heading (Vehicle field: flight direction in degrees; a step moves x by
// FixedMath.cos(heading) * flightSpeed >> 10 and y by FixedMath.sin(heading) * flightSpeed >> 10,
// y pointing down) and flightSpeed; multiplier must be 0 (Vehicle.setActive(s, true) clears it).
public final class Sprite extends Vehicle {

    // ball it is being inserted beside (attach)
    public Vehicle target;
    // true: it goes in front of target (after it in the list), false: behind target
    public boolean forward;
    // insertion progress 0..1024 (1024: arrived, it becomes a ball)
    public int blend;
    // gaps in a chain it flew through
    public int multiplier;
    // flying: px << 10 per step along heading; inserting: blend added per step
    public int flightSpeed;
    // where it was caught and its slot on the track, px << 10
    public int originX;
    public int originY;
    public int destX;
    public int destY;
    // px << 10 flown since the last gap it flew through
    public int travelled;
    // per track: point index of the gap being crossed (0 none)
    public int[] crossing = new int[2];

    /////////////  flight  /////////////
    // one flight step along heading
    public final static void updatePhysics(Sprite s) {
        s.x += FixedMath.cos(s.heading) * s.flightSpeed >> 10;
        s.y += FixedMath.sin(s.heading) * s.flightSpeed >> 10;
        // Distance only counts once a gap has been passed.
        if (s.multiplier > 0) {
            s.travelled += s.flightSpeed;
        }
    }

    public final static void setHeading(Sprite s, int heading) {
        s.heading = heading;
    }

    public final static int pathIndex(Sprite s, int path) {
        return s.crossing[path];
    }

    public final static void setPathIndex(Sprite s, int path, int index) {
        s.crossing[path] = index;
    }

    // the shot crosses a track between two balls pos units apart: a gap if they do not touch
    public final static boolean passGap(Sprite s, int path, int gap, int heading) {
        // 10240 is 10 << 10. Balls that close count as touching, so this is no gap.
        if (gap <= 10240) {
            return false;
        }
        // Each gap raises the multiplier and measures the distance afresh from it.
        s.multiplier++;
        s.travelled = 0;
        return true;
    }

    // distance flown after the last gap (0 when it passed none)
    public final static int travelDistance(Sprite s) {
        if (s.multiplier == 0) {
            return 0;
        }
        return s.travelled;
    }

    /////////////  insertion  /////////////
    // caught by a ball: start moving into the chain beside it
    public final static void attach(Sprite s, Vehicle hit, boolean forward) {
        s.target = hit;
        s.forward = forward;
        // The ball's link is only cleared while it still points at this shot, so a later shot
        // attached to the same ball keeps its link.
        hit.sprite = s;
        s.blend = 0;
        // Origin and destination start at the catch point, so settle keeps it there until moveTo
        // gives the slot.
        s.originX = s.x;
        s.originY = s.y;
        s.destX = s.x;
        s.destY = s.y;
    }

    // its ball leaves: let go of it and arrive at once
    public final static void detach(Sprite s) {
        if (s.target != null && s.target.sprite == s) {
            s.target.sprite = null;
        }
        // 1024 means arrived.
        s.blend = 1024;
    }

    // one insertion step; on arrival the ball is free for another shot
    public final static void advance(Sprite s) {
        // While inserting, flightSpeed is the blend added per step: 128 arrives after 8 steps.
        s.blend += s.flightSpeed;
        if (s.blend >= 1024) {
            s.blend = 1024;
            if (s.target != null && s.target.sprite == s) {
                s.target.sprite = null;
            }
        }
    }

    // set the slot on the track it moves to
    public final static void moveTo(Sprite s, int x, int y) {
        s.destX = x;
        s.destY = y;
    }

    // place it between where it was caught and its slot, by blend
    public final static void settle(Sprite s) {
        // With blend 512 it sits halfway between origin and slot.
        s.x = s.originX + ((s.destX - s.originX) * s.blend >> 10);
        s.y = s.originY + ((s.destY - s.originY) * s.blend >> 10);
    }

    // its slot was moved to x, y: blend again
    public final static void realign(Sprite s) {
        // The current position becomes the destination, and it is placed again on the line from
        // origin to there by blend.
        moveTo(s, s.x, s.y);
        settle(s);
    }

    // the ball in front of its slot
    public final static Vehicle neighborOf(Sprite s) {
        if (s.forward) {
            // Forward: its slot is in front of target, so the ball in front is the one after
            // target.
            return Vehicle.next(s.target, false);
        }
        return s.target;
    }

    public final static void drawSprite(Graphics g, Sprite s, int[][] viewport) {
        Vehicle.drawVehicle(g, s, viewport);
    }
}
