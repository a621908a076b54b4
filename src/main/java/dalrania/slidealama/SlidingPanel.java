/*
 * A one-line menu text panel that drops in from above the screen to targetY and can later slide
 * off sideways. Each draw renders the text, plus an on/off icon for kind 1 or a volume bar for
 * kind 2, and then advances the motion. It shares a counter with MenuScreen: the constructor and
 * exit raise it, and arriving at targetY or leaving the screen lowers it. Every draw marks the
 * menu ready only while that counter is at or below zero.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

public final class SlidingPanel {
    private int x;
    private int y;
    private int speed;
    private int targetY;
    private boolean moving;
    private boolean exiting;
    public boolean done;
    private int holdTicks;
    private int tick;
    private int exitDir;
    private WrappedText panel;
    private int kind;
    private int textX;
    private final MenuScreen owner;

    public SlidingPanel(MenuScreen menuScreen, String text, int targetY, int holdTicks, int kind) {
        this.owner = menuScreen;
        this.done = false;
        this.textX = 0;
        this.kind = kind;
        this.holdTicks = holdTicks;
        this.speed = 15;
        this.moving = true;
        this.exiting = false;
        this.tick = 0;
        this.targetY = targetY;
        this.y = -18;
        // Kind 1 starts one font width left of centre to leave room for its icon.
        this.x = (GameCanvas.screenWidth / 2) - (kind != 1 ? 0 : App.instance.templateFont.getWidth());
        this.panel = new WrappedText(App.instance.templateFont, text);
        this.panel.setAlignWidth(GameCanvas.screenWidth);
        this.panel.anchor = 6;
        MenuScreen.setReady(menuScreen, false);
        // The icon or bar starts half a character past the right edge of the centred text.
        this.textX = (this.panel.textWidth / 2) + (App.instance.templateFont.getWidth() / 2);
        MenuScreen.nextAnimStep(menuScreen);
    }

    public final void draw(Graphics graphics) {
        // Offsetting by x minus half the screen makes the centred text follow x; when x is half
        // the screen, the offset is 0.
        this.panel.setOffset(this.x - (GameCanvas.screenWidth / 2), this.y + 9);
        if (this.kind == 1) {
            graphics.drawImage(this.done ? App.instance.onIcon : App.instance.offIcon, this.x + this.textX, this.y + 9, 6);
        }
        if (this.kind == 2) {
            graphics.setColor(14603974);
            graphics.fillRect(this.x + this.textX, this.y + 2, MenuScreen.barWidth(), App.instance.templateFont.getHeight());
            graphics.setColor(6901760);
            graphics.drawRect(this.x + this.textX, this.y + 2, MenuScreen.barWidth(), App.instance.templateFont.getHeight());
            // The fill width scales the volume, out of 100, onto the bar's inner width.
            FixedPoint div = FixedPoint.divideInts(MenuScreen.barWidth() - 1, 100);
            int whole = FixedPoint.times(div, My.display.volume).getWhole();
            graphics.setColor(0, 255, 0);
            graphics.fillRect(this.x + this.textX + 1, this.y + 3, whole, App.instance.templateFont.getHeight() - 1);
        }
        this.panel.draw(graphics);
        if (this.moving) {
            // Movement waits until tick exceeds holdTicks, so holdTicks 0 still gives one idle
            // draw first.
            if (this.tick > this.holdTicks) {
                if (!this.exiting) {
                    // The fall accelerates: starting at y -18 with speed 15, the panel reaches 2,
                    // then 27, then 57, and snaps to targetY once it passes it.
                    this.speed += 5;
                    this.y += this.speed;
                    if (this.y >= this.targetY) {
                        this.y = this.targetY;
                        this.moving = false;
                        MenuScreen.prevAnimStep(this.owner);
                    }
                } else {
                    // The exit moves 40 pixels per draw, leftward when exitDir is nonzero, until x
                    // is half a screen past either edge.
                    this.x += 40 * (this.exitDir != 0 ? -1 : 1);
                    if (this.x <= (-GameCanvas.screenWidth) / 2 || this.x > (GameCanvas.screenWidth + (GameCanvas.screenWidth / 2))) {
                        this.moving = false;
                        MenuScreen.prevAnimStep(this.owner);
                    }
                }
            } else {
                this.tick++;
            }
        }
        MenuScreen.setReady(this.owner, MenuScreen.getAnimStep(this.owner) <= 0);
    }

    public final void show() {
        // Starts the text's per-column wave, mode 2 with parameter 2.
        this.panel.startAnimation(2, 2, MenuScreen.getUnitValue());
    }

    public final void hide() {
        // Mode -1 with a null step freezes the text animation.
        this.panel.startAnimation(-1, 0, null);
    }

    /**
     * Restarts the hold countdown and switches the motion to the sideways exit; the shared counter
     * stays raised until the panel leaves the screen.
     */
    public final void exit(int exitDir, int holdTicks) {
        this.tick = 0;
        this.holdTicks = holdTicks;
        this.exitDir = exitDir;
        this.exiting = true;
        this.moving = true;
        MenuScreen.nextAnimStep(this.owner);
    }

    public static int getY(SlidingPanel slidingPanel) {
        return slidingPanel.y;
    }
}
