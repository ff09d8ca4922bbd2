/*
 * Simulates one launchable ball in a game built on a grid of pieces. It sweeps or rotates an
 * aiming angle and charges a guide whose length becomes the launch speed. Each tick it moves the
 * ball under a fixed gravity vector and resolves hits against 8 by 10 pixel cells looked up in the
 * level's piece table. A frame runs update and then paint, while onKeyPressed and onKeyReleased
 * turn the aim, begin charging and launch. Hits dispatch on the piece's type character to break
 * pieces, spawn shots and falling bombs, queue blast neighbours, turn pieces into walls or bounce
 * the ball. Shots, bombs, queued explosions, counters and level flags are static, so every
 * instance (the player's round, leftRound and rightRound) shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of one round: its angle, speed, three anchor points and aiming guide. Static
 * fields are shared by every instance, so resetting or updating one round affects the shared lists
 * the others read.
 */
public final class Config {

    // Angles are 16.16 fixed-point degrees
    private static int quarterTurn = 5898240;
    /**
     * halfTurn, threeQuarterTurn and fullCircle are 180, 270 and 360 shifted left by 16.
     * quarterTurn is 90 << 16.
     */
    private static int halfTurn = 11796480;
    private static int threeQuarterTurn = 17694720;
    private static int fullCircle = 23592960;
    /**
     * Starting speed and angle in the same fixed-point form, 35 << 16 and 40 << 16. reset()
     * replaces the angle with lastLaunchAngle straight away.
     */
    private int speed = 2293760;
    private int angle = 2621440;
    /**
     * Direction of the automatic back-and-forth sweep that update() drives during the tutorial.
     */
    private boolean increasingAngle;
    /**
     * Per-tick velocity in fixed point. update() rebuilds it from angle and speed plus gravity,
     * and updateDirection() turns it back into angle and speed.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    /**
     * Gravity points at 180 degrees. componentY() maps that to +length and componentX() to 0, so
     * gravity only ever adds to deltaY (downwards on screen).
     */
    private static int gravityAngle = 11796480;
    private boolean aiming = true;
    /**
     * 4 << 16. A ball that hits a top edge at or below stopThreshold stops instead of bouncing.
     * update() copies this into stopThreshold at the start of every tick.
     */
    private int stopSpeed = 262144;
    private int stopThreshold;
    /**
     * Charge level, moved between guideMinLength and guideMaxLength by animateGuide(). launch()
     * turns it into speed as guideLength << 16.
     */
    int guideLength = 1;
    int guideMinLength = 1;
    private boolean guideGrowing = true;
    /**
     * screenX/screenY is the ball's tip, baseX/baseY its tail and centerX/centerY the midpoint
     * between them. setRotation() and recenter() rebuild two of the three from the third along the
     * current angle.
     */
    private int screenX = 100;
    private int screenY = 300;
    private int baseX = 0;
    private int baseY = 0;
    private int centerX = 100;
    private int centerY = 300;
    /**
     * Far end of the red aiming line that paint() draws from the tip.
     */
    private int guideX;
    private int guideY;
    /**
     * Vector from base to tip, with length ballRadius in flight or ballRadius + guideExtension
     * while aiming.
     */
    private int offsetX;
    private int offsetY;
    /**
     * True from beginAim() until launch(). While it is set, update() animates the guide, and a key
     * release seen by update() launches.
     */
    public boolean charging;
    private int ballRadius = 10;
    private int baseRadius = 10;
    private int guideMaxLength = 30;
    /**
     * 2 << 16 added along gravityAngle on every moving tick.
     */
    private int gravity = 131072;
    private GameScreen screen;
    /**
     * Scratch segments and points, reused every tick instead of allocated, for the ball, shot and
     * bomb paths.
     */
    private Segment ballPath = new Segment();
    private Point pathStart = new Point();
    private Point pathEnd = new Point();
    private Segment shotPath = new Segment();
    private Segment bombPath = new Segment();
    private Point shotStart = new Point();
    private Point shotEnd = new Point();
    private Point bombStart = new Point();
    private Point bombEnd = new Point();
    /**
     * Scratch edge that findIntersection() rebuilds for each line it tests against a path.
     */
    private Segment edge = new Segment();
    private Point edgeStart = new Point();
    private Point edgeEnd = new Point();
    /**
     * (-1, -1) means no hit. findIntersection() replaces this reference with the Point returned by
     * Segment.intersect, so callers must read the field after the call rather than keep an older
     * reference.
     */
    private Point hitPoint = new Point();
    private SpriteObject currentPiece;
    /**
     * Set by hitPiece() when the ball destroys a breakable piece. update() then keeps scanning the
     * rest of the cells instead of ending the tick, so the ball carries on through breakables.
     */
    private boolean hitBreakable = false;
    /**
     * Launch and destroyed-piece counts shared by all rounds. checkLevelEnd() compares them with
     * the level's darts and hitsNeeded.
     */
    private static int shotCount;
    private static int hitCount;
    /**
     * Outcome flags set by checkLevelEnd(). They block rotation, key handling and drawing the tip
     * until clearLevelDone() and clearLevelFailed() reset them.
     */
    private static boolean levelFailed;
    private static boolean levelComplete;
    /**
     * Shared by every round. Only the removal loops in update() and the type handlers in
     * hitPiece() change them, and reset() empties all three.
     */
    private static Vector shots = new Vector();
    private static Vector bombs = new Vector();
    private static Vector pendingExplosions = new Vector();
    /**
     * Set when the ball hits a bounce piece or a selected piece. The next update() applies
     * bounce() and clears it.
     */
    private boolean bouncePending;
    /**
     * Set by launch() when the tip starts inside a piece box. findIntersection() then tests every
     * edge regardless of direction. update() clears it after the first moving tick.
     */
    private boolean startedInside;
    private int hitSide;
    /**
     * Static. True only while a fresh ball waits to launch: reset() sets it and launch() clears
     * it. resetBall() leaves it false, which is what lets checkLevelEnd() run.
     */
    static boolean ballReady;
    /**
     * Set when the ball hits a 'j' or 'k' piece. update() then calls resolveOverlap() for six
     * ticks, counted in settleTicks.
     */
    private boolean settling;
    private int settleTicks;
    /**
     * Nineteen entries, one per 5-degree step from 0 to 90 inclusive. paint() subtracts them from
     * the tip and base to place the sprites. In the second and fourth quadrants the X and Y tables
     * swap roles.
     */
    private static final byte[] TIP_OFFSET_X = {1, 2, 3, 4, 5, 6, 7, 7, 7, 8, 9, 10, 10, 10, 11, 11, 11, 11, 11};
    private static final byte[] TIP_OFFSET_Y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
    private static final byte[] BASE_OFFSET_X = {1, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] BASE_OFFSET_Y = {7, 9, 8, 8, 7, 7, 7, 6, 5, 5, 4, 4, 4, 2, 2, 1, 1, 0, 0};
    /**
     * Where and how the base sprite is drawn. paint() updates these only while aiming with
     * ballReady, so after launch the base stays drawn where it was last aimed.
     */
    private static int baseDrawX;
    private static int baseDrawY;
    private static int baseTransform;
    private static int baseFrame;
    /**
     * Extra length added to ballRadius while aiming, which pushes the tip and guide further out
     * from the base.
     */
    private static int guideExtension = 7;
    /**
     * Angle that reset() restores. launch() records it before a vertical launch replaces 0 or 4,
     * so the next aim starts from the raw angle.
     */
    private int lastLaunchAngle = 4;
    /**
     * False until start(). While false, update() skips launching, shots, bombs and queued
     * explosions, and paint() skips the guide, shots, bombs and start marker.
     */
    private boolean enabled;
    /**
     * Counted by paint() rather than update(). exploding clears on the tenth paint after it was
     * set, because ticks count from 0 to explosionDuration (9) first.
     */
    public static int explosionTicks = 0;
    public static int explosionDuration = 9;
    public static boolean exploding = false;
    /**
     * Shared throttle: rotateLeft() and rotateRight() act at most once every 60 milliseconds
     * across all rounds.
     */
    private static long lastRotateTime = 0L;
    private SpriteObject bouncePiece;
    /**
     * Level labels in which a hit on an 'l' piece still goes through the ceiling check and
     * recentring after a bounce. In other levels the bounce is applied without repositioning.
     */
    private String[] bounceLevels;
    public static int frameCounter = 0;
    /**
     * Set through setPaused(). It stops the automatic sweep, key handling and the guide line.
     */
    private static boolean frozen = false;
    /**
     * 0 in normal play. While nonzero, each launch() shows the next dialog message, and the ball
     * only fires once the step passes 3.
     */
    public static int tutorialStep = 0;
    public static boolean keyHeld = false;
    public static boolean demoMode = false;
    /**
     * Key currently held, 0 after a release is reported through onKeyPressed(0). lastKey is the
     * last key pressed and is the only one whose release onKeyReleased() acts on.
     */
    private byte heldKey;
    private byte lastKey;
    /**
     * When true, releasing the fire key in onKeyReleased() doesn't launch.
     */
    public static boolean fireLocked = false;
    private boolean ballHidden;
    /**
     * Set by launch() when the angle was 0 or 4. update() then pins deltaX to the raw value 4 so
     * the ball moves straight up and down.
     */
    private boolean verticalLaunch;
    /**
     * Table that pieceAt() searches. Every caller reloads it from the level first, so lookups
     * follow the current level.
     */
    private IntMap pieceTable;

    /**
     * baseX and baseY are the tail anchor the ball aims from. The other fields take their values
     * from reset() and setRotation().
     */
    public Config(GameScreen screen, int baseX, int baseY) {
        this.bounceLevels = new String[] {"Parallel", "D in the D"};
        this.heldKey = 0;
        this.lastKey = 0;
        this.ballHidden = false;
        this.verticalLaunch = false;
        this.screen = screen;
        this.baseX = baseX;
        this.baseY = baseY;
        // reset() also empties the static shots, bombs and explosion queue, so constructing
        // another round clears those for every round.
        this.reset();
    }

    /**
     * Returns this round to aiming from lastLaunchAngle. shotCount, hitCount and the level flags
     * are left untouched.
     */
    final void reset() {
        this.settling = false;
        this.ballHidden = false;
        this.increasingAngle = true;
        keyHeld = false;
        this.charging = false;
        this.aiming = true;
        frameCounter = 0;
        this.guideLength = 1;
        // Restores the previous launch angle, so aiming resumes where the last shot went.
        this.angle = this.lastLaunchAngle;
        ballReady = true;
        this.startedInside = false;
        bombs.removeAllElements();
        shots.removeAllElements();
        pendingExplosions.removeAllElements();
        tutorialStep = 0;
    }

    // Polynomial arcsine approximation, result in fixed-point degrees
    private static int asin(int value) {
        int x = value;
        if (value >= -65536 && x <= 65536) {
            boolean negative = false;
            if (x < 0) {
                x = -x;
                negative = true;
            }
            int result;
            // The exact endpoint gets a fixed constant instead of a polynomial piece.
            if (x == 65536) {
                result = 102870;
            } else if (x <= 48168) {
                int t = x - 16384;
                int poly = IntMap.fixedMul(14439, t);
                poly += 9024;
                int poly2 = IntMap.fixedMul(IntMap.fixedMul(poly, t) + 67685, t);
                poly2 += 16559;
                result = poly2;
            } else if (x <= 62095) {
                int t = x - 55705;
                result = IntMap.fixedMul(IntMap.fixedMul(IntMap.fixedMul(658341, t) + 190534, t) + 124408, t) + 66583;
            } else {
                int t = x - 63897;
                result = IntMap.fixedMul(IntMap.fixedMul(IntMap.fixedMul(58498680, t) + 2912020, t) + 294934, t)
                        + 88258;
            }
            if (negative) {
                result = -result;
            }
            return IntMap.fixedMul(result, 3754936);
        }
        throw new IllegalArgumentException(new StringBuffer("asin() invalid argument: ").append(x / 65536.0F)
                .toString());
    }

    // Cosine of fixed-point degrees
    private static int cosDeg(int degrees) {
        // Scales the input by 1143 into a working value and wraps it into [0, 411774) by whole
        // periods. Inputs far outside that range take one loop pass per period. The value is then
        // folded into the first section with a sign, and an even polynomial in its square is
        // evaluated in Horner form.
        int radians;
        for (radians = IntMap.fixedMul(1143, degrees); radians < 0; radians += 411774) {
        }
        for (; radians >= 411774; radians -= 411774) {
        }
        int sign = 1;
        if (radians > 102943 && radians <= 205887) {
            radians = 205887 - radians;
            sign = -1;
        } else if (radians > 102943 && radians <= 308830) {
            radians -= 205887;
            sign = -1;
        } else if (radians > 308830) {
            radians = 411774 - radians;
        }
        int squared = IntMap.fixedMul(radians, radians);
        int poly = IntMap.fixedMul(-91, squared);
        poly += 2730;
        return (IntMap.fixedMul(IntMap.fixedMul(poly, squared) - 32768, squared) + 65536) * sign;
    }

    // Sine of fixed-point degrees
    private static int sinDeg(int degrees) {
        // Uses the same scaling and wrapping as cosDeg(). It folds into the first section with a
        // sign and evaluates an odd polynomial: Horner steps in the square, then a final multiply
        // by the folded value.
        int radians;
        for (radians = IntMap.fixedMul(1143, degrees); radians < 0; radians += 411774) {
        }
        for (; radians >= 411774; radians -= 411774) {
        }
        int sign = 1;
        if (radians > 102943 && radians <= 205887) {
            radians = 205887 - radians;
        } else if (radians > 205887 && radians <= 308830) {
            radians -= 205887;
            sign = -1;
        } else if (radians > 308830) {
            radians = 411774 - radians;
            sign = -1;
        }
        int squared = IntMap.fixedMul(radians, radians);
        int poly = IntMap.fixedMul(-13, squared);
        poly += 546;
        int poly2 = IntMap.fixedMul(poly, squared);
        poly2 -= 10922;
        return sign * IntMap.fixedMul(IntMap.fixedMul(poly2, squared) + 65536, radians);
    }

    /**
     * Works out which quarter the direction falls in and takes the cosine or sine of the distance
     * to that quarter's end, so the trig input stays between 0 and 90 degrees. Example: direction
     * 90 << 16 gives cosDeg(0) times length, the full length to the right, while a direction near
     * 4 gives about zero.
     */
    private static int componentX(int direction, int length) {
        if (direction >= 4 && direction <= quarterTurn) {
            return IntMap.fixedMul(cosDeg(quarterTurn - direction), length);
        }
        if (direction > quarterTurn && direction <= halfTurn) {
            return IntMap.fixedMul(sinDeg(halfTurn - direction), length);
        }
        if (direction > halfTurn && direction <= threeQuarterTurn) {
            return IntMap.fixedMul(IntMap.fixedMul(-65536, cosDeg(threeQuarterTurn - direction)), length);
        }
        if (direction > halfTurn && direction <= fullCircle) {
            return IntMap.fixedMul(IntMap.fixedMul(-65536, sinDeg(fullCircle - direction)), length);
        }
        // Directions below 4 or above fullCircle fall through to here.
        return 4;
    }

    /**
     * 0 degrees points up the screen (negative y) and 180 points down. Example: direction 4 gives
     * about -length, while 180 << 16 gives cosDeg(0) times length, positive.
     */
    private static int componentY(int direction, int length) {
        if (direction >= 4 && direction <= quarterTurn) {
            return IntMap.fixedMul(IntMap.fixedMul(-65536, sinDeg(quarterTurn - direction)), length);
        }
        if (direction > quarterTurn && direction <= halfTurn) {
            return IntMap.fixedMul(cosDeg(halfTurn - direction), length);
        }
        if (direction > halfTurn && direction <= threeQuarterTurn) {
            return IntMap.fixedMul(sinDeg(threeQuarterTurn - direction), length);
        }
        if (direction > halfTurn && direction <= fullCircle) {
            return IntMap.fixedMul(IntMap.fixedMul(-65536, cosDeg(fullCircle - direction)), length);
        }
        return 4;
    }

    // 5x5 grid of pieces centred on the cell containing (x, y)
    private SpriteObject[] piecesAround(int x, int y) {
        SpriteObject[] pieces = new SpriteObject[25];
        this.pieceTable = this.screen.player.level.pieces;
        int column = (x - SpriteObject.pieceOffsetX) / 8;
        int row = (y - SpriteObject.pieceOffsetY) / 10;
        int index = 0;
        for (int c = column - 2; c <= column + 2; c++) {
            for (int r = row - 2; r <= row + 2; r++) {
                pieces[index] = this.pieceAt(c, r);
                index++;
            }
        }
        return pieces;
    }

    // Pieces in the quadrant the movement direction points to; size grows with reach
    private SpriteObject[] piecesAhead(int x, int y, int reach, int direction) {
        SpriteObject[] pieces = null;
        this.pieceTable = this.screen.player.level.pieces;
        if (reach == 1) {
            pieces = new SpriteObject[4];
        } else if (reach == 2) {
            pieces = new SpriteObject[9];
        } else if (reach == 3) {
            pieces = new SpriteObject[16];
        } else if (reach == 4) {
            pieces = new SpriteObject[25];
        }
        int column = (x - SpriteObject.pieceOffsetX) / 8;
        int row = (y - SpriteObject.pieceOffsetY) / 10;
        int index = 0;
        if (direction >= 4 && direction <= quarterTurn) {
            pieces[index++] = this.pieceAt(column, row);
            pieces[index++] = this.pieceAt(column, row - 1);
            pieces[index++] = this.pieceAt(column + 1, row);
            pieces[index++] = this.pieceAt(column + 1, row - 1);
            if (reach > 1) {
                pieces[index++] = this.pieceAt(column, row - 2);
                pieces[index++] = this.pieceAt(column + 1, row - 2);
                pieces[index++] = this.pieceAt(column + 2, row);
                pieces[index++] = this.pieceAt(column + 2, row - 1);
                pieces[index++] = this.pieceAt(column + 2, row - 2);
            }
            if (reach >= 3) {
                pieces[index++] = this.pieceAt(column, row - 3);
                pieces[index++] = this.pieceAt(column + 1, row - 3);
                pieces[index++] = this.pieceAt(column + 2, row - 3);
                for (int i = 0; i < 4; i++) {
                    pieces[index++] = this.pieceAt(column + 3, row - i);
                }
            }
            if (reach >= 4) {
                pieces[index++] = this.pieceAt(column, row - 4);
                pieces[index++] = this.pieceAt(column + 1, row - 4);
                pieces[index++] = this.pieceAt(column + 2, row - 4);
                for (int i = 0; i < 5; i++) {
                    pieces[index++] = this.pieceAt(column + 4, row - i);
                }
                return pieces;
            }
        } else if (direction > quarterTurn && direction <= halfTurn) {
            pieces[index++] = this.pieceAt(column, row);
            pieces[index++] = this.pieceAt(column, row + 1);
            pieces[index++] = this.pieceAt(column + 1, row);
            pieces[index++] = this.pieceAt(column + 1, row + 1);
            if (reach > 1) {
                pieces[index++] = this.pieceAt(column + 1, row + 2);
                pieces[index++] = this.pieceAt(column, row + 2);
                pieces[index++] = this.pieceAt(column + 2, row);
                pieces[index++] = this.pieceAt(column + 2, row + 1);
                pieces[index++] = this.pieceAt(column + 2, row + 2);
            }
            if (reach >= 3) {
                pieces[index++] = this.pieceAt(column, row + 3);
                pieces[index++] = this.pieceAt(column + 1, row + 3);
                pieces[index++] = this.pieceAt(column + 2, row + 3);
                for (int i = 0; i < 4; i++) {
                    pieces[index++] = this.pieceAt(column + 3, row + i);
                }
            }
            if (reach >= 4) {
                pieces[index++] = this.pieceAt(column, row + 4);
                pieces[index++] = this.pieceAt(column + 1, row + 4);
                pieces[index++] = this.pieceAt(column + 2, row + 4);
                for (int i = 0; i < 5; i++) {
                    pieces[index++] = this.pieceAt(column + 4, row + i);
                }
                return pieces;
            }
        } else if (direction > halfTurn && direction <= threeQuarterTurn) {
            pieces[index++] = this.pieceAt(column, row);
            pieces[index++] = this.pieceAt(column, row + 1);
            pieces[index++] = this.pieceAt(column - 1, row);
            pieces[index++] = this.pieceAt(column - 1, row + 1);
            if (reach > 1) {
                pieces[index++] = this.pieceAt(column, row + 2);
                pieces[index++] = this.pieceAt(column - 1, row + 2);
                pieces[index++] = this.pieceAt(column - 2, row);
                pieces[index++] = this.pieceAt(column - 2, row + 1);
                pieces[index++] = this.pieceAt(column - 2, row + 2);
            }
            if (reach >= 3) {
                pieces[index++] = this.pieceAt(column, row + 3);
                pieces[index++] = this.pieceAt(column - 1, row + 3);
                pieces[index++] = this.pieceAt(column - 2, row + 3);
                for (int i = 0; i < 4; i++) {
                    pieces[index++] = this.pieceAt(column - 3, row + i);
                }
            }
            if (reach >= 4) {
                pieces[index++] = this.pieceAt(column, row + 4);
                pieces[index++] = this.pieceAt(column - 1, row + 4);
                pieces[index++] = this.pieceAt(column - 2, row + 4);
                for (int i = 0; i < 5; i++) {
                    pieces[index++] = this.pieceAt(column - 4, row + i);
                }
                return pieces;
            }
        } else if (direction > threeQuarterTurn && direction <= fullCircle) {
            pieces[index++] = this.pieceAt(column, row);
            pieces[index++] = this.pieceAt(column, row - 1);
            pieces[index++] = this.pieceAt(column - 1, row);
            pieces[index++] = this.pieceAt(column - 1, row - 1);
            if (reach > 1) {
                pieces[index++] = this.pieceAt(column, row - 2);
                pieces[index++] = this.pieceAt(column - 1, row - 2);
                pieces[index++] = this.pieceAt(column - 2, row);
                pieces[index++] = this.pieceAt(column - 2, row - 1);
                pieces[index++] = this.pieceAt(column - 2, row - 2);
            }
            if (reach >= 3) {
                pieces[index++] = this.pieceAt(column, row - 3);
                pieces[index++] = this.pieceAt(column - 1, row - 3);
                pieces[index++] = this.pieceAt(column - 2, row - 3);
                for (int i = 0; i < 4; i++) {
                    pieces[index++] = this.pieceAt(column - 3, row - i);
                }
            }
            if (reach >= 4) {
                pieces[index++] = this.pieceAt(column, row - 4);
                pieces[index++] = this.pieceAt(column - 1, row - 4);
                pieces[index++] = this.pieceAt(column - 2, row - 4);
                for (int i = 0; i < 5; i++) {
                    pieces[index++] = this.pieceAt(column - 4, row - i);
                }
                return pieces;
            }
        }
        return pieces;
    }

    // Hash lookup of the piece at a grid cell, keyed by (column << 8) + row
    private SpriteObject pieceAt(int column, int row) {
        IntMap table = this.pieceTable;
        int key = (column << 8) + row;
        ListNode[] buckets = table.buckets;
        // The mask clears the sign bit, so keys built from negative columns or rows still give a
        // valid bucket index.
        ListNode node = buckets[(key & 0x7fffffff) % buckets.length];
        while (node != null) {
            if (node.key == key) {
                return (SpriteObject) node.value;
            }
            node = node.next;
        }
        return null;
    }

    /**
     * Runs once per frame in this order: a launch on release, shots, bombs, queued explosions, the
     * tutorial sweep, moving or settling the ball, the level-end check, then the geometry and
     * guide refresh. A ball hit on a piece that isn't breakable returns early, so that tick skips
     * everything after the collision loop.
     */
    public final void update() {
        // The one-unit raise applied after a blocked ceiling therefore lasts only one tick.
        this.stopThreshold = this.stopSpeed;
        if (this.enabled) {
            // onKeyPressed(0) records a release, so letting go while charging launches here. In demo
            // mode this path never launches.
            if (this.heldKey == 0 && this.charging && !demoMode) {
                this.launch();
            }
            // The loop runs from the end because removing the current shot must not skip another.
            // Shots added by a '2' piece during the loop sit past the index and move from the next
            // tick.
            if (shots.size() > 0) {
                for (int i = shots.size() - 1; i >= 0; i--) {
                    Shot shot = (Shot) shots.elementAt(i);
                    shot.dx = componentX(shot.angle, Shot.speed);
                    shot.dy = componentY(shot.angle, Shot.speed);
                    this.shotStart.set(shot.x, shot.y);
                    // Path from the shot's pixel position to where its velocity takes it this
                    // tick.
                    this.shotEnd.set(shot.x + IntMap.fixedToInt(shot.dx), shot.y + IntMap.fixedToInt(shot.dy));
                    this.shotPath.setEndpoints(this.shotStart, this.shotEnd);
                    // Shots only scan the 2 by 2 cells ahead, since they move Shot.speed per tick.
                    SpriteObject[] pieces = this.piecesAhead(shot.x, shot.y, 1, shot.angle);
                    this.currentPiece = null;
                    for (int j = 0; j < pieces.length; j++) {
                        SpriteObject piece = pieces[j];
                        if (piece != null && piece.isActive()) {
                            this.findIntersection(piece, this.shotPath, shot.angle);
                            // Each hit piece is handled, so a shot can break several pieces in one
                            // tick. hitPiece() may remove the shot, and the later removeElement
                            // then finds nothing to remove.
                            if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                                this.hitBreakable = false;
                                this.hitPiece(piece, false, shot, null, false);
                            }
                        }
                    }
                    shot.x += IntMap.fixedToInt(shot.dx);
                    shot.y += IntMap.fixedToInt(shot.dy);
                    shot.steps++;
                    // The tail is placed behind the new position. A shot lasts four steps and is
                    // then dropped.
                    computeTrail(shot);
                    if (shot.steps >= 4) {
                        shots.removeElement(shot);
                    }
                }
            }
            if (bombs.size() > 0) {
                for (int i = bombs.size() - 1; i >= 0; i--) {
                    Cell bomb = (Cell) bombs.elementAt(i);
                    // Bombs fall along Cell.fallAngle; their speed grows by Cell.fallAcceleration
                    // each tick.
                    bomb.dx = componentX(Cell.fallAngle, bomb.speed);
                    bomb.dy = componentY(Cell.fallAngle, bomb.speed);
                    bomb.speed += Cell.fallAcceleration;
                    // The collision path starts at (4, 10) from the bomb's drawn position, half a
                    // cell's width across and a full cell's height down. The cell scan still uses
                    // the unshifted position.
                    this.bombStart.set(bomb.x + 4, bomb.y + 10);
                    this.bombEnd.set(bomb.x + 4 + IntMap.fixedToInt(bomb.dx), bomb.y + 10 + IntMap.fixedToInt(bomb.dy));
                    this.bombPath.setEndpoints(this.bombStart, this.bombEnd);
                    SpriteObject[] pieces;
                    // Reach grows with speed so a fast bomb can't step over a cell unseen.
                    // Example: a speed of 12 pixels a tick is at least 10 and under 20, so reach
                    // is 3 and 16 cells are checked.
                    if (IntMap.fixedToInt(bomb.speed) < 5) {
                        pieces = this.piecesAhead(bomb.x, bomb.y, 1, Cell.fallAngle);
                    } else if (IntMap.fixedToInt(bomb.speed) < 10) {
                        pieces = this.piecesAhead(bomb.x, bomb.y, 2, Cell.fallAngle);
                    } else if (IntMap.fixedToInt(bomb.speed) < 20) {
                        pieces = this.piecesAhead(bomb.x, bomb.y, 3, Cell.fallAngle);
                    } else {
                        pieces = this.piecesAhead(bomb.x, bomb.y, 4, Cell.fallAngle);
                    }
                    this.currentPiece = null;
                    for (int j = 0; j < pieces.length; j++) {
                        SpriteObject piece = pieces[j];
                        if (piece != null && piece.isActive()) {
                            this.findIntersection(piece, this.bombPath, Cell.fallAngle);
                            if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                                this.hitBreakable = false;
                                this.hitPiece(piece, false, null, bomb, false);
                            }
                        }
                    }
                    bomb.x += IntMap.fixedToInt(bomb.dx);
                    bomb.y += IntMap.fixedToInt(bomb.dy);
                    // A bomb is dropped once it is 10 pixels below the screen.
                    if (bomb.y > GameScreen.screenHeight + 10) {
                        bombs.removeElement(bomb);
                    }
                }
            }
        }

        // Pieces queued by a '5' blast are hit with chained set. A '5' hit here queues its own
        // neighbours after the current index, so each blast ring spreads on the following tick.
        if (this.enabled && pendingExplosions.size() > 0) {
            for (int i = pendingExplosions.size() - 1; i >= 0; i--) {
                SpriteObject piece = (SpriteObject) pendingExplosions.elementAt(i);
                this.hitPiece(piece, false, null, null, true);
                pendingExplosions.removeElement(piece);
            }
        }

        if (!frozen) {
            // With tutorialStep 0 this first branch always matches and does nothing, so normal
            // play has no automatic sweep. In steps 2 and 3 the sweep stops once the angle reaches
            // 35 degrees and charging begins. Step 1, or steps 2 and 3 at any other angle, keep
            // sweeping.
            if (tutorialStep != 1 && (IntMap.fixedToInt(this.angle) == 35 || tutorialStep == 0)) {
                if (tutorialStep == 2) {
                    // 35 << 16.
                    this.angle = 2293760;
                    this.beginAim();
                } else if (tutorialStep == 3) {
                    this.beginAim();
                }
            } else if (this.increasingAngle) {
                this.rotateRight();
                // Turns back once the angle is between 90 and 100 degrees, then sweeps down until
                // it is at most 4 or at least 350.
                if (IntMap.fixedToInt(this.angle) >= 90 && IntMap.fixedToInt(this.angle) <= 100) {
                    this.increasingAngle = false;
                }
            } else {
                this.rotateLeft();
                if (this.angle <= 4 || IntMap.fixedToInt(this.angle) >= 350) {
                    this.increasingAngle = true;
                }
            }
        }

        if (!this.aiming) {
            // A bounce is applied on the tick after the hit, using the hitSide stored then.
            if (this.bouncePending) {
                this.bounce();
                // For 'l' pieces, only levels named in bounceLevels go on to the ceiling check and
                // recentring. Every other bounce source always goes through it.
                checkBounce: {
                    if (this.bouncePiece.getType() == 'l') {
                        String label = this.screen.player.getLevel().label;
                        boolean listed = false;
                        if (label != null) {
                            for (int i = 0; i < this.bounceLevels.length; i++) {
                                if (label.equals(this.bounceLevels[i])) {
                                    listed = true;
                                    break;
                                }
                            }
                        }
                        if (!listed) {
                            break checkBounce;
                        }
                    }
                    // After a top-edge hit, checks the cells two rows up (one column either side)
                    // and one row up (left and right) for blocking pieces. If any is present, the
                    // threshold rises one raw unit and the ball is re-anchored at its tip. Side
                    // and bottom hits always re-anchor.
                    if (this.hitSide == 3) {
                        SpriteObject piece = this.bouncePiece;
                        this.pieceTable = this.screen.player.level.pieces;
                        int row = piece.row;
                        int column = piece.column;
                        boolean blocked;
                        if (!isBlockingObject(this.pieceAt(column - 1, row - 2))
                                && !isBlockingObject(this.pieceAt(column, row - 2))
                                && !isBlockingObject(this.pieceAt(column + 1, row - 2))
                                && !isBlockingObject(this.pieceAt(column - 1, row - 1))
                                && !isBlockingObject(this.pieceAt(column + 1, row - 1))) {
                            blocked = false;
                        } else {
                            this.stopThreshold = this.stopSpeed + 1;
                            blocked = true;
                        }
                        if (blocked) {
                            this.recenter();
                        }
                    } else {
                        this.recenter();
                    }
                }
                this.bouncePending = false;
                this.bouncePiece.setSpecial(false, this.hitSide);
            }

            // Velocity is the launch vector plus gravity. Example: angle 90 << 16 and speed 10 <<
            // 16 give about 10 pixels right, and gravity adds 2 pixels down.
            this.deltaX = componentX(this.angle, this.speed) + componentX(gravityAngle, this.gravity);
            if (this.verticalLaunch) {
                this.deltaX = 4;
            }
            this.deltaY = componentY(this.angle, this.speed) + componentY(gravityAngle, this.gravity);
            // Demo mode skips every collision, so the ball only flies until it leaves the screen.
            if (!demoMode) {
                SpriteObject[] pieces;
                // Reach thresholds here are 4, 8 and 16 pixels a tick, half those used for bombs.
                if (IntMap.fixedToInt(this.speed) < 4) {
                    pieces = this.piecesAhead(this.screenX, this.screenY, 1, this.angle);
                } else if (IntMap.fixedToInt(this.speed) < 8) {
                    pieces = this.piecesAhead(this.screenX, this.screenY, 2, this.angle);
                } else if (IntMap.fixedToInt(this.speed) < 16) {
                    pieces = this.piecesAhead(this.screenX, this.screenY, 3, this.angle);
                } else {
                    pieces = this.piecesAhead(this.screenX, this.screenY, 4, this.angle);
                }

                // The condition lets only pass 0 run, so the path is built once, from the tip to
                // the tip plus velocity.
                for (int pass = 0; pass < 3 && pass <= 0; pass++) {
                    this.currentPiece = null;
                    if (pass == 0) {
                        this.pathStart.set(this.screenX, this.screenY);
                        this.pathEnd.set(this.screenX + IntMap.fixedToInt(this.deltaX),
                                this.screenY + IntMap.fixedToInt(this.deltaY));
                        this.ballPath.setEndpoints(this.pathStart, this.pathEnd);
                    }
                    for (int i = 0; i < pieces.length; i++) {
                        this.currentPiece = pieces[i];
                        if (this.currentPiece != null && this.currentPiece.isActive()) {
                            this.findIntersection(this.currentPiece, this.ballPath, this.angle);
                            if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                                this.hitBreakable = false;
                                // Ends the whole tick unless the hit destroyed a breakable piece.
                                // The ball then doesn't move, the level-end check is skipped, and
                                // geometry is left as hitPiece() set it.
                                this.hitPiece(this.currentPiece, true, null, null, false);
                                if (!this.hitBreakable) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Motion moves the center, and setRotation() at the end of the tick rebuilds tip and
            // base from it. updateDirection() feeds gravity back into angle and speed, which bends
            // the path.
            this.centerX += IntMap.fixedToInt(this.deltaX);
            this.centerY += IntMap.fixedToInt(this.deltaY);
            this.updateDirection();
            // The top edge has no limit, so gravity can bring the ball back down. While shots are
            // alive, the ball isn't reset.
            if ((this.screenY >= GameScreen.screenHeight + this.ballRadius || this.screenX <= -this.ballRadius
                    || this.screenX >= GameScreen.screenWidth + this.ballRadius) && shots.size() == 0) {
                this.resetBall();
            }
            this.startedInside = false;
        } else if (this.settling) {
            // Each settling tick hits the first piece the tip overlaps. After six ticks settling
            // clears and settleTicks returns to 0.
            this.resolveOverlap();
            this.settleTicks++;
            if (this.settleTicks > 5) {
                this.settleTicks = 0;
                this.settling = false;
            }
        }

        // Every round must be aiming and not settling: all three when side rounds are active,
        // otherwise just the player's round. A launch must have happened, and no explosion, shot
        // or bomb may remain. Each round's update can reach this, and the levelComplete guard
        // keeps score from being credited twice.
        if ((GameData.hasSideRounds && this.screen.player.leftRound != null && this.screen.player.leftRound.aiming
                && this.screen.player.rightRound.aiming && this.screen.player.round.aiming
                && !this.screen.player.round.settling && !this.screen.player.leftRound.settling
                && !this.screen.player.rightRound.settling
                || (!GameData.hasSideRounds || this.screen.player.leftRound == null)
                && this.screen.player.round.aiming && !this.screen.player.round.settling)
                && !ballReady && pendingExplosions.size() <= 0 && shots.size() <= 0 && bombs.size() <= 0
                && !exploding) {
            this.checkLevelEnd();
        }

        this.setRotation();
        if (this.charging && this.enabled) {
            this.animateGuide();
        }
    }

    // Hits the first active piece the ball overlaps
    private void resolveOverlap() {
        this.pieceTable = this.screen.player.level.pieces;
        for (int column = 0; column < 12; column++) {
            for (int row = 0; row < 9; row++) {
                SpriteObject piece = this.pieceAt(column, row);
                if (piece != null && piece.isActive() && this.screenX >= piece.posX
                        && this.screenX <= piece.posX + 8 + 1 && this.screenY >= piece.posY
                        && this.screenY <= piece.posY + 10 + 1) {
                    this.hitPiece(piece, true, null, null, false);
                    return;
                }
            }
        }
    }

    /**
     * Returns the ball to aiming with speed 4 raw units. ballReady stays false, which is what lets
     * update reach checkLevelEnd. Ending a demo clears demoMode before freezing, because setPaused
     * refuses while demo mode is on.
     */
    private void resetBall() {
        if (demoMode) {
            demoMode = false;
            GameData.textX = GameScreen.screenWidth;
            setPaused(true);
        }
        frameCounter = 0;
        this.speed = 4;
        this.aiming = true;
        this.setRotation();
    }

    /**
     * byBall, shot, bomb and chained say what struck the piece. chained means a '5' blast. Types
     * '1', '3', '8', '9', 'a', '2' and '6' break and count toward hitCount, and '5' is counted
     * too. 'j' is removed, 'k' is never removed, 'l' bounces, and unknown types are ignored.
     */
    private void hitPiece(SpriteObject piece, boolean byBall, Shot shot, Cell bomb, boolean chained) {
        if (!piece.isActive()) {
            return;
        }
        // Selected pieces act as walls. Shots and bombs that reach them are destroyed, and the
        // ball snaps to the contact point and bounces or stops.
        if (piece.isSelected()) {
            if (!byBall) {
                if (shot != null) {
                    shots.removeElement(shot);
                }
                if (bomb != null) {
                    bombs.removeElement(bomb);
                }
                return;
            }
            this.screenX = this.hitPoint.x;
            this.screenY = this.hitPoint.y;
            this.recenter();
            // A slow landing on a top edge stops the ball. resetBall() returns it to aiming, and
            // with ballReady false, setRotation() keeps deriving tip and base from where the ball
            // stopped.
            if (this.hitSide == 3 && this.speed <= this.stopThreshold) {
                this.bouncePending = false;
                this.resetBall();
                return;
            }
            this.bouncePiece = piece;
            this.bouncePending = true;
            return;
        }
        switch (piece.getType()) {
            case '1':
            case '3':
            case '8':
            case '9':
            case 'a':
                hitCount++;
                this.hitBreakable = true;
                piece.deactivate();
                // A '9' arms dualRounds, so the next beginAim() and launch() also fire the left
                // and right rounds.
                if (piece.getType() == '9') {
                    GameData.dualRounds = true;
                }
                if (piece.getType() == 'a') {
                    // An 'a' drops a bomb from the piece's position. The bomb joins the shared
                    // list and starts falling on the next bomb pass.
                    bombs.addElement(new Cell(piece.posX, piece.posY));
                }
                if (piece.getType() != '9' && piece.getType() != '3' && piece.getType() != '8') {
                    break;
                }
                // '9', '3' and '8' raise darts by one. checkLevelEnd compares shotCount with
                // darts, so these pieces grant one more launch.
                this.screen.player.getLevel().darts++;
                return;
            case '2': {
                hitCount++;
                this.hitBreakable = true;
                piece.deactivate();
                // Eight shots start from the piece's center (half of 8 by 10), at 4 raw and at 45,
                // 90, 135, 180, 230, 270 and 315 degrees.
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, 4));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, 2949120));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, quarterTurn));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, 8847360));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, halfTurn));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, 15073280));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, threeQuarterTurn));
                shots.addElement(new Shot(piece.posX + 4, piece.posY + 5, 20643840));
                // Trails are recomputed for every shot, including older ones, so new shots have a
                // tail before their first paint.
                for (int i = 0; i < shots.size(); i++) {
                    computeTrail((Shot) shots.elementAt(i));
                }
                if (GameData.levelNumber == 5175) {
                    this.screen.player.showBonus = true;
                    return;
                }
                break;
            }
            // A '5' blast starts the explosion timer, hides the tip and sends the ball back to
            // aiming. It queues every active piece in the surrounding 5 by 5 cells for a chained
            // hit on the next tick. hitBreakable stays false, so a ball hit ends the tick.
            case '5': {
                explosionTicks = 0;
                exploding = true;
                this.ballHidden = true;
                hitCount++;
                piece.deactivate();
                this.resetBall();
                SpriteObject[] around = this.piecesAround(piece.posX, piece.posY);
                for (int i = 0; i < around.length; i++) {
                    if (around[i] != null && around[i].isActive()) {
                        pendingExplosions.addElement(around[i]);
                    }
                }
                if (bomb != null) {
                    bombs.removeElement(bomb);
                }
                if (GameData.levelNumber == 5175) {
                    this.screen.player.showBonus = true;
                    return;
                }
                break;
            }
            // A '6' turns the active neighbours in its 5 by 5 area into selected walls, except
            // 'l', 'j', 'k' and other '6' pieces. When it is destroyed by a blast, it marks
            // nothing.
            case '6': {
                hitCount++;
                this.hitBreakable = true;
                piece.deactivate();
                SpriteObject[] around = this.piecesAround(piece.posX, piece.posY);
                if (chained) {
                    return;
                }
                for (int i = 0; i < around.length; i++) {
                    SpriteObject other = around[i];
                    if (other != null && other.isActive() && other.getType() != 'l' && other.getType() != 'j'
                            && other.getType() != 'k' && around[i].getType() != '6') {
                        around[i].select();
                    }
                }
                return;
            }
            // 'j' is removed by any source. The ball stops at the contact point and starts
            // settling. A shot is absorbed, while a bomb keeps falling.
            case 'j':
                if (chained) {
                    piece.deactivate();
                    return;
                }
                if (byBall) {
                    this.settling = true;
                    this.screenX = this.hitPoint.x;
                    this.screenY = this.hitPoint.y;
                    this.recenter();
                    this.resetBall();
                } else if (shot != null) {
                    shots.removeElement(shot);
                }
                piece.deactivate();
                break;
            // 'k' is never deactivated: blasts ignore it, it absorbs shots and bombs, and it stops
            // the ball the same way 'j' does.
            case 'k':
                if (chained) {
                    return;
                }
                if (byBall) {
                    this.settling = true;
                    this.screenX = this.hitPoint.x;
                    this.screenY = this.hitPoint.y;
                    this.recenter();
                    this.resetBall();
                    return;
                }
                if (shot != null) {
                    shots.removeElement(shot);
                }
                if (bomb != null) {
                    bombs.removeElement(bomb);
                    return;
                }
                break;
            // 'l' absorbs shots and bombs and ignores blasts. For the ball it snaps to the contact
            // point and stops on a slow top landing; otherwise it queues a bounce and marks the
            // piece with the side hit.
            case 'l':
                if (chained) {
                    return;
                }
                if (!byBall) {
                    if (shot != null) {
                        shots.removeElement(shot);
                    }
                    if (bomb != null) {
                        bombs.removeElement(bomb);
                    }
                    return;
                }
                this.screenX = this.hitPoint.x;
                this.screenY = this.hitPoint.y;
                this.recenter();
                if (this.hitSide == 3 && this.speed <= this.stopThreshold) {
                    this.bouncePending = false;
                    this.resetBall();
                    piece.setSpecial(false, this.hitSide);
                    return;
                }
                this.bouncePiece = piece;
                this.bouncePending = true;
                piece.setSpecial(true, this.hitSide);
                return;
            default:
                break;
        }
    }

    // Reflects the angle off the side that was hit and damps the speed
    private void bounce() {
        if (this.angle >= 4 && this.angle <= quarterTurn) {
            if (this.hitSide == 1) {
                this.angle = fullCircle - this.angle;
            } else {
                this.angle = halfTurn - this.angle;
            }
            this.speed = IntMap.fixedMul(this.speed, IntMap.fixedDiv(393216, 458752));
            return;
        }
        // Example: 120 degrees becomes 240 off a left edge, otherwise 60.
        if (this.angle > quarterTurn && this.angle <= halfTurn) {
            if (this.hitSide == 1) {
                this.angle = threeQuarterTurn - (this.angle - quarterTurn);
            } else {
                this.angle = quarterTurn - (this.angle - quarterTurn);
            }
            this.speed = IntMap.fixedMul(this.speed, IntMap.fixedDiv(393216, 458752));
            return;
        }
        // Example: 200 degrees becomes 160 off a right edge, otherwise 340.
        if (this.angle > halfTurn && this.angle <= threeQuarterTurn) {
            if (this.hitSide == 2) {
                this.angle = quarterTurn + (threeQuarterTurn - this.angle);
            } else {
                this.angle = threeQuarterTurn + (threeQuarterTurn - this.angle);
            }
            this.speed = IntMap.fixedMul(this.speed, IntMap.fixedDiv(393216, 458752));
            return;
        }
        if (this.angle >= threeQuarterTurn && this.angle <= fullCircle) {
            if (this.hitSide == 2) {
                this.angle = fullCircle - this.angle;
            } else {
                this.angle = threeQuarterTurn - (this.angle - threeQuarterTurn);
            }
            this.speed = IntMap.fixedMul(this.speed, IntMap.fixedDiv(393216, 458752));
        }
    }

    /**
     * Pieces that count as a ceiling in the post-bounce check: active 'l' pieces or selected
     * pieces.
     */
    private static boolean isBlockingObject(SpriteObject piece) {
        if (piece != null && piece.isActive() && (piece.getType() == 'l' || piece.isSelected())) {
            return true;
        }
        return false;
    }

    /**
     * Used by findIntersection() to skip an edge shared by two solid pieces, so a ball only
     * collides with the outer faces of a solid block.
     */
    private static boolean isSolid(SpriteObject piece) {
        if (piece != null && piece.isActive() && (piece.getType() == 'l' || piece.getType() == 'j'
                || piece.getType() == 'k' || piece.isSelected())) {
            return true;
        }
        return false;
    }

    // Tests the path against each open edge of the piece; hitSide: 1 left, 2 right, 3 top, 4 bottom
    private Point findIntersection(SpriteObject piece, Segment path, int direction) {
        this.hitPoint.set(-1, -1);
        this.pieceTable = this.screen.player.level.pieces;
        SpriteObject left = this.pieceAt(piece.column - 1, piece.row);
        if ((!isSolid(piece) || !isSolid(left)) && (this.startedInside || direction >= 4 && direction <= halfTurn)) {
            // Lines at posX + 0, 2 and 4. A hit on line k is moved left by k + 2, which puts it at
            // posX - 2. A hit on the last line isn't moved because the loop ends first.
            for (int i = 0; i < 6; i += 2) {
                if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                    this.hitPoint.x -= i;
                    break;
                }
                this.edgeStart.set(piece.posX + i, piece.posY);
                this.edgeEnd.set(piece.posX + i, piece.posY + 10);
                this.edge.setEndpoints(this.edgeStart, this.edgeEnd);
                this.hitPoint = Segment.intersect(path, this.edge);
                this.hitSide = 1;
            }
        }
        SpriteObject above = this.pieceAt(piece.column, piece.row - 1);
        if ((!isSolid(piece) || !isSolid(above))
                && (this.startedInside || direction >= quarterTurn && direction <= threeQuarterTurn)
                && this.hitPoint.x == -1 && this.hitPoint.y == -1) {
            // Lines at posY + 0, 2, 4 and 6. A hit is moved up by the next offset, to posY - 2.
            for (int i = 0; i < 7; i += 2) {
                if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                    this.hitPoint.y -= i;
                    break;
                }
                this.edgeStart.set(piece.posX, piece.posY + i);
                this.edgeEnd.set(piece.posX + 8, piece.posY + i);
                this.edge.setEndpoints(this.edgeStart, this.edgeEnd);
                this.hitPoint = Segment.intersect(path, this.edge);
                this.hitSide = 3;
            }
        }
        SpriteObject below = this.pieceAt(piece.column, piece.row + 1);
        if ((!isSolid(piece) || !isSolid(below))
                && (this.startedInside || direction >= threeQuarterTurn || direction <= quarterTurn)
                && this.hitPoint.x == -1 && this.hitPoint.y == -1) {
            // Lines at posY + 10, 8 and 6. A hit is moved down to posY + 12.
            for (int i = 0; i < 6; i += 2) {
                if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                    this.hitPoint.y += i;
                    break;
                }
                this.edgeStart.set(piece.posX, piece.posY + 10 - i);
                this.edgeEnd.set(piece.posX + 8, piece.posY + 10 - i);
                this.edge.setEndpoints(this.edgeStart, this.edgeEnd);
                this.hitPoint = Segment.intersect(path, this.edge);
                this.hitSide = 4;
            }
        }
        SpriteObject right = this.pieceAt(piece.column + 1, piece.row);
        if ((!isSolid(piece) || !isSolid(right)) && (this.startedInside || direction >= halfTurn && direction <= fullCircle)
                && this.hitPoint.x == -1 && this.hitPoint.y == -1) {
            // Lines at posX + 8, 5 and 2, stepping by 3. A hit is moved right to posX + 11.
            for (int i = 0; i < 9; i += 3) {
                if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                    this.hitPoint.x += i;
                    break;
                }
                this.edgeStart.set(piece.posX + 8 - i, piece.posY);
                this.edgeEnd.set(piece.posX + 8 - i, piece.posY + 10);
                this.edge.setEndpoints(this.edgeStart, this.edgeEnd);
                this.hitPoint = Segment.intersect(path, this.edge);
                this.hitSide = 2;
            }
        }
        return this.hitPoint;
    }

    /**
     * While a fresh ball aims, base is fixed and center and tip are placed along the angle.
     * Otherwise center is fixed and tip and base are placed half an offset either side. Example:
     * ballRadius 10 plus guideExtension 7 at 90 degrees gives offset (17, 0), so base (100, 300)
     * puts the tip at 117 and the guide at 134.
     */
    private void setRotation() {
        if (this.aiming) {
            // The addition happens before the shift, so the length is (ballRadius +
            // guideExtension) << 16.
            this.offsetX = IntMap.fixedToInt(componentX(this.angle, this.ballRadius + guideExtension << 16));
            this.offsetY = IntMap.fixedToInt(componentY(this.angle, this.ballRadius + guideExtension << 16));
        } else {
            this.offsetX = IntMap.fixedToInt(componentX(this.angle, this.ballRadius << 16));
            this.offsetY = IntMap.fixedToInt(componentY(this.angle, this.ballRadius << 16));
        }
        if (this.aiming && ballReady) {
            this.centerX = this.baseX + this.offsetX / 2;
            this.centerY = this.baseY + this.offsetY / 2;
            this.screenX = this.baseX + this.offsetX;
            this.screenY = this.baseY + this.offsetY;
            // When charging on odd frames the guide end isn't reset here, so the length
            // animateGuide() set stays in place.
            if (frameCounter % 2 == 0 || !this.charging) {
                this.guideX = this.screenX + this.offsetX;
                this.guideY = this.screenY + this.offsetY;
                return;
            }
        } else {
            this.screenX = this.centerX + this.offsetX / 2;
            this.screenY = this.centerY + this.offsetY / 2;
            this.baseX = this.centerX - this.offsetX / 2;
            this.baseY = this.centerY - this.offsetY / 2;
        }
    }

    /**
     * The tail sits 5 pixels behind the shot along its angle (327680 is 5 << 16). Example: at 90
     * degrees the tail is 5 pixels to the left.
     */
    private static void computeTrail(Shot shot) {
        int trailX = IntMap.fixedToInt(componentX(shot.angle, 327680));
        int trailY = IntMap.fixedToInt(componentY(shot.angle, 327680));
        shot.tailX = shot.x - trailX;
        shot.tailY = shot.y - trailY;
    }

    /**
     * Treats the tip as fixed and places center and base behind it along the angle at ballRadius.
     * It is used after the tip has been snapped to a hit point.
     */
    private void recenter() {
        this.offsetX = IntMap.fixedToInt(componentX(this.angle, this.ballRadius << 16));
        this.offsetY = IntMap.fixedToInt(componentY(this.angle, this.ballRadius << 16));
        this.centerX = this.screenX - this.offsetX / 2;
        this.centerY = this.screenY - this.offsetY / 2;
        this.baseX = this.centerX - this.offsetX / 2;
        this.baseY = this.centerY - this.offsetY / 2;
    }

    private void checkLevelEnd() {
        // levelComplete stops score from being credited twice.
        if (levelComplete) {
            return;
        }
        Sprite level = this.screen.player.getLevel();
        // Percentage of the target: hitCount * 100 / breakableCount, so 15 hits against 20 gives
        // 75. breakableCount must not be 0.
        level.percent = hitCount * 100 / level.breakableCount;
        // While launches remain, the level ends early only when no active breakable piece is left:
        // types '5', '8', '3', '6', '1', 'a', '2' and '9'. Otherwise the rounds are laid out again
        // for the next shot.
        if (shotCount < level.darts && !this.screen.flow.levelSelect.marked) {
            int remaining = 0;
            IntMap buffer = this.screen.player.getLevel().pieces;
            SpriteObject[] pieces = new SpriteObject[buffer.size];
            buffer.copyValues(pieces);
            for (int i = 0; i < pieces.length; i++) {
                SpriteObject piece = pieces[i];
                if ((piece.getType() == '5' || piece.getType() == '8' || piece.getType() == '3'
                        || piece.getType() == '6' || piece.getType() == '1' || piece.getType() == 'a'
                        || piece.getType() == '2' || piece.getType() == '9') && piece.isActive()) {
                    remaining++;
                }
            }
            if (remaining == 0) {
                GameData.score += level.percent;
                levelComplete = true;
                this.screen.player.advanceWave();
                // On this path sprites are cleared only for a score below 100 percent, while the
                // hitsNeeded path below always clears them.
                if (level.percent != 100) {
                    GameData.clearSprites();
                }
                if (GameData.levelNumber == 5175) {
                    this.screen.player.paused = true;
                }
                GameData.hasSideRounds = false;
            } else {
                GameData.hasSideRounds = false;
                this.screen.player.layoutRounds();
            }
        } else if (hitCount >= level.hitsNeeded) {
            GameData.score += level.percent;
            levelComplete = true;
            this.screen.player.advanceWave();
            GameData.clearSprites();
            if (GameData.levelNumber == 5175) {
                this.screen.player.paused = true;
            }
            GameData.hasSideRounds = false;
        } else if (!this.screen.flow.levelSelect.marked) {
            levelFailed = true;
            GameData.textX = GameScreen.screenWidth;
            this.screen.player.retryCount = 0;
            GameData.hasSideRounds = false;
        } else {
            GameData.hasSideRounds = false;
            this.screen.player.layoutRounds();
        }
        // Sound 1 plays on completion and sound 2 on failure. Both outcomes clear the side-round
        // flags.
        if (levelComplete) {
            GameScreen.playSound(1);
            GameData.hasSideRounds = false;
            GameData.dualRounds = false;
            return;
        }
        if (levelFailed) {
            GameScreen.playSound(2);
            GameData.hasSideRounds = false;
            GameData.dualRounds = false;
        }
    }

    // Derives speed (Newton square root) and angle (arcsine) from the velocity vector
    private void updateDirection() {
        int squared = IntMap.fixedMul(this.deltaX, this.deltaX) + IntMap.fixedMul(this.deltaY, this.deltaY);
        int root = squared + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            root = root + IntMap.fixedDiv(squared, root) >> 1;
        }
        this.speed = root;
        if (this.speed < 4) {
            this.speed = IntMap.fixedMul(-65536, this.speed);
        }
        int absX = IntMap.fixedAbs(this.deltaX);
        int absY = IntMap.fixedAbs(this.deltaY);
        // A stationary ball keeps its previous angle.
        if (this.speed == 4) {
            return;
        }
        if (this.deltaX >= 4 && this.deltaY < 4 || this.deltaX < 4 && this.deltaY >= 4) {
            int ratio = IntMap.fixedDiv(absY, this.speed);
            // The ratio is clamped because rounding can push it past 1, and asin() throws above
            // 65536.
            if (ratio > 65536) {
                ratio = 65536;
            }
            this.angle = asin(ratio);
        } else {
            int ratio = IntMap.fixedDiv(absX, this.speed);
            if (ratio > 65536) {
                ratio = 65536;
            }
            this.angle = asin(ratio);
        }
        if (this.deltaX >= 4 && this.deltaY < 4) {
            this.angle = quarterTurn - this.angle;
            return;
        }
        if (this.deltaX >= 4 && this.deltaY >= 4) {
            this.angle = halfTurn - this.angle;
            return;
        }
        if (this.deltaX < 4 && this.deltaY >= 4) {
            this.angle = threeQuarterTurn - this.angle;
            return;
        }
        this.angle = fullCircle - this.angle;
    }

    // Grows and shrinks the aiming guide while charging
    private void animateGuide() {
        if (this.guideGrowing) {
            this.guideLength++;
            if (this.guideLength >= this.guideMaxLength) {
                this.guideGrowing = false;
            }
        } else {
            this.guideLength--;
            if (this.guideLength <= this.guideMinLength) {
                this.guideGrowing = true;
            }
        }
        this.guideX = this.screenX + this.offsetX * this.guideLength / 15;
        this.guideY = this.screenY + this.offsetY * this.guideLength / 15;
    }

    /**
     * Draws the guide, shots, bombs and the start marker, then the base and tip sprites. The frame
     * is chosen from the angle rounded down to 5 degrees and repeats every 90 degrees, and one of
     * the transform codes 5, 3 and 6 is applied for the second, third and fourth quarters. It also
     * advances the explosion timer.
     */
    public final void paint(Graphics graphics) {
        if (!frozen && this.aiming && ballReady && this.enabled && this.screenY <= GameScreen.screenHeight
                && this.screenX >= 0 && this.screenX <= GameScreen.screenWidth) {
            graphics.setColor(255, 0, 0);
            graphics.drawLine(this.guideX, this.guideY, this.screenX, this.screenY);
        }
        if (this.enabled) {
            for (int i = 0; i < shots.size(); i++) {
                Shot shot = (Shot) shots.elementAt(i);
                graphics.setColor(0, 0, 0);
                graphics.drawLine(shot.x, shot.y, shot.tailX, shot.tailY);
            }
            for (int i = 0; i < bombs.size(); i++) {
                Cell bomb = (Cell) bombs.elementAt(i);
                GameData.tileSprites[27].paint(graphics, bomb.x, bomb.y, 0);
            }
        }
        if (this.enabled && !this.screen.player.showBonus) {
            GameData.baseSprites[19].paint(graphics, MapLoader.startX + SpriteObject.pieceOffsetX,
                    MapLoader.startY + SpriteObject.pieceOffsetY, 0);
        }
        if (!this.screen.player.showBonus) {
            int frame = 0;
            // Example: 37.9 degrees is drawn as 35, which is frame 6.
            int degrees = IntMap.fixedToInt(this.angle) / 5 * 5;
            if (degrees == 360) {
                degrees = 0;
            }
            int transform = 0;
            switch (degrees) {
                case 0:
                case 180:
                case 360:
                    frame = 0;
                    if (this.aiming && ballReady) {
                        baseFrame = 0;
                    }
                    break;
                case 5:
                case 95:
                case 185:
                case 275:
                    frame = 9;
                    if (this.aiming && ballReady) {
                        baseFrame = 9;
                    }
                    break;
                case 10:
                case 100:
                case 190:
                case 280:
                    frame = 1;
                    if (this.aiming && ballReady) {
                        baseFrame = 1;
                    }
                    break;
                case 15:
                case 105:
                case 195:
                case 285:
                    frame = 2;
                    if (this.aiming && ballReady) {
                        baseFrame = 2;
                    }
                    break;
                case 20:
                case 110:
                case 200:
                case 290:
                    frame = 3;
                    if (this.aiming && ballReady) {
                        baseFrame = 3;
                    }
                    break;
                case 25:
                case 115:
                case 205:
                case 295:
                    frame = 4;
                    if (this.aiming && ballReady) {
                        baseFrame = 4;
                    }
                    break;
                case 30:
                case 120:
                case 210:
                case 300:
                    frame = 5;
                    if (this.aiming && ballReady) {
                        baseFrame = 5;
                    }
                    break;
                case 35:
                case 125:
                case 215:
                case 305:
                    frame = 6;
                    if (this.aiming && ballReady) {
                        baseFrame = 6;
                    }
                    break;
                case 40:
                case 130:
                case 220:
                case 310:
                    frame = 7;
                    if (this.aiming && ballReady) {
                        baseFrame = 7;
                    }
                    break;
                case 45:
                case 135:
                case 225:
                case 315:
                    frame = 8;
                    if (this.aiming && ballReady) {
                        baseFrame = 8;
                    }
                    break;
                case 50:
                case 140:
                case 230:
                case 320:
                    frame = 10;
                    if (this.aiming && ballReady) {
                        baseFrame = 10;
                    }
                    break;
                case 55:
                case 145:
                case 235:
                case 325:
                    frame = 11;
                    if (this.aiming && ballReady) {
                        baseFrame = 11;
                    }
                    break;
                case 60:
                case 150:
                case 240:
                case 330:
                    frame = 12;
                    if (this.aiming && ballReady) {
                        baseFrame = 12;
                    }
                    break;
                case 65:
                case 155:
                case 245:
                case 335:
                    frame = 13;
                    if (this.aiming && ballReady) {
                        baseFrame = 13;
                    }
                    break;
                case 70:
                case 160:
                case 250:
                case 340:
                    frame = 14;
                    if (this.aiming && ballReady) {
                        baseFrame = 14;
                    }
                    break;
                case 75:
                case 165:
                case 255:
                case 345:
                    frame = 15;
                    if (this.aiming && ballReady) {
                        baseFrame = 15;
                    }
                    break;
                case 80:
                case 170:
                case 260:
                case 350:
                    frame = 16;
                    if (this.aiming && ballReady) {
                        baseFrame = 16;
                    }
                    break;
                case 85:
                case 175:
                case 265:
                case 355:
                    frame = 17;
                    if (this.aiming && ballReady) {
                        baseFrame = 17;
                    }
                    break;
                case 90:
                case 270:
                    frame = 18;
                    if (this.aiming && ballReady) {
                        baseFrame = 18;
                    }
                    break;
                default:
                    break;
            }
            int step = degrees / 5;
            int tipX;
            int tipY;
            // Example: 125 degrees uses index (125 - 90) / 5 = 7 with transform 5. Exactly 90
            // falls to the first-quarter branch with step 18, and 180 and 270 fall in the
            // third-quarter branch.
            if (degrees > 90 && degrees < 180) {
                int index = (degrees - 90) / 5;
                transform = 5;
                tipX = this.screenX - (GameData.tipSprites[frame].getWidthFor(5) - TIP_OFFSET_Y[index]);
                tipY = this.screenY - TIP_OFFSET_X[index];
                if (this.aiming && ballReady) {
                    baseDrawX = this.baseX - (GameData.baseSprites[baseFrame].getWidthFor(5) - BASE_OFFSET_Y[index]);
                    baseDrawY = this.baseY - BASE_OFFSET_X[index];
                }
            } else if (degrees >= 180 && degrees <= 270) {
                int index = (degrees - 180) / 5;
                transform = 3;
                tipX = this.screenX - (GameData.tipSprites[frame].getWidthFor(3) - TIP_OFFSET_X[index]);
                tipY = this.screenY - (GameData.tipSprites[frame].getHeightFor(3) - TIP_OFFSET_Y[index]);
                if (this.aiming && ballReady) {
                    baseDrawX = this.baseX - (GameData.baseSprites[baseFrame].getWidthFor(3) - BASE_OFFSET_X[index]);
                    baseDrawY = this.baseY - (GameData.baseSprites[baseFrame].getHeightFor(3) - BASE_OFFSET_Y[index]);
                }
            } else if (degrees > 270 && degrees < 360) {
                int index = (degrees - 270) / 5;
                transform = 6;
                tipX = this.screenX - TIP_OFFSET_Y[index];
                tipY = this.screenY - (GameData.tipSprites[frame].getHeightFor(6) - TIP_OFFSET_X[index]);
                if (this.aiming && ballReady) {
                    baseDrawX = this.baseX - BASE_OFFSET_Y[index];
                    baseDrawY = this.baseY - (GameData.baseSprites[baseFrame].getHeightFor(6) - BASE_OFFSET_X[index]);
                }
            } else {
                tipX = this.screenX - TIP_OFFSET_X[step];
                tipY = this.screenY - TIP_OFFSET_Y[step];
                if (this.aiming && ballReady) {
                    baseDrawX = this.baseX - BASE_OFFSET_X[step];
                    baseDrawY = this.baseY - BASE_OFFSET_Y[step];
                }
            }
            if (this.aiming && ballReady) {
                baseTransform = transform;
            }
            // The base is drawn with the position and transform stored the last time this round
            // aimed, adjusted by the sprite's anchor for that transform.
            GameData.baseSprites[baseFrame].paint(graphics,
                    baseDrawX - GameData.baseSprites[baseFrame].getAnchorX(baseTransform),
                    baseDrawY - GameData.baseSprites[baseFrame].getAnchorY(baseTransform), baseTransform);
            // The tip is hidden during a blast unless a fresh ball is waiting, after the level
            // ends, or after a '5' hid it.
            if ((!exploding || ballReady) && !levelFailed && !levelComplete && !this.ballHidden) {
                GameData.tipSprites[frame].paint(graphics,
                        tipX - GameData.tipSprites[frame].getAnchorX(transform),
                        tipY - GameData.tipSprites[frame].getAnchorY(transform), transform);
            }
        }
        // Counting happens once per paint. Any paint while not exploding also resets the counter.
        if (exploding && explosionTicks < explosionDuration) {
            explosionTicks++;
            return;
        }
        explosionTicks = 0;
        exploding = false;
    }

    /**
     * Steps 5 degrees (327680) counter-clockwise, at most once per 60 ms, and only for a fresh
     * ball. The timestamp updates even when the angle can't change. 5 degrees goes to 4 rather
     * than 0. Example: from 4 the result wraps to fullCircle - 327676, just under 355 degrees.
     */
    private void rotateLeft() {
        if (levelComplete) {
            return;
        }
        if (System.currentTimeMillis() - lastRotateTime < 60L) {
            return;
        }
        lastRotateTime = System.currentTimeMillis();
        if (this.aiming && ballReady) {
            if (this.angle == 327680) {
                this.angle = 4;
                return;
            }
            this.angle -= 327680;
            if (this.angle < 4) {
                this.angle = fullCircle + this.angle;
            }
        }
    }

    /**
     * 23265280 is 355 << 16. Stepping past it goes to 4 instead of 360, and anything beyond
     * fullCircle wraps down.
     */
    private void rotateRight() {
        if (levelComplete) {
            return;
        }
        if (System.currentTimeMillis() - lastRotateTime < 60L) {
            return;
        }
        lastRotateTime = System.currentTimeMillis();
        if (this.aiming && ballReady) {
            if (this.angle == 23265280) {
                this.angle = 4;
                return;
            }
            this.angle += 327680;
            if (this.angle > fullCircle) {
                this.angle -= fullCircle;
            }
        }
    }

    /**
     * Only acts while aiming. When dualRounds is armed and side rounds exist, it sets them 20
     * degrees (1310720) either side of this angle, wrapping across 0, and positions them. It then
     * takes the first guide step and starts charging.
     */
    private void beginAim() {
        if (this.aiming) {
            this.setRotation();
            if (GameData.dualRounds) {
                if (this.screen.player.leftRound == null) {
                    return;
                }
                this.screen.player.leftRound.angle = this.angle - 1310720;
                this.screen.player.rightRound.angle = this.angle + 1310720;
                if (this.screen.player.leftRound.angle < 4) {
                    this.screen.player.leftRound.angle = fullCircle + this.screen.player.leftRound.angle;
                }
                if (this.screen.player.rightRound.angle > fullCircle) {
                    this.screen.player.rightRound.angle = this.screen.player.rightRound.angle - fullCircle;
                }
                this.screen.player.leftRound.setRotation();
                this.screen.player.rightRound.setRotation();
            }
            this.animateGuide();
            this.charging = true;
        }
    }

    /**
     * A tip inside any nearby box, active or not, sets startedInside so collisions ignore
     * direction on the first tick. In the tutorial, each call made while the panel isn't sliding
     * shows message 46 + step and advances the step. Once the step passes 3, the ball fires at
     * full guide length and the tutorial ends.
     */
    private void launch() {
        SpriteObject[] pieces = this.piecesAround(this.screenX, this.screenY);
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null && this.screenX >= pieces[i].posX && this.screenX <= pieces[i].posX + 8
                    && this.screenY >= pieces[i].posY && this.screenY <= pieces[i].posY + 10) {
                this.startedInside = true;
                break;
            }
        }
        if (tutorialStep != 0) {
            if (this.screen.flow.slideOffset == 0) {
                this.screen.flow.prepareDialog();
                this.screen.flow.dialog.show(46 + tutorialStep,
                        GameScreen.screenWidth - (this.screen.flow.padding << 2), this.screen.flow.messageY);
                tutorialStep++;
            }
            if (tutorialStep > 3) {
                this.guideLength = this.guideMaxLength;
                if (this.aiming && ballReady) {
                    ballReady = false;
                    if (!this.screen.flow.levelSelect.marked && !demoMode) {
                        shotCount++;
                    }
                    this.aiming = false;
                    // Example: guide length 20 launches at 20 << 16.
                    this.speed = this.guideLength << 16;
                    if (GameData.dualRounds) {
                        this.screen.player.leftRound.speed = this.guideLength << 16;
                        this.screen.player.rightRound.speed = this.guideLength << 16;
                        this.screen.player.rightRound.aiming = false;
                        this.screen.player.leftRound.aiming = false;
                        // Side rounds fly at the same speed. dualRounds is cleared so a '9' grants
                        // one triple launch.
                        GameData.hasSideRounds = true;
                        GameData.dualRounds = false;
                    }
                    this.lastLaunchAngle = this.angle;
                    if (this.angle != 0 && this.angle != 4) {
                        this.verticalLaunch = false;
                    } else {
                        this.verticalLaunch = true;
                        this.angle = 327680;
                    }
                    this.charging = false;
                    // The ball flies at baseRadius - 2, which makes its tip-to-base distance
                    // shorter in flight than while aiming.
                    this.ballRadius = this.baseRadius - 2;
                    System.out.println(new StringBuffer("angle is ").append(this.angle).append(",")
                            .append(this.speed).toString());
                }
                tutorialStep = 0;
                return;
            }
        } else if (this.aiming && ballReady) {
            ballReady = false;
            if (!this.screen.flow.levelSelect.marked && !demoMode) {
                shotCount++;
            }
            this.aiming = false;
            this.speed = this.guideLength << 16;
            if (GameData.dualRounds) {
                this.screen.player.leftRound.speed = this.guideLength << 16;
                this.screen.player.rightRound.speed = this.guideLength << 16;
                this.screen.player.rightRound.aiming = false;
                this.screen.player.leftRound.aiming = false;
                GameData.hasSideRounds = true;
                GameData.dualRounds = false;
            }
            this.lastLaunchAngle = this.angle;
            if (this.angle != 0 && this.angle != 4) {
                this.verticalLaunch = false;
            } else {
                this.angle = 327680;
                this.verticalLaunch = true;
            }
            this.charging = false;
            this.ballRadius = this.baseRadius - 2;
            System.out.println(new StringBuffer("angle is ").append(this.angle).append(",").append(this.speed)
                    .toString());
        }
    }

    /**
     * Key 21 behaves as key 8, and key 0 records a release. While a key is held, a different new
     * key is replaced by the held one. When frozen or failed, a key is only recorded as held. In
     * the tutorial, rotate and fire keys are only recorded, and onKeyReleased() uses them to move
     * the dialog selection.
     */
    public final void onKeyPressed(byte key) {
        if (key == 21) {
            key = 8;
        }
        if (key == 0) {
            this.heldKey = 0;
            return;
        }
        if (keyHeld && this.heldKey != key && this.heldKey != 0) {
            key = this.heldKey;
        }
        this.lastKey = key;
        if (!frozen && !levelFailed) {
            keyHeld = true;
            switch (key) {
                case 1:
                case 2:
                case 18:
                case 20:
                    GameScreen.lowerMusicVolume();
                    if (tutorialStep != 0) {
                        this.heldKey = key;
                        return;
                    }
                    // Keys 1 and 18 rotate only if they aren't already the held key, so a repeated
                    // press event doesn't rotate again. Keys 2 and 20 rotate on every event, still
                    // limited by the 60 ms throttle.
                    if (this.heldKey != 18 && this.heldKey != 1) {
                        this.rotateLeft();
                    }
                    break;
                case 5:
                case 6:
                case 22:
                case 24:
                    GameScreen.raiseMusicVolume();
                    if (tutorialStep != 0) {
                        this.heldKey = key;
                        return;
                    }
                    if (this.heldKey != 24 && this.heldKey != 6) {
                        this.rotateRight();
                    }
                    break;
                case 8:
                case 21:
                    if (tutorialStep == 0 && !levelComplete) {
                        this.beginAim();
                        break;
                    }
                    this.heldKey = key;
                    return;
                case 16:
                    // Calls the player's update() directly, only when GameFlow.cheatActive is set
                    // outside demo mode and the tutorial.
                    if (GameFlow.cheatActive && !demoMode && tutorialStep == 0) {
                        this.screen.player.update();
                    }
                    break;
                case 29:
                    // Restarts the level. The ball returns to aiming before the player resets the
                    // level.
                    if (tutorialStep == 0 && !frozen) {
                        Sprite level = this.screen.player.getLevel();
                        this.resetBall();
                        // Restarting a completed level takes back the level.percent that
                        // checkLevelEnd added to score.
                        if (levelComplete) {
                            GameData.score -= level.percent;
                        }
                        this.screen.player.resetLevel();
                        break;
                    }
                    // In the tutorial the key isn't recorded as held.
                    return;
                default:
                    break;
            }
            this.heldKey = key;
            return;
        }
        this.heldKey = key;
    }

    /**
     * Acts only on the release of lastKey while keyHeld is set, so only one release per press
     * counts. Levels that are frozen, failed or complete ignore releases. Fire launches only if it
     * is still the held key and fireLocked is off.
     */
    public final void onKeyReleased(byte key) {
        if (key == 21) {
            key = 8;
        }
        if (!frozen && !levelFailed && !levelComplete) {
            if (keyHeld && key == this.lastKey) {
                keyHeld = false;
                switch (key) {
                    case 1:
                    case 18:
                        if (tutorialStep != 0) {
                            this.screen.flow.dialog.moveSelection(true);
                            return;
                        }
                        break;
                    case 6:
                    case 24:
                        if (tutorialStep != 0) {
                            this.screen.flow.dialog.moveSelection(false);
                            return;
                        }
                        break;
                    case 8:
                    case 21:
                        if (this.heldKey == key && !fireLocked) {
                            this.launch();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves the base anchor. The ball follows on the next setRotation() while a fresh ball is
     * aiming.
     */
    public final void setStart(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    public static int getShotCount() {
        return shotCount;
    }

    public static int getHitCount() {
        return hitCount;
    }

    /**
     * reset() doesn't clear these counters. In the code shown, they change only here, in launch()
     * and in hitPiece().
     */
    public static void resetShotCount() {
        shotCount = 0;
    }

    public static void resetHitCount() {
        hitCount = 0;
    }

    public static boolean isLevelDone() {
        return levelComplete;
    }

    public static void setPaused(boolean value) {
        if (value && demoMode) {
            frozen = false;
            return;
        }
        frozen = value;
    }

    public static boolean isPaused() {
        return frozen;
    }

    public static boolean isLevelFailed() {
        return levelFailed;
    }

    public static void clearLevelDone() {
        levelComplete = false;
    }

    public static void clearLevelFailed() {
        levelFailed = false;
    }

    /**
     * Until this is called, update() and paint() skip launching, shots, bombs and queued
     * explosions.
     */
    public final void start() {
        this.enabled = true;
    }
}
