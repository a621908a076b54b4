/*
 * Draws one image, a list of images, or one frame cut from a sprite sheet, and steps through
 * frames as it is drawn. frameIndices maps animation steps to frame numbers, and currentFrame
 * indexes into that array. draw renders the current step and then advances the tick counter, so
 * the animation speed depends on how often draw is called. The setters reset the frame state, so a
 * caller that wants its own sequence must assign frameIndices after setSheet; setDelay then starts
 * the animation from its first step.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Holds the separate frames, or only the whole sheet at index 0 when sheet is set.
     */
    public Image[] frames;
    public FixedPoint posX = new FixedPoint(0);
    public FixedPoint posY = new FixedPoint(0);
    private boolean worldCoords = false;
    public boolean visible = false;
    public int frameWidth;
    public int frameHeight;
    private int cols;
    private int rows;
    /**
     * Maps each animation step to a frame number; currentFrame is a position in this array, not a
     * frame number.
     */
    public int[] frameIndices = new int[1];
    private boolean animating = false;
    /**
     * Set when the step after the last one is taken, and cleared only by setDelay.
     */
    public boolean finished = false;
    public int currentFrame;
    private int frameTicks;
    /**
     * Draws to wait per step; -1 stops stepping.
     */
    public int frameDelay;
    private int anchor = 20;
    /**
     * Opacity from 0 to 100 as clamped by setAlpha; only 100 takes the plain drawImage path.
     */
    public int alpha = 100;
    private boolean sheet = false;
    private GameScene owner;

    public AnimatedSprite(Image image, GameScene gameScene) {
        this.owner = gameScene;
        setImage(image);
    }

    public AnimatedSprite(Image[] imageArr, GameScene gameScene) {
        this.owner = gameScene;
        setImages(imageArr);
    }

    public AnimatedSprite(Image image, GameScene gameScene, int frameWidth, int frameHeight) {
        this.owner = gameScene;
        setSheet(image, frameWidth, frameHeight);
    }

    private void updateFrameSize() {
        this.frameWidth = this.frames[0].getWidth();
        this.frameHeight = this.frames[0].getHeight();
        this.currentFrame = 0;
    }

    public final void draw(Graphics graphics) {
        if (this.visible) {
            // Positions go through the owner's adjustX and adjustY unless useWorldCoords() has set
            // worldCoords.
            int screenX = !this.worldCoords ? this.owner.adjustX(this.posX.getWhole()) : this.posX.getWhole();
            int screenY = !this.worldCoords ? this.owner.adjustY(this.posY.getWhole()) : this.posY.getWhole();
            drawFrame(graphics, this.frameIndices[this.currentFrame], screenX, screenY);
            // Timing with frameDelay 2: the first step stays for three draws because frameTicks
            // starts at 0 and is compared before it is incremented, and later steps stay for two;
            // wrapping past the last step sets finished.
            if (this.frameDelay != -1 && this.animating) {
                if (this.frameTicks >= this.frameDelay) {
                    if (this.currentFrame == frameCount() - 1) {
                        this.finished = true;
                    }
                    nextFrame();
                    this.frameTicks = 0;
                }
                this.frameTicks++;
            }
        }
    }

    private void drawFrame(Graphics graphics, int frame, int x, int y) {
        int sourceX;
        int sourceY = 0;
        if (this.sheet) {
            // locate the frame inside the sheet and clip to it
            int row = frame / this.cols;
            int columns = this.cols;
            int width = this.frameWidth;
            // With cols 4, width 25 and height 32, frame 6 gives row 1 and column 2, so the sheet
            // is drawn shifted by 50 and 32 and the clip leaves only that frame showing.
            int offsetX = (frame - (row * columns)) * width;
            sourceY = (frame / columns) * this.frameHeight;
            graphics.setClip(x, y, width, this.frameHeight);
            sourceX = offsetX;
        } else {
            sourceX = 0;
        }
        if (this.alpha == 100) {
            if (!this.sheet) {
                graphics.drawImage(this.frames[frame], x, y, this.anchor);
            } else {
                graphics.drawImage(this.frames[0], x - sourceX, y - sourceY, this.anchor);
            }
        } else if (!this.sheet) {
            GameCanvas.drawImageClipped(graphics, this.frames[frame], x, y, this.alpha, this.anchor);
        } else {
            GameCanvas.drawImageClipped(graphics, this.frames[0], x - sourceX, y - sourceY, this.alpha, this.anchor);
        }
        // The clip goes back to the whole screen afterwards, replacing any clip the caller had
        // set.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Restarts the animation at its first step with the given delay.
     */
    public final void setDelay(int delay) {
        this.frameDelay = delay;
        this.frameTicks = 0;
        this.finished = false;
        this.currentFrame = 0;
        this.animating = true;
    }

    private int frameCount() {
        return this.frameIndices.length;
    }

    private void nextFrame() {
        this.currentFrame = (this.currentFrame + 1) % this.frameIndices.length;
    }

    public final void setImage(Image image) {
        this.frames = new Image[1];
        this.frames[0] = image;
        this.animating = false;
        this.sheet = false;
        this.frameIndices = new int[]{0};
        updateFrameSize();
    }

    /**
     * A single image keeps the current frameIndices; several images get the sequence 0 to n-1.
     */
    private void setImages(Image[] imageArr) {
        if (imageArr.length == 1) {
            this.frames = new Image[1];
            this.frames[0] = imageArr[0];
        } else {
            this.frames = imageArr;
            this.frameIndices = new int[imageArr.length];
            for (int i = 0; i < this.frameIndices.length; i++) {
                this.frameIndices[i] = i;
            }
        }
        this.sheet = false;
        updateFrameSize();
    }

    public final void setSheet(Image image, int width, int height) {
        // Both image sizes must divide evenly by the frame size, or IllegalArgumentException is
        // thrown before anything changes; a 100x64 sheet with 25x32 frames gives 4 columns, 2 rows
        // and 8 steps.
        if (image.getWidth() % width == 0 && image.getHeight() % height == 0) {
            this.frameWidth = width;
            this.frameHeight = height;
            this.rows = image.getHeight() / height;
            this.cols = image.getWidth() / width;
            this.frames = new Image[1];
            this.frames[0] = image;
            this.currentFrame = 0;
            this.sheet = true;
            this.frameIndices = new int[this.cols * this.rows];
            for (int i = 0; i < this.frameIndices.length; i++) {
                this.frameIndices[i] = i;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    public final void setAlpha(int alpha) {
        if (alpha >= 100) {
            alpha = 100;
        }
        if (alpha <= 0) {
            alpha = 0;
        }
        this.alpha = alpha;
    }

    public final void useWorldCoords() {
        this.worldCoords = true;
    }
}
