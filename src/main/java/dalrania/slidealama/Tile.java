/*
 * A board piece, drawn with AnimatedSprite, that belongs to side 0 or side 1, each with its own
 * still image. The constructor claims a random free slot in the board's lock array and places the
 * sprite from that slot. After that, draw does all per-frame work: fading, restoring the still
 * image when a value animation ends, and sliding toward targetX after setSide has switched sides.
 * While sliding it clears the board's running flag and sets it again on arrival. Fading to zero
 * sets the board's paused flag, which in turn stops this sprite from being drawn.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

public final class Tile {
    private AnimatedSprite sprite;
    /**
     * 0 or 1; decides the still image, the half of the slot array and the slide direction.
     */
    private int side;
    private int targetX;
    private boolean moving;
    /**
     * Cleared by setSide so that the mid-slide sheet swap happens once per slide.
     */
    private boolean placed;
    private boolean fading;

    private int row;
    private int slot;
    /**
     * Set by setValue so that the still image comes back when that animation finishes.
     */
    private boolean pendingAnim;
    /**
     * Vertical shift fixed at creation: 5 minus a share of 5 proportional to the board's push
     * count.
     */
    private int offset;

    private final SlideScreen board;

    public Tile(SlideScreen slideScreen, int initialSide, GameScene gameScene) {
        this.board = slideScreen;
        this.moving = false;
        this.fading = false;
        this.row = 0;
        this.pendingAnim = false;
        this.sprite = new AnimatedSprite(App.instance.lamaImage, gameScene);
        setKind(initialSide);
        // Each side advances its own counter on the board.
        if (initialSide == 0) {
            SlideScreen.nextLeftTap(slideScreen);
        }
        if (initialSide == 1) {
            SlideScreen.nextRightTap(slideScreen);
        }
        // pick a free slot on this side
        do {
            // Side 1 slots sit 5 above the row number; the loop ends only when an unlocked slot
            // turns up, so the side needs at least one free slot.
            this.row = GameCanvas.randomInt(SlideScreen.getColumnLocked(slideScreen).length / 2);
            this.slot = this.row + (this.side == 1 ? 5 : 0);
        } while (SlideScreen.getColumnLocked(slideScreen)[this.slot]);
        SlideScreen.getColumnLocked(slideScreen)[this.slot] = true;
        // Side 1 counts rightward from rightMargin and side 0 leftward from 5 rows in; row 2 on
        // side 0 gives 37, so the sprite starts at 31.
        int x = this.side == 1 ? (this.row * 15) + SlideScreen.rightMargin : ((5 - this.row) * 15) - 8;
        int startX = x - 6;
        this.offset = 5 - FixedPoint.times(FixedPoint.divideInts(5, SlideScreen.getColumns(slideScreen).length), SlideScreen.getPushCount(slideScreen)).getWhole();
        this.sprite.posX.setWhole(startX);
        placeCaption();
        this.sprite.visible = true;
        SlideScreen.nextPush(slideScreen);
        SlideScreen.chooseSpawnFor(slideScreen, -1);
        // targetX starts at the spawn point, so nothing slides until setSide.
        this.targetX = startX;
        this.placed = true;
    }

    private void placeCaption() {
        // Bottom-aligns the current frame height: with screen height 320, a 32-pixel frame and
        // offset 5, the top is 288, and a 38-pixel frame sits 6 pixels higher.
        this.sprite.posY.setWhole((GameCanvas.screenHeight - this.sprite.frameHeight) + this.offset + (-5));
    }

    private void setKind(int kind) {
        this.side = kind;
        int current = this.side;
        if (current == 0) {
            this.sprite.setImage(App.instance.lamaImage);
        } else if (current == 1) {
            this.sprite.setImage(App.instance.tileImage);
        }
    }

    public final void setSide(int newSide) {
        if (this.side != newSide) {
            // The arrow sheet is chosen before side changes, because refreshSprite reads side, so
            // it shows the side being left.
            refreshSprite();
            this.side = newSide;
            if (this.side == 0) {
                // The slide target shifts by rightMargin toward the new side.
                this.targetX -= SlideScreen.rightMargin;
            } else {
                this.targetX += SlideScreen.rightMargin;
            }
            this.moving = true;
            this.placed = false;
            this.pendingAnim = false;
        }
    }

    public final void draw(Graphics graphics) {
        if (!this.board.paused) {
            this.sprite.draw(graphics);
        }
        if (this.fading) {
            // Alpha drops by 6 per draw; from 100 it reaches 0 on the 17th draw, which pauses the
            // board.
            this.sprite.setAlpha(this.sprite.alpha - 6);
            if (this.sprite.alpha <= 0) {
                this.board.paused = true;
            }
        }
        // finished stays set until the next setDelay, so this block runs on every draw after an
        // animation ends; only a value animation brings back the still image.
        if (this.sprite.finished) {
            if (this.pendingAnim) {
                this.sprite.setImage(this.side != 0 ? App.instance.tileImage : App.instance.lamaImage);
            }
            this.pendingAnim = false;
            placeCaption();
        }
        if (this.moving) {
            // The board is not running while this tile slides.
            this.board.running = false;
            this.pendingAnim = false;
            if (this.side == 1) {
                // Moves by bannerSpeed each draw, snaps to targetX on reaching it, and then shows
                // the side's still image.
                this.sprite.posX.add(SlideScreen.bannerSpeed);
                if (this.sprite.posX.getWhole() >= this.targetX) {
                    this.sprite.posX.setWhole(this.targetX);
                    this.sprite.setImage(App.instance.tileImage);
                    this.board.running = true;
                    this.moving = false;
                }
            } else {
                this.sprite.posX.subtract(SlideScreen.bannerSpeed);
                if (this.sprite.posX.getWhole() <= this.targetX) {
                    this.sprite.posX.setWhole(this.targetX);
                    this.sprite.setImage(App.instance.lamaImage);
                    this.board.running = true;
                    this.moving = false;
                }
            }
            if (!this.placed) {
                // swapping the sheet resets the frame, so keep the current one
                int frame = this.sprite.currentFrame;
                // Past titleX, the hint sheet for the arrival side plays once per slide.
                if (this.sprite.posX.getWhole() > SlideScreen.titleX && this.side == 1) {
                    this.sprite.setSheet(SlideScreen.tileImageFor(this.board, App.hintIndex, 1), 25, 32);
                    this.sprite.setDelay(2);
                    this.placed = true;
                }
                if (this.sprite.posX.getWhole() < SlideScreen.titleX && this.side == 0) {
                    this.sprite.setSheet(SlideScreen.tileImageFor(this.board, App.hintIndex, 0), 25, 32);
                    this.sprite.setDelay(2);
                    this.placed = true;
                }
                this.sprite.currentFrame = frame;
            }
        }
    }

    public final void setValue(int value) {
        // Values outside 0 to baseIndex-1 fall back to 0; the highest value uses 38-pixel frames
        // and the rest use 32-pixel frames.
        if (value >= App.instance.baseIndex || value < 0) {
            value = 0;
        }
        this.pendingAnim = true;
        if (value >= App.instance.baseIndex - 1) {
            this.sprite.setSheet(SlideScreen.tileImageFor(this.board, value + 2, this.side), 25, 38);
        } else {
            this.sprite.setSheet(SlideScreen.tileImageFor(this.board, value + 2, this.side), 25, 32);
        }
        // This must follow setSheet, which rebuilds frameIndices; the sheet, the sequence and the
        // delay all use index value + 2.
        this.sprite.frameIndices = App.frameSequences[value + 2];
        this.sprite.setDelay(App.frameCounts[value + 2]);
        placeCaption();
    }

    private void refreshSprite() {
        this.sprite.setSheet(this.side != 0 ? SlideScreen.tileImageFor(this.board, App.arrowIndex, 1) : SlideScreen.tileImageFor(this.board, App.arrowIndex, 0), 25, 32);
        this.sprite.setDelay(2);
        placeCaption();
    }

    private void startFade() {
        this.fading = true;
    }

    /**
     * These static accessors give SlideScreen access to private tile state.
     */
    public static void startFadeFor(Tile tile) {
        tile.startFade();
    }

    public static int getSlot(Tile tile) {
        return tile.slot;
    }

    public static boolean isMoving(Tile tile) {
        return tile.moving;
    }

    public static boolean isPending(Tile tile) {
        return tile.pendingAnim;
    }

    public static boolean isFading(Tile tile) {
        return tile.fading;
    }
}
