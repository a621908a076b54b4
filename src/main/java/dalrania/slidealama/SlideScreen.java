/*
 * Runs one match of a five-by-five sliding puzzle. On each turn the current piece from a
 * six-slider queue is pushed into a row or column from one of fifteen edge positions, which knocks
 * the far piece off the board. Gravity, match detection and chained crushes then score points for
 * the player whose turn it is. paint drives everything once per frame: it updates the slide and
 * shake offsets, draws the board, sliders, column tiles and scores, and advances the integer state
 * machine in runState unless a link banner or the pause overlay is up. A turn ends when the board
 * reports ready and no match remains, and the match ends once the scores differ by 300. In link
 * mode the phones exchange one-byte message codes through App.link: the host builds and sends the
 * board and queue, and both sides mirror cursor, timer, drops and pause state, with pings every
 * two seconds to detect a silent peer.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Game Screen
*/
public final class SlideScreen extends GameScene implements ChoiceListener, LinkListener {

    /**
     * Cleared by insertPiece when a push starts. States 1, 2 and 4 and handleInput do nothing
     * while it is false, so a turn cannot advance until this public field is set true again.
     */
    public boolean ready = true;
    /**
     * State 8 moves on to nextState only while this is true.
     */
    public boolean running = true;
    /**
     * While true, updateSpawns does nothing, the turn flag is not drawn, and drawColumns stops
     * before the tiles in state 10.
     */
    public boolean paused = false;

    /**
     * Indexed [column][row]. Cell (c, r) starts at x = 43 + c * (cellWidth - 1) and y = 64 + r *
     * (cellHeight - 1), so row 0 is the top row and row 4 is the bottom row that pieces fall
     * toward.
     */
    private Piece[][] board;
    /**
     * Six sliders used as the piece queue. Slot 2 holds the piece being placed, slot 1 the next
     * one and slot 0 the one after; slots 3 to 5 are set to -1 and slide out.
     */
    private Slider[] slots;
    /**
     * Last run found by findMatch, or null when none was found. States 2 and 3 and crushStep read
     * it.
     */
    private BoardState match;
    /**
     * Position in match.cells of the next cell crushStep clears. It returns to 0 in findMatch and
     * after the last cell of a run.
     */
    private int crushCount;
    /**
     * Drawn position of the cursor piece, eased each frame by drawPiece toward the edge point
     * chosen by selector.
     */
    private FixedPoint pieceX = new FixedPoint(0);
    private FixedPoint pieceY = new FixedPoint(0);
    /**
     * Angle fed to sin in drawScroll. Callers reset it to HALF_PI, so the first entering frame
     * starts a full screen height above centre.
     */
    private FixedPoint slideVelocity = new FixedPoint(0);
    /**
     * During the entering phase of drawScroll this is the damping divisor minus one; during the
     * leaving phase it is the per-frame drop, growing by 4 each frame.
     */
    private int slideSteps = 0;
    /**
     * Offset of the pause image from screen centre. Positive values draw it higher, so it enters
     * from above and leaves downward.
     */
    private int slideY;
    /**
     * Passed to drawImageClipped. It rises by 10 per frame up to 100 while the overlay enters and
     * falls by 10 toward 0 while it leaves.
     */
    private int alpha = 0;
    /**
     * Ten tiles drawn over the board. updateSpawns feeds them values, and drawColumns assigns each
     * one to side 0 or 1 from the score difference.
     */
    private Tile[] columns;
    /**
     * Walking sprite created in state 8 once the board is cleared. drawColumns moves it right each
     * frame and wraps it back to x -58.
     */
    private AnimatedSprite resultSprite;
    /**
     * Created in state 8 only when winnerShown is false.
     */
    private AnimatedSprite loserSprite;
    /**
     * Three dance sprites, drawn by paint only after state 8 has set up a win.
     */
    private AnimatedSprite[] playerSprites = new AnimatedSprite[3];
    /**
     * Value that the next column tile to spawn will receive. chooseSpawn picks it so that it
     * differs from lastPiece.
     */
    private int pendingIndex = -1;
    /**
     * Cursor over the 15 entry points. 0 to 4 run up the left edge from the bottom row, 5 to 9 run
     * along the top from the left column, and 10 to 14 run down the right edge from the top row.
     * drawPiece wraps it back into 0 to 14.
     */
    private int selector = 0;
    /**
     * Selector value the planner chose for this turn, or -1 so that runAi plans again. resetTurn
     * sets it to -1.
     */
    private int aiTarget = 0;
    /**
     * 0 or 1. It selects which score addScore raises, which flag image is drawn and, in slider
     * setup, the position argument.
     */
    private int turn = 0;
    private int player0Score = 0;
    private int player1Score = 0;
    /**
     * Score difference reduced to a small whole number. lastScoreGap keeps the value the tiles
     * were last split by, so they are reassigned only when the gap changes.
     */
    private int scoreGap = 0;
    private int lastScoreGap = 0;
    /**
     * Matches found since the last check that found none, counting this one, so the first match of
     * a turn has combo 1. Each crushed run's score is multiplied by it.
     */
    private int combo = 0;
    /**
     * Side effect of calcScore: 1, 2 or 3 for runs of 3, 4 or 5. State 2 reads it right after
     * calling calcScore to build the points label.
     */
    private int bonus = 1;
    /**
     * 0 playing, 1 push started, 2 settle then look for a match, 3 show and crush the match, 4 end
     * the turn, 5 game decided, 6 wait for the board slide then jump to nextState, 7 leave to the
     * loading screen, 8 clear the board and build the result, 9 start the exit slide, 10 result
     * shown until a key.
     */
    private int state = 0;
    private int nextState = 0;
    /**
     * Turn timer, reset to 10 by resetTurn. In link mode only the side whose turn it is counts it
     * down; the other side receives it as message 5.
     */
    private int secondsLeft;
    /**
     * paint calls counted toward the next whole second of the countdown.
     */
    private int tickCount;
    /**
     * Set in state 5. From then on paint decides win or lose every frame outside mode 0.
     */
    private boolean finishing = false;
    /**
     * Whether the result shown is a win for App.side. paint sets it while finishing; state 8
     * forces it true in mode 0.
     */
    private boolean winnerShown = false;
    /**
     * sin(transitionPos / 3). The turn flag is drawn only while it is negative, so the flag
     * blinks.
     */
    private FixedPoint fadeIn = new FixedPoint(0);
    /**
     * Phase advanced by fadeStep on each frame where the state machine runs. It drives the flag
     * blink and the cursor wobble.
     */
    private FixedPoint transitionPos = new FixedPoint(0);
    private WrappedText countdownLabel;
    private WrappedText leftScoreLabel;
    private WrappedText rightScoreLabel;
    private WrappedText comboLabel;
    private WrappedText pointsLabel;
    /**
     * Given the board plus the current and next piece values, it returns the selector the AI
     * should push from.
     */
    private BoardSolver planner;
    /**
     * Time of the AI cursor's last step. It is first set up to 1500 ms in the future, which delays
     * the AI's first move.
     */
    private long aiMoveTime = 0;
    /**
     * Paces crushStep to one cell per 400 ms and board clearing in state 8 to one cell per 200 ms.
     */
    private long lastCrushTime = 0;
    /**
     * When state 2 found the current match. State 3 waits 1500 ms after it before crushing.
     */
    private long matchTime = 0;
    private long winTime = 0;
    /**
     * Read and advanced only through getPushCount and nextPush.
     */
    private int pushCount = 0;
    /**
     * Milliseconds after spawnTime before updateSpawns tries to feed a column tile.
     */
    private int spawnDelay = 0;
    /**
     * Value most recently given to a column tile; chooseSpawn avoids repeating it.
     */
    private int lastPiece = -1;
    /**
     * Last voice clip index played, which updateSpawns avoids repeating.
     */
    private int lastTip = -1;
    /**
     * Counters advanced through nextLeftTap and nextRightTap; the constructor compares them with 5
     * when choosing tile kinds.
     */
    private int leftTaps = 0;
    private int rightTaps = 0;
    /**
     * Milliseconds between voice clips. It starts at 8000, and after each attempt it becomes 12000
     * plus a random extra.
     */
    private int tipInterval = 8000;
    /**
     * One flag per column tile, exposed through getColumnLocked.
     */
    private boolean[] columnLocked = new boolean[10];
    /**
     * Both start at -1, so the first spawn and clip checks compare against that start value.
     */
    private long spawnTime = -1;
    private long tipTime = -1;
    /**
     * Particle emitters at the two side arrows. updateSlide runs them while the board front
     * slides.
     */
    public ParticleEmitter leftButton;
    public ParticleEmitter rightButton;
    /**
     * One-shot emitter, updated and drawn each frame by drawPulse.
     */
    public ParticleEmitter centerPulse;
    /**
     * While true, updateShake jitters the scene offsets each frame until shakeDuration ms have
     * passed since shakeStart.
     */
    public boolean shaking = false;
    public int shakeDuration;
    public long shakeStart;
    /**
     * Extra y added to the board front and shadow. It runs between 0 and arrowHeight during a
     * board slide.
     */
    public int shakeOffset;
    /**
     * -1 when idle. 0 moves shakeOffset from arrowHeight down to 0, raising the board front into
     * place; 1 moves it from 0 to arrowHeight, lowering it.
     */
    private int slideDir = -1;
    /**
     * True while a board slide runs. State 6 waits for it to clear.
     */
    public boolean moving = false;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * True while the pause overlay or the exit dialog is up; paint then skips runState and
     * updateSpawns. scrollEnding marks the overlay as leaving.
     */
    private boolean scrolling;
    private boolean scrollEnding;
    /**
     * In link mode, true until the handshake completes and scene slot 2 is empty.
     */
    private boolean waitingConnect = false;
    /**
     * Set when the handshake short 2748 is read.
     */
    private boolean gotOpponentReady = false;
    /**
     * Set when no lag ping has arrived for 3 s. It shows the interrupted banner and stops the
     * state machine.
     */
    private boolean opponentLagging = false;
    /**
     * Name prompt shown when offerSave finds a new record.
     */
    private InputPrompt dialog;
    private boolean offerSaveMoves = false;
    private boolean offerSaveScore = false;
    private String localName = "";
    private String remoteName = "";
    /**
     * True when App.link.status is 1. The host builds the board and queue and sends them to the
     * peer.
     */
    private boolean isHost;
    /**
     * Set by message 6 when the peer pressed drop. On the peer's turn updatePlaying then drops
     * locally and clears it; while it is set, the local drop key is ignored.
     */
    private boolean peerPaused = false;
    /**
     * True while the initial queue and board transfer runs. The host clears it on ack 16, the
     * other side after applying the board.
     */
    private boolean syncing = false;
    /**
     * lagStart is the moment lag counting restarted; pingTime is when a handshake or lag ping was
     * last sent.
     */
    private long lagStart;
    private long pingTime;
    /**
     * Pushes made by the local side, offered for the record table.
     */
    private int movesMade = 0;
    /**
     * -1 with no dialog; 1 while the exit confirmation is open. It selects what the soft keys do.
     */
    private int pendingAction = -1;
    
    /**
     * The static initializers read App.instance images, so those images must be loaded before this
     * class is first used. Cells sit cellWidth - 1 apart, which is the block frame width plus one.
     */
    public static final int cellWidth;

    static {
        cellWidth = App.instance.blockFrames[0].getWidth() + 2;
    }
    
    /**
     * Rows sit cellHeight - 1 apart, which is exactly the block frame height.
     */
    public static final int cellHeight;

    static {
        cellHeight = App.instance.blockFrames[0].getHeight() + 1;
    }
    
    public static final int pieceWidth;

    static {
        pieceWidth = App.instance.sideFrames[0].getWidth();
    }
    
    public static final int pieceHeight;

    static {
        pieceHeight = App.instance.sideFrames[0].getHeight();
    }
    
    /**
     * Slider y positions above the view: a full, a half and a sixth of the ball frame height. A
     * height of 30 gives -30, -15 and -5 with Java's truncating division.
     */
    public static final int hiddenY;

    static {
        hiddenY = -App.instance.ballFrames[0].getHeight();
    }
    
    public static final int midY;

    static {
        midY = (-App.instance.ballFrames[0].getHeight()) / 2;
    }
    
    public static final int lowY;

    static {
        lowY = (-App.instance.ballFrames[0].getHeight()) / 6;
    }
    
    public static final int firstSlotX;

    static {
        firstSlotX = App.instance.ballFrames[0].getWidth() + 1;
    }
    
    /**
     * X step between neighbouring slider targets in setSlot.
     */
    public static final int slotSpacing;

    static {
        slotSpacing = (firstSlotX + pieceWidth) + 1;
    }
    
    /**
     * Full travel of the board-front slide in updateSlide.
     */
    public static final int arrowHeight;

    static {
        arrowHeight = App.instance.boardFrontImage.getHeight();
    }
    
    public static final FixedPoint easeSoft = new FixedPoint("0.2");
    public static final FixedPoint easeMid = new FixedPoint("0.4");
    /**
     * Fraction of the remaining distance the cursor piece covers each frame in drawPiece; from 100
     * px away it moves 45.
     */
    public static final FixedPoint easeQuick = new FixedPoint("0.45");
    /**
     * Phase added to transitionPos per frame.
     */
    public static final FixedPoint fadeStep = new FixedPoint("0.8");
    /**
     * Angle added to slideVelocity per frame while the pause overlay enters.
     */
    public static final FixedPoint scrollStep2 = new FixedPoint("0.4");
    public static final FixedPoint textSpeed = new FixedPoint("0.75");
    /**
     * One third of this is added to resultSprite's x each frame.
     */
    public static final FixedPoint bannerSpeed = new FixedPoint("1.75");
    /**
     * Base score per piece kind 0 to 6, indexed by calcScore. findMatch's per-kind counters have
     * the same seven entries.
     */
    public static final int[] moveScores = {10, 20, 30, 40, 70, 100, 150};
    public static final int rightMargin;

    static {
        rightMargin = GameCanvas.screenWidth - 80;
    }
    
    public static final int titleX;

    static {
        titleX = GameCanvas.screenWidth / 2 - App.instance.titleImage.getWidth() / 2;
    }
    
    public static final int rightArrowX;

    static {
        // X just past the fifth cell; the right emitter sits here and the right-edge cursor one
        // cell further out.
        rightArrowX = 43 + cellWidth * 5;
    }
    
    public static final int centerX;

    static {
        centerX = GameCanvas.screenWidth / 2;
    }
    
    public SlideScreen() {
        // In link mode this screen receives link callbacks, and link status 1 makes this phone the
        // host.
        if (App.gameMode == 2) {
            App.link.listener = this;
            this.localName = App.link.name;
            if (App.link.status == 1) {
                this.isHost = true;
            } else {
                this.isHost = false;
            }
        }
        this.slots = new Slider[6];
        for (int idx = 0; idx < this.slots.length; idx++) {
            this.slots[idx] = new Slider(this, this);
            // The non-host hides its sliders until the host's queue arrives as message 2.
            if ((App.gameMode == 2) && !this.isHost) {
                this.slots[idx].setVisible(false);
            }
        }
        // Layout runs with turn 1, so setSlot gives odd slots position 1 and even slots 0; turn
        // then returns to 0 so player 0 moves first.
        this.turn = 1;
        this.layoutSlots(true);
        this.turn = 0;
        this.columns = new Tile[10];
        int kind;
        for (int idx = 0; idx < this.columns.length; idx++) {
            // Each tile gets kind 0 or 1, switched to the other kind when the matching tap counter
            // has reached 5.
            kind = GameCanvas.randomInt(2);
            if (kind == 0) {
                if (this.leftTaps >= 5) {
                    kind = 1;
                }
            } else if (kind == 1) {
                if (this.rightTaps >= 5) {
                    kind = 0;
                }
            }
            this.columns[idx] = new Tile(this, kind, this);
        }
        for (int idx = 0; idx < this.playerSprites.length; idx++) {
            this.playerSprites[idx] = new AnimatedSprite(App.instance.tileFrames[App.danceIndex], this, 25, 34);
            this.playerSprites[idx].setDelay(App.frameCounts[App.danceIndex]);
            this.playerSprites[idx].posY.setWhole(147);
            // Dancer x positions for idx 0, 1 and 2 are 55, 105 and 80.
            this.playerSprites[idx].posX.setWhole(55 + ((idx <= 0) ? 0 : (50 / idx)));
        }
        this.planner = new BoardSolver(App.difficulty);
        this.countdownLabel = new WrappedText(App.instance.digitFont, "0");
        this.leftScoreLabel = new WrappedText(App.instance.digitFont, "0");
        // Shifting by half the height difference centres the digits on the score images, which are
        // drawn at y 20. The right label uses the same measure, 5 px in from the right edge.
        this.leftScoreLabel.setOffset(5,
                20 - (this.leftScoreLabel.getCharHeight() - App.instance.leftScoreImage.getHeight()) / 2);
        this.rightScoreLabel = new WrappedText(App.instance.digitFont, "0");
        this.rightScoreLabel.setOffset(GameCanvas.screenWidth - 5,
                20 - (this.leftScoreLabel.getCharHeight() - App.instance.leftScoreImage.getHeight()) / 2);
        this.rightScoreLabel.align = 1;
        this.comboLabel = new WrappedText(App.instance.template2Font, "");
        this.comboLabel.setAlignWidth(GameCanvas.screenWidth);
        this.comboLabel.setOffset(0, GameCanvas.screenHeight / 2);
        this.comboLabel.visible = false;
        this.comboLabel.startAnimation(2, 2, textSpeed);
        this.pointsLabel = new WrappedText(App.instance.pointsFont, "");
        this.pointsLabel.setAlignWidth(GameCanvas.screenWidth);
        this.pointsLabel.setOffset(0, 25);
        this.pointsLabel.visible = false;
        this.pointsLabel.startAnimation(1, 2, textSpeed);
        // One arrow sprite serves both emitters. The left emitter sits just left of the board edge
        // at x 43, the right one at rightArrowX, and both are centred on y 174.
        AnimatedSprite _s = new AnimatedSprite(App.instance.arrowImage, this);
        _s.setDelay(2);
        _s.visible = true;
        leftButton = new ParticleEmitter(_s, 5, 15, 1, this);
        leftButton.timer = new FixedPoint(2);
        leftButton.startX = 43 - _s.frameWidth;
        leftButton.startY = (174 - (_s.frameHeight / 2));
        rightButton = new ParticleEmitter(_s, 5, 15, 1, this);
        rightButton.timer = new FixedPoint(2);
        rightButton.startX = rightArrowX;
        rightButton.startY = (174 - (_s.frameHeight / 2));
        centerPulse = new ParticleEmitter(_s, 10, 10, 1, this);
        centerPulse.timer = new FixedPoint(3);
        centerPulse.oneShot = true;
        centerPulse.startX = 0;
        centerPulse.startY = 0;
        // startSlide(0) raises the board front. Setting state 6 with nextState 0 holds play until
        // the slide ends; this overwrites the state 0 that resetTurn just set.
        this.startSlide(0);
        this.initCells();
        this.resetTurn();
        this.state = 6;
        this.nextState = 0;
        this.scrolling = false;
        if (App.gameMode == 2) {
            if (App.link.status == 1) {
                // The host takes the peer name from the first service entry; the other side picks
                // it during the handshake.
                this.remoteName = (String) App.link.services.elementAt(0);
            }
            this.waitingConnect = true;
        }
        // Queues the first column spawn, and pingTime starts the one-second handshake resend
        // timer.
        this.chooseSpawn(GameCanvas.randomInt(App.instance.baseIndex));
        this.pingTime = System.currentTimeMillis();
        InputState.clearKeys();
        My.display.playSoundWithFlag("", -1, false);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (App.instance.backgroundImage != null) {
            graphics.drawImage(App.instance.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (App.instance.logoImage != null) {
            graphics.drawImage(App.instance.logoImage, GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Slide and shake offsets are updated before any drawing, so every element of this frame
        // uses the same offsets.
        this.updateSlide();
        this.updateShake();
        this.drawShadow(graphics);
        this.drawCells(graphics);
        this.drawCellOverlays(graphics);
        this.drawPiece(graphics);
        // Dancers appear only after state 8 has built resultSprite for a win.
        if (this.winnerShown) {
            if (this.resultSprite != null) {
                for (int idx = 0; idx < this.playerSprites.length; idx++) {
                    this.playerSprites[idx].draw(graphics);
                }
            }
        }
        if (this.loserSprite != null) {
            this.loserSprite.draw(graphics);
        }
        this.drawBase(graphics);
        this.drawSlots(graphics);
        this.drawPulse(graphics);
        this.drawCountdown(graphics);
        this.drawColumns(graphics);
        this.drawScores(graphics);
        this.comboLabel.draw(graphics);
        this.pointsLabel.draw(graphics);
        // Outside mode 0, while finishing, the result is recomputed every frame from the local
        // side's score. A tie shows the lose image.
        if (this.finishing && App.gameMode != 0) {
            if (((this.player0Score > this.player1Score) && (App.side == 0))
                    || ((this.player1Score > this.player0Score) && (App.side == 1))) {
                if (App.gameMode != 0) {
                    graphics.drawImage(App.instance.winImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                this.winnerShown = true;
            } else {
                if (App.gameMode != 0) {
                    graphics.drawImage(App.instance.loseImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                this.winnerShown = false;
            }
        }
        this.drawButtons(graphics);
        // A connect, sync or lag banner replaces the state machine. The lag banner is suppressed
        // in states 6, 7 and 9, during slides and exit.
        if (this.waitingConnect || ((this.opponentLagging) && ((this.state != 6) 
                && (this.state != 9) && (this.state != 7))) || this.syncing) {
            graphics.setColor(16762380);
            graphics.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, this.font.getHeight());
            graphics.setColor(15639812);
            graphics.drawRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, this.font.getHeight());
            graphics.setColor(0);
            String str = null;
            // Sync text overrides the others; otherwise the text says waiting for connection or
            // interrupted.
            if (!this.waitingConnect) {
                str = My.display.getText("text_interrupt");
            } else {
                str = My.display.getText("text_waitCon");
            }
            if (this.syncing) {
                if (this.isHost) {
                    str = My.display.getText("text_sendGS");
                } else {
                    str = My.display.getText("text_recGS");
                }
            }
            graphics.drawString(str, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + this.font.getHeight(),
                    Graphics.HCENTER | Graphics.BOTTOM);
            // Until the reply arrives, the host resends short 2748 and its side byte once per
            // second.
            if (this.isHost && !this.gotOpponentReady && this.waitingConnect && ((System.currentTimeMillis() - this.pingTime) > 1000)) {
                App.link.sendShort(2748);
                App.link.sendByte((byte) App.side);
                this.pingTime = System.currentTimeMillis();
            }
            // The handshake counts as done only once scene slot 2 is empty. Both timers restart so
            // the 3 s lag check counts from this moment.
            if (this.gotOpponentReady && My.display.getScene(2) == null && this.waitingConnect) {
                this.waitingConnect = false;
                this.pingTime = System.currentTimeMillis();
                this.lagStart = System.currentTimeMillis();
            }
        } else {
            // While scrolling, neither the state machine nor spawns advance. The pause image is
            // drawn only when no exit dialog is pending.
            if (!this.scrolling) {
                this.runState();
                this.updateSpawns();
                this.transitionPos.add(fadeStep);
            } else {
                if (this.pendingAction == -1) {
                    this.drawScroll(graphics);
                }
            }
            if ((App.gameMode == 2) && (this.localName != null) && (this.remoteName != null)) {
                // The left name belongs to side 0: the local name when App.side is 0, otherwise
                // the remote one.
                GameCanvas.drawShadowText(graphics, (App.side != 0) ? this.remoteName : this.localName, 2, 20 + App.instance.leftScoreImage.getHeight(),
                        0xFFFFFF, 0, 1, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawShadowText(graphics, (App.side != 1) ? this.remoteName : this.localName, GameCanvas.screenWidth - 2, 20 + App.instance.leftScoreImage.getHeight(),
                        0xFFFFFF, 0, 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if ((App.gameMode == 2) && !this.waitingConnect 
                && (My.display.getScene(2) == null)) {
            // A lag ping goes out every 2 s. Receiving the peer's ping (message 7) resets
            // lagStart, so 3 s without one raises opponentLagging; resetting lagStart here again
            // keeps the flag up until a ping arrives.
            if ((System.currentTimeMillis() - this.pingTime) > 2000) {
                this.sendLagPing();
                this.pingTime = System.currentTimeMillis();
            }
            if ((System.currentTimeMillis() - this.lagStart) > 3000) {
                this.opponentLagging = true;
                this.lagStart = System.currentTimeMillis();
            }
        }
        // Link reads run every frame, even under banners, so the handshake and sync can progress.
        this.handleNetwork();
        App.drawDialog(graphics);
        // With cheats on, key 14 sets every column tile to the highest base value.
        if (InputState.keyStates[14] && App.cheatsEnabled) {
            for (int idx = 0; idx < this.columns.length; idx++) {
                this.columns[idx].setValue(App.instance.baseIndex - 1);
            }
            InputState.clearKeys();
        }
    }

    private void addScore(int points) {
        // Adds to the score of the player whose turn it is and refreshes that side's label.
        switch (this.turn) {
            case 0:
                this.player0Score += points;
                this.leftScoreLabel.setText("" + this.player0Score);
            break;
            case 1:
                this.player1Score += points;
                this.rightScoreLabel.setText("" + this.player1Score);
            break;
        }
    }

    /**
     * Starts the pause overlay entering from slideY 0. Callers also reset slideSteps and
     * slideVelocity so the entry animation restarts.
     */
    private void scroll() {
        this.scrolling = true;
        this.slideY = 0;
        this.scrollEnding = false;
        this.setSoftKeys(null, App.instance.resumeKeyImage);
    }

    private void resetColumns() {
        for (int idx = 0; idx < this.columns.length; idx++) {
            // Lets each column tile start its fade.
            Tile.startFadeFor(this.columns[idx]);
        }
    }

    public final void onRightPressed() {
        switch (this.pendingAction) {
            // With no dialog, this key toggles the pause overlay: it enters only from play state
            // 0, and leaves if already shown. Both cases restart the animation counters and, in
            // link mode, tell the peer.
            case -1:
                if (!this.scrolling) {
                    if (this.state == 0) {
                        this.scroll();
                        My.display.stopSound();
                    }
                } else {
                    this.scrollEnding = true;
                    My.display.playSoundWithFlag("", -1, false);
                }
                if (App.gameMode == 2) {
                    this.sendStatus();
                }
                this.slideSteps = 0;
                this.slideVelocity = Trig.HALF_PI.copy();
            break;
            case 1:
                // With the exit confirmation open, this key dismisses it and play continues.
                this.resumeGame();
            break;
        }
        My.display.playSound("ok", 1);
        InputState.clearKeys();
    }

    public final void onLeftPressed() {
        switch (this.pendingAction) {
            case -1:
                // With no dialog and no overlay, this key opens the exit confirmation in any state
                // except 9 and 10; in state 10 it starts leaving through state 9.
                if (!this.scrolling) {
                    if (App.gameMode == 2) {
                        this.sendStatus();
                    }
                    if (this.state != 9 && this.state != 10) {
                        this.setMessage(My.display.getText("text_exit"), 1);
                    } else {
                        if (this.state == 10) {
                            this.state = 9;
                            this.clearBanner();
                        }
                    }
                }
            break;
            case 1:
                // The peer paused when this phone asked; leaving lets it go again.
                if (App.gameMode == 2) {
                    App.link.sendByte((byte) 8);
                    App.link.sendBoolean(false);
                }
                this.resumeGame();
                // Confirming exit: state 9 starts the board slide that ends in state 7.
                this.state = 9;
                this.clearBanner();
            break;
        }
        My.display.playSound("ok", 1);
        InputState.clearKeys();
    }

    public final void onHide() {
        // Hiding the screen always pauses, unlike onRightPressed, which pauses only from state 0.
        My.display.stopSound();
        this.scroll();
        this.slideSteps = 0;
        this.slideVelocity = Trig.HALF_PI.copy();
        InputState.clearKeys();
        if (App.gameMode == 2) {
            this.sendStatus();
        }
    }

    public final void onSelect(GameScene screen, int code) {
        if (code == 1) {
            if (screen == this.dialog) {
                // An empty name keeps the prompt open.
                if (this.dialog.getText().equals("")) {
                    return;
                }
                if (this.offerSaveScore) {
                    // The score saved is the local side's.
                    App.addScore((App.side != 0) ? this.player1Score : this.player0Score, this.dialog.getText());
                }
                if (this.offerSaveMoves) {
                    App.addBest(this.movesMade, this.dialog.getText());
                }
            }
            // Any confirm restores normal control and clears scene slot 1.
            My.display.controlMode = 0;
            My.display.setAllActive(true);
            My.display.setScene(null, 1);
        }
    }

    private void drawScores(Graphics graphics) {
        graphics.drawImage(App.instance.leftScoreImage, 0, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(App.instance.rightScoreImage, GameCanvas.screenWidth, 20, Graphics.TOP | Graphics.RIGHT);
        this.leftScoreLabel.draw(graphics);
        this.rightScoreLabel.draw(graphics);
    }

    private void drawCountdown(Graphics graphics) {
        if ((this.state == 0) && App.timerOn) {
            // The digits sit beside the flag at screen centre, on the side matching the current
            // turn, and follow the shake offset.
            this.countdownLabel.align = (this.turn != 0) ? 1 : 0;
            this.countdownLabel.setOffset(
                    centerX - offsetX.getWhole()
                    + ((this.turn != 0) ? (((-App.instance.flagImage.getWidth()) + this.countdownLabel.getCharWidth())) : (App.instance.flagImage.getWidth() - this.countdownLabel.getCharWidth())),
                    186 - offsetY.getWhole() - App.instance.digitFont.getWidth() / 2);
            this.countdownLabel.draw(graphics);
        }
    }

    private void drawColumns(Graphics graphics) {
        try {
            if (this.resultSprite != null) {
                this.resultSprite.draw(graphics);
                // Moves a third of bannerSpeed per frame and wraps to x -58 once it passes the
                // right edge.
                this.resultSprite.posX = FixedPoint.plus(this.resultSprite.posX,
                        FixedPoint.divide(bannerSpeed, 3));
                if (this.resultSprite.posX.getWhole() >= GameCanvas.screenWidth) {
                    this.resultSprite.posX.setWhole(-58);
                }
            }
            if (this.columns == null || ((this.state == 10) && this.paused)) {
                return;
            }
        } catch (Exception _e) {
            return;
        }
        // The flag blinks while fadeIn is negative, in states 0 to 4. Turn 0 shows the flag image
        // to the left of centre and turn 1 the lock image to the right.
        if ((this.state <= 4) && this.fadeIn.isNegative() && !this.paused) {
            switch (this.turn) {
                case 0:
                    graphics.drawImage(App.instance.flagImage, GameCanvas.screenWidth / 2 - offsetX.getWhole(),
                            182 - offsetY.getWhole(), Graphics.TOP | Graphics.RIGHT);
                break;
                case 1:
                    graphics.drawImage(App.instance.lockImage, GameCanvas.screenWidth / 2 - offsetX.getWhole(),
                            182 - offsetY.getWhole(), Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
        // Computed after the test above, so the blink uses last frame's value.
        this.fadeIn = Trig.sin(FixedPoint.divide(this.transitionPos, 3));
        // The score difference over 300, scaled and truncated. Play stops once the difference
        // reaches 300, so during play the ratio lies between -1 and 1.
        this.scoreGap = FixedPoint.divideInts(this.player0Score - this.player1Score, 300).scale(5).getWhole();
        if (this.scoreGap != this.lastScoreGap) {
            for (int idx = 0; idx < 10; idx++) {
                // Tiles whose slot is below 5 + scoreGap go to side 0, so a gap of 2 moves the
                // split point from 5 to 7.
                if (Tile.getSlot(this.columns[idx]) < 5 + this.scoreGap) {
                    this.columns[idx].setSide(0);
                } else {
                    this.columns[idx].setSide(1);
                }
            }
            this.lastScoreGap = this.scoreGap;
        }
        for (int idx = 0; idx < this.columns.length; idx++) {
            // Drawn from last to first.
            this.columns[this.columns.length - (idx + 1)].draw(graphics);
        }
    }

    private void drawPiece(Graphics graphics) {
        if (this.state == 10) {
            return;
        }
        int tgtY = 0;
        int tgtX = 0;
        int dx = 0;
        int dy = 0;
        // Wraps the cursor so stepping past either end continues from the other.
        if (this.selector < 0) {
            this.selector = 14;
        }
        if (this.selector > 14) {
            this.selector = 0;
        }
        if (this.selector < 5) {
            // Left edge: selector 0 is centred on the bottom row, and the piece sits two cell
            // widths left of the board.
            tgtY = 174 - this.selector * (cellHeight + 1) - (cellHeight + 1) / 2;
            tgtX = 43 - cellWidth * 2;
        } else if (this.selector < 10) {
            tgtY = 64 - cellHeight;
            tgtX = 43 + (this.selector - 5) * (cellWidth - 1);
        } else if (this.selector < 15) {
            tgtY = 64 + (this.selector - 10) * (cellHeight - 1);
            tgtX = rightArrowX + cellWidth;
        }
        // The wobble runs along the push direction: vertical on the top edge, horizontal on the
        // sides.
        if ((this.selector < 10) && (this.selector >= 5)) {
            dy = FixedPoint.times(Trig.sin(this.transitionPos), 2).getWhole();
        } else {
            dx = FixedPoint.times(Trig.sin(this.transitionPos), 2).getWhole();
        }
        if (this.state == 0) {
            // Only in play state 0 is the current piece (slot 2) drawn at the cursor.
            graphics.drawImage(App.instance.blockFrames[this.slots[2].value], this.pieceX.getWhole() + dx, this.pieceY.getWhole() + dy, Graphics.TOP | Graphics.LEFT);
        }
        // Each frame covers easeQuick of the remaining distance, so the piece slows as it arrives.
        this.pieceX.add(FixedPoint.multiply(FixedPoint.subtractFrom(tgtX, this.pieceX), easeQuick));
        this.pieceY.add(FixedPoint.multiply(FixedPoint.subtractFrom(tgtY, this.pieceY), easeQuick));
    }

    private void drawCells(Graphics graphics) {
        if (this.board != null) {
            // Cells are drawn row by row from the top. Highlights are drawn in a later pass so
            // they sit above every cell.
            for (int idx = 0; idx < 5; idx++) {
                for (int idx2 = 0; idx2 < 5; idx2++) {
                    this.board[idx2][idx].draw(graphics);
                }
            }
        }
    }

    private void drawPulse(Graphics graphics) {
        this.centerPulse.update();
        this.centerPulse.draw(graphics);
    }

    private void drawCellOverlays(Graphics graphics) {
        if (this.board != null) {
            for (int idx = 0; idx < 5; idx++) {
                for (int idx2 = 0; idx2 < 5; idx2++) {
                    this.board[idx2][idx].drawHighlight(graphics);
                }
            }
        }
    }

    private void drawSlots(Graphics graphics) {
        if (this.slots != null) {
            for (int idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx].draw(graphics);
            }
        }
    }

    private void handleNetwork() {
        if ((App.gameMode != 2) || (App.link == null)) {
            return;
        }
        // Before the handshake the first item read must be short 2748; any other short is consumed
        // and ignored.
        if (App.link.isDataReady()) {
            if (this.waitingConnect && !this.gotOpponentReady) {
                if (App.link.readShort() == 2748) {
                    this.gotOpponentReady = true;
                    if (App.link.status == 0) {
                        // The non-host takes the side opposite the host's byte and replies with
                        // 2748.
                        App.side = (App.link.readByte() != 0) ? 0 : 1;
                        this.remoteName = (String) App.link.services.elementAt(App.link.selectedIndex);
                        App.link.sendShort(2748);
                        this.syncing = true;
                        return;
                    } else {
                        // The host answers the reply by sending queue, board and timer, then stays
                        // in syncing until ack 16.
                        this.syncing = true;
                        this.sendSlots();
                        this.sendCells();
                        this.sendTimer();
                    }
                }
            } else {
                // After the handshake every message starts with one code byte, read and handled by
                // applyNetMessage.
                this.applyNetMessage(App.link.readByte());
            }
        }
    }

    public final void onLinkEvent(int event, int status) {
    }

    private synchronized void sendCells() {
        // Code 1 followed by 25 bytes: rows from bottom to top, left to right within a row.
        // applyNetMessage reads them in the same order.
        App.link.sendByte((byte) 1);
        for (int idx = 0; idx < 5; idx++) {
            for (int idx2 = 0; idx2 < 5; idx2++) {
                App.link.sendByte((byte) Piece.getIndex(this.board[idx2][4 - idx]));
            }
        }
    }

    private synchronized void sendSlots() {
        // Code 2 followed by a value and a position byte for each of the six sliders.
        App.link.sendByte((byte) 2);
        for (int idx = 0; idx < this.slots.length; idx++) {
            App.link.sendByte((byte) this.slots[idx].value);
            App.link.sendByte((byte) this.slots[idx].position);
        }
    }

    private synchronized void sendTimer() {
        App.link.sendByte((byte) 5);
        App.link.sendByte((byte) this.secondsLeft);
    }

    private synchronized void sendSelector() {
        App.link.sendByte((byte) 4);
        App.link.sendByte((byte) this.selector);
    }

    private static synchronized void sendPeerReady() {
        App.link.sendByte((byte) 6);
    }

    private static synchronized void sendLagPing() {
        App.link.sendByte((byte) 7);
    }

    private synchronized void sendStatus() {
        // Code 8 with true tells the peer to show the pause overlay; false, sent only while the
        // local overlay is leaving, tells it to resume.
        App.link.sendByte((byte) 8);
        if (!this.scrolling || !this.scrollEnding) {
            App.link.sendBoolean(true);
        } else {
            App.link.sendBoolean(false);
        }
    }

    private void applyNetMessage(int code) {
        switch (code) {
            case 1:
                for (int idx = 0; idx < 5; idx++) {
                    for (int idx2 = 0; idx2 < 5; idx2++) {
                        // Every cell is marked placed and the board is acknowledged with 16, which
                        // ends syncing on both sides.
                        this.board[idx2][4 - idx].setIndex(App.link.readByte());
                        Piece.setPlaced(this.board[idx2][4 - idx], true);
                    }
                }
                App.link.sendByte((byte) 16);
                this.syncing = false;
                return;
            case 2:
                for (int idx = 0; idx < this.slots.length; idx++) {
                    byte _val = (byte) App.link.readByte();
                    byte _pos = (byte) App.link.readByte();
                    this.slots[idx].setValue(_val, _pos);
                    // Slot 2 stays hidden because the current piece is drawn at the cursor
                    // instead.
                    if (idx != 2) {
                        this.slots[idx].setVisible(true);
                    } else {
                        this.slots[idx].setVisible(false);
                    }
                }
                // Replays the slide positions of layoutSlots with the received values.
                this.setSlot(0, this.slots[0].value, hiddenY, midY);
                this.setSlot(1, this.slots[1].value, midY, lowY);
                this.setSlot(2, this.slots[2].value, lowY, 0);
                Slider.getThumb(this.slots[2]).visible = false;
                this.setSlot(3, -1, 0, lowY);
                this.setSlot(4, -1, lowY, midY);
                this.setSlot(5, -1, midY, hiddenY);
                return;
            case 3:
                this.turn = App.link.readByte();
                // Stores 0 for any nonzero byte and 1 for zero.
                this.turn = (this.turn != 0) ? 0 : 1;
            break;
            case 4:
                // Mirrors the peer's cursor.
                this.selector = App.link.readByte();
            break;
            case 5:
                this.secondsLeft = App.link.readByte();
                this.countdownLabel.setText("" + this.secondsLeft);
            break;
            case 6:
                // The peer has dropped its piece; updatePlaying performs the drop here on the
                // peer's turn.
                this.peerPaused = true;
            break;
            case 7:
                this.lagStart = System.currentTimeMillis();
                this.opponentLagging = false;
            break;
            case 8:
                // Mirrors the peer's pause overlay.
                if (App.link.readBoolean()) {
                    this.scroll();
                } else {
                    this.scrollEnding = true;
                }
                this.slideSteps = 0;
                this.slideVelocity = Trig.HALF_PI.copy();
            break;
            case 16:
                this.syncing = false;
            break;
        }
    }

    private void resetTurn() {
        // -1 makes runAi plan afresh; the timer restarts at 10 and play resumes in state 0.
        this.aiTarget = -1;
        this.secondsLeft = 10;
        this.tickCount = 0;
        this.state = 0;
        this.countdownLabel.setText("" + this.secondsLeft);
    }

    private void tickCountdown() {
        // Counts only during play, while the scene is active and the timer option is on.
        if ((this.state != 0) || !this.active || !App.timerOn) {
            return;
        }
        // Only the side whose turn it is counts down in link mode, and it sends each new value.
        // With positive fps the first decrement comes on the call that sees tickCount equal to
        // fps, then every fps calls.
        if ((((App.gameMode == 2) && (this.turn == App.side)) || (App.gameMode != 2))
                && ((this.tickCount - 1) % My.display.fps >= (My.display.fps - 1))) {
            this.secondsLeft--;
            this.tickCount = 0;
            this.countdownLabel.setText("" + this.secondsLeft);
            if ((App.gameMode == 2) && (this.turn == App.side)) {
                this.sendTimer();
            }
        }
        // At zero the piece drops wherever the cursor is. dropPiece switches to state 1, so later
        // calls stop at the state check.
        if (this.secondsLeft <= 0) {
            this.dropPiece();
            if (this.turn == App.side) {
                this.movesMade++;
            }
            this.secondsLeft = 0;
            return;
        }
        this.tickCount++;
    }

    private void runState() {
        // Soft keys are blanked every frame; states 0 and 10 set them again.
        this.clearBanner();
        switch (this.state) {
            case 0:
                this.updatePlaying();
            break;
            case 1:
                if (this.ready) {
                    this.dropCells();
                    this.state = 2;
                }
            break;
            case 2:
                // Waits for the board, then findMatch sets state 3 even when nothing matched.
                if (!this.ready) {
                    return;
                }
                this.findMatch();
                if (this.match == null) {
                    return;
                }
                this.showComboLabel();
                // calcScore runs first and sets bonus, so dividing by bonus gives the base score.
                // A 5-run of kind 0 on the second chain reads "10x3x2".
                this.pointsLabel.setText("" + (this.calcScore(this.match.kind, this.match.length) / this.bonus)
                        + ((this.bonus <= 1) ? "" : ("x" + this.bonus))
                        + ((this.combo <= 1) ? "" : ("x" + this.combo)));
                this.matchTime = System.currentTimeMillis();
                My.display.playSound("thunder", 1);
                if ((this.combo > 1) || (this.bonus > 1)) {
                    My.display.playSoundWithFlag("combo", 1, false);
                }
                this.highlightMatch();
            break;
            case 3:
                // After a 1500 ms display, a null match ends the turn and resets combo; otherwise
                // one cell is crushed every 400 ms.
                if (((System.currentTimeMillis() - this.matchTime) > 1500)) {
                    this.pointsLabel.visible = true;
                    this.comboLabel.visible = false;
                    if (this.match == null) {
                        this.state = 4;
                        this.pointsLabel.visible = false;
                        this.combo = 0;
                        return;
                    }
                    if ((System.currentTimeMillis() - this.lastCrushTime) > 400) {
                        this.crushStep(this.match.length, this.match.column, this.match.row, this.match.cells, this.match.kind);
                    }
                }
            break;
            case 4:
                if (!this.ready) {
                    return;
                }
                // Only the host or an offline game advances the queue; the other side receives it
                // as message 2.
                if (((App.gameMode == 2) && this.isHost) || (App.gameMode != 2)) {
                    this.layoutSlots(false);
                }
                if (this.turn == 0) {
                    this.turn = 1;
                } else {
                    this.turn = 0;
                }
                if ((App.gameMode == 2) && this.isHost) {
                    this.sendSlots();
                }
                this.resetTurn();
                // Drops the peer-drop flag so the new turn starts clean.
                this.peerPaused = false;
                InputState.clearKeys();
            break;
            case 5:
                // The game is decided: state 8 clears the board, then goes to state 10.
                this.finishing = true;
                this.state = 8;
                this.nextState = 10;
            break;
            case 6:
                // Waits for the board slide from startSlide to finish.
                if (!this.moving) {
                    this.state = this.nextState;
                }
            break;
            case 7:
                if (App.gameMode == 2) {
                    App.link.close();
                    App.link = null;
                }
                My.loadingScreen = new LoadingScreen(1);
                this.state = -1;
            break;
            case 8:
                // Every 200 ms allSettled crushes one more placed cell. Only when the board is
                // empty is the result built.
                if ((System.currentTimeMillis() - this.lastCrushTime) > 200) {
                    this.lastCrushTime = System.currentTimeMillis();
                    if (this.allSettled() && this.running) {
                        this.state = this.nextState;
                        this.resetColumns();
                        // Mode 0 always shows a win, with App.side set for a moment to the leading
                        // side so the sprites match the winner; it is restored below.
                        int savedSide = App.side;
                        if (App.gameMode == 0) {
                            this.winnerShown = true;
                            if (this.player0Score > this.player1Score) {
                                App.side = 0;
                            } else {
                                App.side = 1;
                            }
                        }
                        if (this.winnerShown) {
                            this.resultSprite = new AnimatedSprite((App.side != 1) ? tileImage(App.walkIndex, 1) : tileImage(App.walkIndex,
                                    0), this, 28, 30);
                            for (int idx = 0; idx < this.playerSprites.length; idx++) {
                                this.playerSprites[idx].setSheet(tileImage(App.danceIndex, ((App.side != 0) ? 1 : 0)), 25, 34);
                                this.playerSprites[idx].frameIndices = App.frameSequences[App.danceIndex];
                                this.playerSprites[idx].currentFrame = idx;
                                this.playerSprites[idx].visible = true;
                            }
                            My.display.playSoundWithFlag("", 1, false);
                        } else {
                            this.loserSprite = new AnimatedSprite((App.side != 0) ? tileImage(App.loserIndex, 1) : tileImage(App.loserIndex,
                                    0), this, 25, 32);
                            this.loserSprite.setDelay(5);
                            this.loserSprite.posY.setWhole(147);
                            this.loserSprite.posX.setWhole(68);
                            this.loserSprite.visible = true;
                            this.resultSprite = new AnimatedSprite((App.side != 0) ? tileImage(App.walkIndex, 1) : tileImage(App.walkIndex,
                                    0), this, 28, 30);
                            My.display.playSoundWithFlag("looser", -1, false);
                        }
                        // Puts the walker near the bottom edge, starting from x 0.
                        this.resultSprite.posY.setWhole(GameCanvas.screenHeight - 5 - 32 + 4);
                        this.resultSprite.setDelay(5);
                        this.resultSprite.posX.setWhole(0);
                        this.resultSprite.visible = true;
                        // Records are offered only after a win in mode 1.
                        if ((App.gameMode == 1) && this.winnerShown) {
                            this.offerSave();
                        }
                        if (App.gameMode == 0) {
                            App.side = savedSide;
                        }
                        InputState.clearKeys();
                        System.gc();
                    }
                }
            break;
            case 9:
                this.startSlide(1);
                this.state = 6;
                this.nextState = 7;
            break;
            case 10:
                if (this.active) {
                    // In state 10 the select key leaves through state 9.
                    if (InputState.consumeKey4(true)) {
                        this.state = 9;
                    }
                }
                this.showWaitBanner();
            break;
        }
    }

    private void updateSpawns() {
        if (this.columns == null || this.paused) {
            return;
        }
        // Once the delay passes, a random tile gets pendingIndex, but only if that tile is not
        // moving, pending or fading; otherwise the delay check repeats on the next frame.
        if ((System.currentTimeMillis() - this.spawnTime) > this.spawnDelay) {
            int spawn = GameCanvas.randomInt(10);
            if ((!Tile.isMoving(this.columns[spawn]) && !Tile.isPending(this.columns[spawn])) && !Tile.isFading(this.columns[spawn])) {
                try {
                    this.columns[spawn].setValue(this.pendingIndex);
                } catch (IllegalArgumentException ex) {
                }
                this.lastPiece = this.pendingIndex;
                this.chooseSpawn(GameCanvas.randomInt(App.instance.baseIndex));
            }
            if (((System.currentTimeMillis() - this.tipTime) > this.tipInterval) && (this.state == 0)) {
                // The draw covers two values beyond the clip list. A repeat steps to the next
                // index, and index 0 or any out-of-range index plays nothing but still restarts
                // the interval.
                int tip = GameCanvas.randomInt(App.lamaNames.length + 2);
                if (tip == this.lastTip) {
                    tip++;
                    if (tip > App.lamaNames.length) {
                        tip = 0;
                    }
                }
                if ((tip < App.lamaNames.length) && (tip > 0)) {
                    My.display.playSoundWithFlag(App.lamaNames[tip], 1, false);
                    this.lastTip = tip;
                }
                this.tipTime = System.currentTimeMillis();
                this.tipInterval = 12000 + GameCanvas.randomInt(5000);
            }
        }
    }

    private void chooseSpawn(int index) {
        this.pendingIndex = index;
        // A repeat of the last value steps to the next one, wrapping to 0 at baseIndex. The delay
        // is 1000 ms plus a random extra.
        if ((this.pendingIndex == this.lastPiece) && this.pendingIndex != -1) {
            this.pendingIndex++;
        }
        if (this.pendingIndex >= App.instance.baseIndex) {
            this.pendingIndex = 0;
        }
        this.spawnDelay = GameCanvas.randomInt(1000) + 1000;
        this.spawnTime = System.currentTimeMillis();
    }

    private void handleInput() {
        if (!this.ready) {
            return;
        }
        // Either of two key pairs moves the cursor; the peer is told the new selector.
        if (InputState.consumeKey3(true)
                || InputState.consumeKey0(true)) {
            this.selector++;
            if (App.gameMode == 2) {
                this.sendSelector();
            }
        }
        if (InputState.consumeKey2(true)
                || InputState.consumeKey1(true)) {
            this.selector--;
            if (App.gameMode == 2) {
                this.sendSelector();
            }
        }
        // Dropping also tells the peer through message 6, which it uses to drop on its side.
        if ((InputState.consumeKey4(true)) && !this.peerPaused) {
            if (App.gameMode == 2) {
                SlideScreen.sendPeerReady();
            }
            this.dropPiece();
            this.movesMade++;
            InputState.clearKeys();
        }
    }

    private void runAi() {
        // Plans once per turn, then waits 250 ms plus a random pause of up to 1500 ms before the
        // first step.
        if (this.aiTarget == -1) {
            this.aiTarget = this.planner.solve(this.board, this.slots[2].value, this.slots[1].value);
            this.aiMoveTime = System.currentTimeMillis() + GameCanvas.randomInt(1500);
        }
        if (this.selector == this.aiTarget) {
            this.dropPiece();
            return;
        }
        // Steps the cursor one position every 250 ms toward the target without wrapping, then
        // drops when it arrives.
        if ((System.currentTimeMillis() - this.aiMoveTime) > 250) {
            if ((this.selector - this.aiTarget) > 0) {
                this.selector--;
            } else {
                this.selector++;
            }
            this.aiMoveTime = System.currentTimeMillis();
        }
    }

    private void updatePlaying() {
        // Mode 0 takes local input for both players, mode 1 pits the local side against the AI,
        // mode 2 follows the link, and mode 3 lets the AI play every turn.
        switch (App.gameMode) {
            case 0:
                this.handleInput();
            break;
            case 1:
                if (this.turn == App.side) {
                    this.handleInput();
                } else if ((this.secondsLeft < 10) || !App.timerOn) {
                    this.runAi();
                }
            break;
            case 2:
                if (this.turn == App.side) {
                    this.handleInput();
                } else {
                    if (this.peerPaused) {
                        this.dropPiece();
                        this.peerPaused = false;
                    }
                }
            break;
            case 3:
                if ((this.secondsLeft < 10) || !App.timerOn) {
                    this.runAi();
                }
            break;
        }
        // A lead of 300 or more ends play.
        if (Trig.abs(this.player0Score - this.player1Score) >= 300) {
            this.state = 5;
            this.winTime = System.currentTimeMillis();
        }
        this.tickCountdown();
        this.showBanner();
    }

    private void drawScroll(Graphics graphics) {
        if (!this.scrollEnding) {
            // The bounce height is divided by 1, 2, 4, 8 and so on, because slideSteps grows as s
            // + (s + 1) while slideY is positive.
            this.slideY = Trig.abs(FixedPoint.times(Trig.sin(this.slideVelocity),
                    GameCanvas.screenHeight).getWhole() / (this.slideSteps + 1));
            if (this.slideY > 0) {
                this.slideSteps += (this.slideSteps + 1);
            }
            this.slideVelocity.add(scrollStep2);
            if (this.alpha < 100) {
                this.alpha += 10;
            }
        } else {
            // When leaving, the overlay drops with growing speed, and play resumes once it is a
            // full screen height below centre.
            this.slideY -= this.slideSteps;
            if (this.slideY <= -GameCanvas.screenHeight) {
                this.scrolling = false;
                this.showBanner();
            }
            if (this.alpha > 0) {
                this.alpha -= 10;
            }
            this.slideSteps += 4;
        }
        GameCanvas.drawImageClipped(graphics, App.instance.pauseImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - this.slideY, this.alpha, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void initCells() {
        this.board = new Piece[5][5];
        for (int idx = 0; idx < 5; idx++) {
            for (int idx2 = 0; idx2 < 5; idx2++) {
                // Kinds are capped at 6 because only seven kinds, 0 to 6, exist.
                int tile = randomTile();
                if (tile >= 7) {
                    tile = 6;
                }
                // Only four neighbours are checked, so at most four of the seven kinds are blocked
                // and the loop always ends. The non-host skips the check because the host's board
                // replaces this one.
                if (((App.gameMode == 2) && this.isHost) || (App.gameMode != 2)) {
                    // step to the next kind until no neighbour above or to the left matches
                    while (!this.canPlace(idx2, idx, tile)) {
                        if (++tile >= 7) {
                            tile = 0;
                        }
                    }
                }
                this.board[idx2][idx] = new Piece(this, tile);
                this.board[idx2][idx].setStart(idx2 * (cellWidth - 1) + 43, idx * (cellHeight - 1) + 64);
                // On the non-host, cells stay unplaced until the board arrives.
                if ((App.gameMode == 2) && !this.isHost) {
                    Piece.setPlaced(this.board[idx2][idx], false);
                }
            }
        }
    }

    private boolean canPlace(int col, int row, int value) {
        // Checks the cells up-left, up, up-right and left, all of which initCells has already
        // filled because it goes row by row, left to right.
        int matches = 0;
        if (((col + 1) < 5) && ((row - 1) >= 0)) {
            if (this.board[col + 1][row - 1].index == value) {
                matches++;
            }
        }
        if ((row - 1) >= 0) {
            if (this.board[col][row - 1].index == value) {
                matches++;
            }
        }
        if (((col - 1) >= 0) && ((row - 1) >= 0)) {
            if (this.board[col - 1][row - 1].index == value) {
                matches++;
            }
        }
        if ((col - 1) >= 0) {
            if (this.board[col - 1][row].index == value) {
                matches++;
            }
        }
        return (matches > 0) ? false : true;
    }

    private void layoutSlots(boolean init) {
        int carried = 0;
        // On turn change each value moves one slot along: slot 0's value goes to slot 1, slot 1's
        // to slot 2, and slot 0 gets a fresh random kind.
        if (!init) {
            carried = this.slots[0].value;
        }
        this.setSlot(0, randomTile(), hiddenY, midY);
        int second;
        if (init) {
            second = GameCanvas.randomInt(7);
        } else {
            second = carried;
            carried = this.slots[1].value;
        }
        this.setSlot(1, second, midY, lowY);
        int third;
        if (init) {
            third = GameCanvas.randomInt(7);
        } else {
            third = carried;
        }
        this.setSlot(2, third, lowY, 0);
        // The current piece's slider thumb is hidden; drawPiece shows it at the cursor.
        Slider.getThumb(this.slots[2]).visible = false;
        this.setSlot(3, -1, 0, lowY);
        this.setSlot(4, -1, lowY, midY);
        this.setSlot(5, -1, midY, hiddenY);
    }

    private void setSlot(int slot, int value, int fromY, int toY) {
        // Odd slots get turn as their position and even slots 1 - turn. Each slider starts one
        // spacing left of its target, with slot 0 starting at x 0.
        this.slots[slot].setValue(value, ((slot % 2) != 0) ? this.turn : 1 - this.turn);
        this.slots[slot].layout(((slot != 0) ? (50 + ((slot - 1) * SlideScreen.slotSpacing)) : 0), fromY);
        this.slots[slot].setScroll(50 + (slot * SlideScreen.slotSpacing), toY);
    }

    private void dropPiece() {
        // State 1 waits for ready before applying gravity.
        this.state = 1;
        this.insertPiece(this.slots[2].value);
        this.slots[2].hide();
    }

    private void insertPiece(int tile) {
        this.ready = false;
        // Left edge: pushes along row 4 - selector toward column 4. Each cell takes the previous
        // cell's value until an empty cell absorbs the chain.
        if (this.selector < 5) {
            int _carry = this.board[0][4 - this.selector].index;
            this.board[0][4 - this.selector].setIndex(tile);
            this.board[0][4 - this.selector].startSlide(0, 0);
            if (!Piece.isPlaced(this.board[0][4 - this.selector])) {
                My.display.playSound("cube", 1);
                Piece.setPlaced(this.board[0][4 - this.selector], true);
                return;
            }
            for (int _r = 1; _r < 5; _r++) {
                // On a full row, the far cell is crushed first, so its piece leaves the board and
                // the carried value lands in the now-empty cell.
                if (_r == 4) {
                    crushCell(_r, 4 - this.selector);
                    My.display.playSound("crush", 1);
                }
                int _tmp = this.board[_r][4 - this.selector].index;
                this.board[_r][4 - this.selector].setIndex(_carry);
                this.board[_r][4 - this.selector].startSlide(0, 0);
                if (!Piece.isPlaced(this.board[_r][4 - this.selector])) {
                    My.display.playSound("cube", 1);
                    Piece.setPlaced(this.board[_r][4 - this.selector], true);
                    return;
                }
                _carry = _tmp;
            }
        } else if (this.selector < 10) {
            // Top edge: pushes down the column. If the top cell was empty, the new piece falls at
            // once to the lowest free cell.
            int _carry = this.board[this.selector - 5][0].index;
            this.board[this.selector - 5][0].setIndex(tile);
            if (!Piece.isPlaced(this.board[this.selector - 5][0])) {
                this.board[this.selector - 5][0].startSlide(1, 0);
                Piece.setPlaced(this.board[this.selector - 5][0], true);
                this.fallCell(this.selector - 5, 0);
                return;
            }
            // The second startSlide argument shrinks with depth, 5 at the top down to 1 at the
            // bottom.
            this.board[this.selector - 5][0].startSlide(1, 5);
            for (int _r = 1; _r < 5; _r++) {
                if (_r == 4) {
                    crushCell(this.selector - 5, _r);
                    My.display.playSound("crush", 1);
                }
                int _tmp = this.board[this.selector - 5][_r].index;
                this.board[this.selector - 5][_r].setIndex(_carry);
                this.board[this.selector - 5][_r].startSlide(1, 5 - _r);
                if (!Piece.isPlaced(this.board[this.selector - 5][_r])) {
                    Piece.setPlaced(this.board[this.selector - 5][_r], true);
                    // The cell that absorbed the chain then falls into any gap below it.
                    this.fallCell(this.selector - 5, _r);
                    return;
                }
                _carry = _tmp;
            }
        } else if (this.selector < 15) {
            // Right edge: pushes along row selector - 10 toward column 0, crushing column 0's
            // piece on a full row.
            int _carry = this.board[4][this.selector - 10].index;
            this.board[4][this.selector - 10].setIndex(tile);
            this.board[4][this.selector - 10].startSlide(2, 0);
            if (!Piece.isPlaced(this.board[4][this.selector - 10])) {
                My.display.playSound("cube", 1);
                Piece.setPlaced(this.board[4][this.selector - 10], true);
                return;
            }
            for (int _r = 1; _r < 5; _r++) {
                if (_r == 4) {
                    crushCell(4 - _r, this.selector - 10);
                    My.display.playSound("crush", 1);
                }
                int _tmp = this.board[4 - _r][this.selector - 10].index;
                this.board[4 - _r][this.selector - 10].setIndex(_carry);
                this.board[4 - _r][this.selector - 10].startSlide(2, 0);
                _carry = _tmp;
                if (!Piece.isPlaced(this.board[4 - _r][this.selector - 10])) {
                    My.display.playSound("cube", 1);
                    Piece.setPlaced(this.board[4 - _r][this.selector - 10], true);
                    return;
                }
            }
        }
    }

    /**
     * Scans rows first, then columns, and stops at the first run of three or more placed pieces of
     * one kind, so a horizontal run always wins over a vertical one. indices is reset whenever the
     * kind changes or an empty cell intervenes, so the count for check is the length of the
     * current unbroken run. The result holds the run length, the kind, the run positions in cells,
     * and either the row (column = -1) or the column (row = -1). Setting state to 3 before scanning
     * lets the no-match case end the turn in state 3.
     */
    private void findMatch() {
        this.state = 3;
        this.crushCount = 0;
        this.match = null;
        int check = -1;
        int[] cache = new int[5];
        int[] indices = new int[7];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (Piece.isPlaced(this.board[col][row])) {
                    if (this.board[col][row].index != -1) {
                        if (check != this.board[col][row].index) {
                            indices = new int[7];
                        }
                        check = this.board[col][row].index;
                        // Records the column at the current count, so cache holds the run's
                        // positions in order.
                        cache[indices[check]] = col;
                        indices[check]++;
                        if (indices[check] >= 3) {
                            // Once three are found, the run extends rightward through matching
                            // cells up to column 4.
                            for (int ext = 1; ext < (4 - col) + 1; ext++) {
                                if (this.board[col + ext][row].index != check) {
                                    // cutoff
                                    break;
                                }
                                // now extending
                                cache[indices[check]] = col + ext;
                                indices[check]++;
                            }
                            // found a match
                            this.match = new BoardState(this);
                            this.match.cells = cache;
                            this.match.length = indices[check];
                            this.match.kind = check;
                            this.match.column = -1;
                            this.match.row = row;
                            this.combo++;
                            return;
                        }
                    }
                } else {
                    indices = new int[7];
                }
            }
            indices = new int[7];
        }
        // The column scan restarts the kind tracking; counters are reset per column as above.
        check = -1;
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 5; row++) {
                if (Piece.isPlaced(this.board[col][row])) {
                    if (this.board[col][row].index != -1) {
                        if (check != this.board[col][row].index) {
                            indices = new int[7];
                        }
                        check = this.board[col][row].index;
                        cache[indices[check]] = row;
                        indices[check]++;
                        if (indices[check] >= 3) {
                            for (int _r = 1; _r < (4 - row) + 1; _r++) {
                                if (this.board[col][row + _r].index != check) {
                                    // cutoff
                                    break;
                                }
                                // now extending
                                cache[indices[check]] = row + _r;
                                indices[check]++;
                            }
                            // found a match
                            this.match = new BoardState(this);
                            this.match.cells = cache;
                            this.match.length = indices[check];
                            this.match.kind = check;
                            this.match.column = col;
                            this.match.row = -1;
                            this.combo++;
                            return;
                        }
                    }
                } else {
                    indices = new int[7];
                }
            }
            indices = new int[7];
        }
    }

    private void crushStep(int total, int fixedX, int fixedY, int[] hits, int level) {
        int x;
        int y;
        x = y = 0;
        // A column of -1 marks a horizontal run, whose cells hold x positions; a row of -1 marks a
        // vertical run, whose cells hold y positions.
        if (fixedX == -1) {
            y = fixedY;
            x = hits[this.crushCount];
        } else if (fixedY == -1) {
            x = fixedX;
            y = hits[this.crushCount];
        }
        crushCell(x, y);
        My.display.playSound("crush", 1);
        this.crushCount++;
        // After the last cell the run scores calcScore times combo: four of kind 2 on the first
        // chain gives 30 * 2 * 1 = 60. Gravity then runs and state 2 looks for chained matches.
        if (this.crushCount >= total) {
            this.addScore(this.calcScore(level, total) * this.combo);
            this.crushCount = 0;
            this.dropCells();
            this.pointsLabel.visible = false;
            this.state = 2;
        }
        this.lastCrushTime = System.currentTimeMillis();
    }

    private void crushCell(int col, int row) {
        // Only placed cells are cleared; each clear also starts a 500 ms shake.
        if (Piece.isPlaced(this.board[col][row])) {
            this.board[col][row].commit();
            Piece.setPlaced(this.board[col][row], false);
            this.board[col][row].setIndex(-1);
            this.board[col][row].unhighlight();
            this.startShake(500);
        }
    }

    private void highlightMatch() {
        for (int idx = 0; idx < this.match.length; idx++) {
            if (this.match.column == -1) {
                this.board[this.match.cells[idx]][this.match.row].highlight();
            } else if (this.match.row == -1) {
                this.board[this.match.column][this.match.cells[idx]].highlight();
            }
        }
    }

    private void dropCells() {
        // Rows 0 to 3 from the top, because row 4 has nothing below to fall into.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                if (Piece.isPlaced(this.board[col][row])) {
                    this.fallCell(col, row);
                }
            }
        }
    }

    private void fallCell(int col, int row) {
        int gap = 0;
        int last = row;
        int pending = 0;
        // Counts the empty cells directly below row, and last becomes the lowest of them.
        for (int idx = 1; idx < 4 - row + 1; idx++) {
            if (!Piece.isPlaced(this.board[col][row + idx])) {
                gap++;
                last = row + idx;
            } else {
                break;
            }
        }
        if (gap > 0) {
            // Moves the stack ending at row down by gap, stopping at the first unplaced cell
            // above. With pieces at rows 1 and 2 over two empty cells, row 2 moves to 4 and row 1
            // to 3.
            for (int idx = 0; idx < (last + 1) - gap; idx++) {
                if (Piece.isPlaced(this.board[col][row - idx])) {
                    Piece.setPlaced(this.board[col][row - idx], false);
                    // The target y is read before setStart overwrites the destination's position
                    // with the source's.
                    int target = this.board[col][last - idx].yPos.getWhole();
                    int value = this.board[col][row - idx].index;
                    this.board[col][row - idx].setIndex(-1);
                    this.board[col][last - idx].setStart(this.board[col][row - idx].xPos.getWhole(),
                            this.board[col][row - idx].yPos.getWhole());
                    Piece.setPlaced(this.board[col][last - idx], true);
                    this.board[col][last - idx].startMove(target, pending);
                    this.board[col][last - idx].setIndex(value);
                    // Each piece moved further up the stack gets a larger pending value for
                    // startMove.
                    pending++;
                } else {
                    return;
                }
            }
        }
    }

    private void showComboLabel() {
        String key = null;
        // The label text key is "b" plus the run length.
        key = "b" + this.match.length;
        this.comboLabel.setText(My.display.getText(key).toUpperCase());
        this.comboLabel.visible = true;
    }

    private int calcScore(int level, int length) {
        // Runs of 4 double the base and runs of 5 triple it; four of kind 4 gives 70 * 2 = 140.
        int base = moveScores[level];
        this.bonus = 1;
        if (length == 4) {
            this.bonus = 2;
        }
        if (length == 5) {
            this.bonus = 3;
        }
        int result = base * this.bonus;
        return result;
    }

    private boolean allSettled() {
        // Clears the first placed cell from the top and returns false; only an already empty board
        // returns true.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (Piece.isPlaced(this.board[col][row])) {
                    this.crushCell(col, row);
                    return false;
                }
            }
        }
        return true;
    }

    private static int randomTile() {
        // The second draw picks divisor 1 or 2, so half the time the value is halved, which
        // favours low kinds.
        int tile = GameCanvas.randomInt(7) / (GameCanvas.randomInt(2) + 1);
        if (tile > 7) {
            tile = 7;
        }
        return tile;
    }

    private void drawBase(Graphics graphics) {
        // shakeOffset moves only the board front and shadow; the base stays fixed.
        graphics.drawImage(App.instance.boardFrontImage, GameCanvas.screenWidth / 2 - offsetX.getWhole(),
                GameCanvas.screenHeight - App.instance.boardBaseImage.getHeight() + 5 - offsetY.getWhole() + shakeOffset,
                Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(App.instance.boardBaseImage, GameCanvas.screenWidth / 2 - offsetX.getWhole(), GameCanvas.screenHeight - offsetY.getWhole(),
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawShadow(Graphics graphics) {
        graphics.drawImage(App.instance.shadowImage, GameCanvas.screenWidth / 2 - offsetX.getWhole(),
                GameCanvas.screenHeight - App.instance.boardBaseImage.getHeight() + 5 - offsetY.getWhole() + shakeOffset,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawButtons(Graphics graphics) {
        this.leftButton.draw(graphics);
        this.rightButton.draw(graphics);
    }

    private void updateShake() {
        if (this.shaking) {
            // Random one-pixel jitter; the offsets return to 0 when shaking ends.
            offsetX.setWhole(GameCanvas.randomInt(2) - 1);
            offsetY.setWhole(GameCanvas.randomInt(2) - 1);
            if ((System.currentTimeMillis() - this.shakeStart) >= this.shakeDuration) {
                this.shaking = false;
            }
        } else {
            offsetX.setWhole(0);
            offsetY.setWhole(0);
        }
    }

    private void startShake(int duration) {
        this.shaking = true;
        this.shakeStart = System.currentTimeMillis();
        this.shakeDuration = duration;
    }

    private void updateSlide() {
        if (this.slideDir != -1) {
            // Moves 4 px per frame and restarts a 500 ms shake each frame, so shaking continues
            // briefly after the slide ends.
            this.shakeOffset += 4 * ((this.slideDir != 0) ? 1 : -1);
            this.startShake(500);
            this.leftButton.update();
            this.rightButton.update();
            // && binds tighter than ||, so this reads: at or below 0 going up, or at or above
            // arrowHeight going down.
            if ((this.shakeOffset <= 0)
                    && (this.slideDir == 0) || (this.shakeOffset >= arrowHeight)
                    && (this.slideDir == 1)) {
                switch (this.slideDir) {
                    case 0:
                        this.shakeOffset = 0;
                    break;
                    case 1:
                        this.shakeOffset = arrowHeight;
                    break;
                }
                this.leftButton.stop();
                this.rightButton.stop();
                this.moving = false;
                this.slideDir = -1;
            }
        }
    }

    private void startSlide(int dir) {
        this.moving = true;
        this.slideDir = dir;
        if (this.slideDir == 0) {
            // Direction 0 starts lowered and rises; direction 1 starts raised and lowers.
            this.shakeOffset = arrowHeight;
        } else {
            this.shakeOffset = 0;
        }
        this.rightButton.start();
        this.leftButton.start();
    }

    private static Image tileImage(int index, int side) {
        // The second half of tileFrames holds the side 1 variants of each sheet.
        return App.instance.tileFrames[index + ((side != 0) ? App.instance.tileFrames.length / 2 : 0)];
    }

    private boolean offerSave() {
        boolean saved = false;
        String message = My.display.getText("text_newRec") + ":" + '\n';
        this.offerSaveScore = false;
        this.offerSaveMoves = false;
        System.out.println(this.movesMade + " Moves");
        // Checks the local side's score and the move count separately, listing each record that
        // qualifies.
        if (App.isNewScore((App.side != 0) ? this.player1Score : this.player0Score)) {
            message += ((App.side != 0) ? this.player1Score : this.player0Score)
                    + " " + My.display.getText("text_points");
            this.offerSaveScore = true;
            saved = true;
        }
        if (App.isNewBest(this.movesMade)) {
            if (saved) {
                message += '\n';
            }
            message += this.movesMade
                    + " " + My.display.getText("text_moves");
            this.offerSaveMoves = true;
            saved = true;
        }
        if (saved) {
            My.display.controlMode = 1;
            My.display.setAllActive(false);
            // Shows the name prompt as scene 1 and makes only that scene active.
            this.dialog = new InputPrompt(message, 5);
            this.dialog.listener = this;
            this.dialog.setText("");
            My.display.setScene(this.dialog, 1);
            My.display.setSceneActive(1, true);
        }
        return saved;
    }

    private void showBanner() {
        this.setSoftKeys(App.instance.menuKeyImage, App.instance.pauseKeyImage);
    }

    private void showFinalBanner() {
        this.setSoftKeys(App.instance.yesKeyImage, App.instance.noKeyImage);
    }

    private void clearBanner() {
        this.setSoftKeys(null, null);
    }

    private void showWaitBanner() {
        this.setSoftKeys(App.instance.menuKeyImage, null);
    }

    private void setMessage(String message, int action) {
        App.buildDialog(message);
        this.showFinalBanner();
        this.pendingAction = action;
        // Setting scrolling freezes the state machine while the dialog shows; drawScroll is
        // skipped because pendingAction is not -1.
        this.scrolling = true;
    }

    private void resumeGame() {
        App.clearDialog();
        this.pendingAction = -1;
        this.scrolling = false;
    }

    public static FixedPoint getOffsetX(SlideScreen screen) {
        return screen.offsetX;
    }

    public static FixedPoint getOffsetY(SlideScreen screen) {
        return screen.offsetY;
    }

    public static int nextLeftTap(SlideScreen screen) {
        // Returns the value before incrementing: the first call returns 0 and leaves 1.
        return screen.leftTaps++;
    }

    public static int nextRightTap(SlideScreen screen) {
        return screen.rightTaps++;
    }

    public static boolean[] getColumnLocked(SlideScreen screen) {
        return screen.columnLocked;
    }

    public static Tile[] getColumns(SlideScreen screen) {
        return screen.columns;
    }

    public static int getPushCount(SlideScreen screen) {
        return screen.pushCount;
    }

    public static int nextPush(SlideScreen screen) {
        // Returns the count before incrementing it.
        return screen.pushCount++;
    }

    public static void chooseSpawnFor(SlideScreen screen, int index) {
        screen.chooseSpawn(index);
    }

    public static Image tileImageFor(SlideScreen screen, int index, int side) {
        return tileImage(index, side);
    }
    
}
