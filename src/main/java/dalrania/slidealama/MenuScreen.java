/*
 * Runs the game's menu system as a state machine that draws the current screen, turns key presses
 * into state changes and builds each new screen once the old one has finished animating out. Input
 * reaches handleSoftKey either from the soft key callbacks or from the key polling in paint.
 * handleSoftKey usually calls switchState, which only starts the exit animation and queues
 * nextState. buildView, called at the end of every paint, builds the queued screen's rows once
 * ready is true and then commits state. Background threads and the Bluetooth link report back
 * through onLinkEvent, onSelect and the static helpers at the end; paint polls sendResult to turn
 * a finished upload into a dialog.
 */
package dalrania.slidealama;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ChoiceListener for the nickname prompt through onSelect, and as the LinkListener for
 * Bluetooth search results through onLinkEvent.
 */
public final class MenuScreen extends GameScene implements ChoiceListener, LinkListener{

	/**
	 * Sliding rows of the current list; null before the first list is built and on screens without
	 * rows.
	 */
	private SlidingPanel items[];
	/**
	 * itemCount is the number of rows the up and down keys move through, and 0 disables selection
	 * and the side markers while a dialog or text screen is shown. filledCount is the next slot
	 * addItem fills, and itemsY is the top y of the first row.
	 */
	private int itemCount, filledCount, itemsY;
	/**
	 * Index of the highlighted row; up and down wrap it around within 0..itemCount-1.
	 */
	private int selected;
	/**
	 * False while rows slide in or out; buildView waits for true, and the soft key handlers ignore
	 * presses until then.
	 */
	private boolean ready;
	/**
	 * Shared animation counter reached through nextAnimStep and prevAnimStep; the side markers
	 * follow the selected row only while it is 0 or below.
	 */
	private int animStep;
	/**
	 * state is the screen being shown and handled; nextState is the screen queued by switchState,
	 * or -1 when nothing is pending.
	 */
	private int state, nextState;
	/**
	 * Game mode chosen in the player menu, copied into App.gameMode when STATE_PLAY is built.
	 */
	private int subMode;
	
	/**
	 * Scrolling text body for the help, about, waiting, connecting and sending screens.
	 */
	private WrappedText title;
	/**
	 * Title and column header of the full score table.
	 */
	private WrappedText heading, st;
	
	/**
	 * The five ranked rows of the full score table.
	 */
	private WrappedText scoreRows[];
	/**
	 * panelIn is the y the side markers ease toward. scrollPanel is the text scroll offset, 0 at
	 * the top and down to -(titleHeight - PANEL_HEIGHT).
	 */
	private int panelIn, scrollPanel;
	/**
	 * Progress of the score table slide-in; it restarts at 0 and grows by 40 each frame.
	 */
	private int panelTopic;
	/**
	 * True on text screens, so up and down scroll the text instead of moving a selection.
	 */
	private boolean scrollable;
	
	/**
	 * Height of the scrollable content; on the help screen it also covers the logo drawn under the
	 * text.
	 */
	private int titleHeight;
	/**
	 * Text height, used to place the help logo just below the text.
	 */
	private int yOffset;
	/**
	 * Eased y of the text, chasing scrollPanel + 90 each frame.
	 */
	private FixedPoint scrollY;
	/**
	 * Eased y of the side markers, chasing panelIn.
	 */
	private FixedPoint yLocal;
	
	/**
	 * Row chosen on the send screen, read by getSendChoice; it is -1 until a row is chosen.
	 */
	private int sendChoice;
	/**
	 * -1 while an upload is pending; it changes only through setSendResult, and paint reacts to 1
	 * or 0.
	 */
	private int sendResult;
	/**
	 * Font for the Bluetooth server list.
	 */
	private Font esc;
	
	/**
	 * Table picked on the scores screen and shown by STATE_SCORE_FULL, with its title and unit
	 * text.
	 */
	private String scoreNames[];
	private int scoreValues[];
	private String scoreTitle;
	private String scoreUnit;
	
	/**
	 * Nickname prompt, kept so onSelect can read its text.
	 */
	private InputPrompt nickBox;
	
	public static final int STATE_GAMEMENU = 1;
	public static final int STATE_TWOPLAYERMENU = 2;
	public static final int STATE_COMPSELECT = 3;
	public static final int STATE_LEVELSCREEN = 4;
	public static final int STATE_SOUNDSCREEN = 5;
	public static final int STATE_HELPSCREEN = 6;
	public static final int STATE_ABOUTSCREEN = 7;
	public static final int STATE_PLAY = 8;
	public static final int STATE_BTSETUP = 10;
	public static final int STATE_SEARCHING = 11;
	public static final int STATE_WAIT_CLIENT = 12;
	public static final int STATE_CONNECTING = 13; 
	public static final int STATE_SCORES = 14;
	public static final int STATE_SCORE_FULL = 15;
	public static final int STATE_ERASESCORES = 16;
	public static final int STATE_SENDSCORES = 17;
			
	/**
	 * STATE_TP_ERRSEND shows the upload outcome dialog for both success and failure.
	 */
	public static final int STATE_SENDING = 18;
	public static final int STATE_TP_ERRSEND = 19;
	public static final int STATE_ERASE = 20;
	
	/**
	 * First-run question asking whether to turn sounds on, entered when the constructor gets 1.
	 */
	public static final int STATE_MUSIC = 21;
	
	/**
	 * Dialog shown when the Bluetooth link cannot be created.
	 */
	public static final int STATE_BTERROR = 22;
	
	/**
	 * computed once when the class is loaded, so screen size and App.instance must be set before
	 * MenuScreen is first used
	 */
	private static final int CENTER_Y = GameCanvas.screenHeight >> 1;
	/**
	 * TITLE_Y and ARROW_Y place the level screen's images relative to the vertical centre and the
	 * height of the step image.
	 */
	private static final int TITLE_Y = CENTER_Y + App.instance.stepImage.getHeight();
	private static final int ARROW_Y = (CENTER_Y + (App.instance.stepImage.getHeight() >> 1)) + 20;
	
	/**
	 * The content panel leaves 22 px on each side, which matches the x of 21 used by
	 * drawServerList. Its height is what remains below y 90 after a further 90 px and the back key
	 * image; for example, a 320 px screen and a 20 px key give 210.
	 */
	private static final int PANEL_WIDTH = GameCanvas.screenWidth - 44;
	private static final int PANEL_HEIGHT = GameCanvas.screenHeight - 90 - App.instance.backKeyImage.getHeight();
	
	/**
	 * Indices into InputState.keyStates; keyPos counts how many entries have matched so far.
	 */
	private byte keySeq[] = {7, 11, 5, 13, 5, 11, 7, 13, 14};
	private byte keyPos;
	
	/**
	 * Easing factors: each frame moves a value 40 % or 50 % of its remaining distance. For
	 * example, yLocal at 300 with panelIn at 100 goes to 200, then 150, then 125.
	 */
	private static final FixedPoint unitValue = new FixedPoint(1);
	private static final FixedPoint slowSpeed = new FixedPoint("0.4");
	private static final FixedPoint halfSpeed = new FixedPoint("0.5");
	private static final int BAR_WIDTH = App.instance.templateFont.getWidth() * 2;
	
	/**
	 * References kept so Back can interrupt the host or client thread.
	 */
	private Thread serverThread, clientThread, searchThread;
	/**
	 * Last event number passed to onLinkEvent; while it is 5 the server list shows the searching
	 * text.
	 */
	private int searchStatus;
	/**
	 * Server names from the link's services; null while searching or when none were found.
	 */
	private Vector servers;				
	
	/**
	 * Row height and left text x of the score table, inset 7 px inside the row bar image.
	 */
	private static final int ROW_HEIGHT = App.instance.templateFont.getHeight() + 4;
	private static final int LIST_X = (GameCanvas.screenWidth - App.instance.rowBarImage.getWidth()) / 2 + 7;
				
	/**
	 * initialState 0 opens the main menu and starts the music; 1 opens the first-run sound
	 * question instead of a list.
	 */
	public MenuScreen(int initialState) {
		ready = true;
		animStep = 0;
		itemsY = 0;
		
		scrollPanel = 0;
		scrollable = false;
		
		scrollY = new FixedPoint(0);
		yLocal = new FixedPoint(0);
		
		panelIn = 0;
		sendChoice = -1;
		sendResult = -1;
		// Face 32, style 0 and size 0 are the MIDP constants for a plain, medium, monospace font.
		esc = Font.getFont(32, 0, 0);
		scoreTitle = "";
		scoreUnit = "";
		
		serverThread = null;
		clientThread = null;
		searchThread = null;
		searchStatus = -1;
		keyPos = 0;
		
		// Shared text widget for every text screen; y 90 is the top of the content area used
		// throughout.
		title = new WrappedText(App.instance.templateFont, "");
		title.setOffset(0, 90);
		title.lineSpacing = 2;
		title.setAlignWidth(GameCanvas.screenWidth);
		
		switch (initialState) {
		case 0:
			// items is still null here, so layoutItems sets ready at once and the first paint
			// builds the menu.
			switchState(STATE_GAMEMENU);
			My.display.playSound("", -1);
			break;
		case 1:
			// No list is queued (nextState -1), so buildView does nothing until the dialog is
			// answered in handleSoftKey.
			App.buildDialog(My.display.getText("text_esounds"));
			itemCount = 0;
			state = STATE_MUSIC;
			setSoftKeys(App.instance.yesKeyImage, App.instance.noKeyImage);
			nextState = -1;
			break;
		}
	}
	
	/**
	 * Per-frame entry point that draws, polls results, handles keys and finally builds any queued
	 * screen. None of this happens while scene slot 2 is filled.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		g.drawImage(App.instance.backgroundImage, 0, 0, 20);
		
		if (My.display.getScene(2) == null) {
			if (items != null && itemCount > 0) {
				// Markers follow the selected row only after the list has settled; during a
				// transition they keep heading to the target switchState set.
				if (ready && animStep <= 0) {
					panelIn = SlidingPanel.getY(items[selected]);
				}
				
				yLocal.add(FixedPoint.multiply(FixedPoint.subtractFrom(panelIn, yLocal), halfSpeed));
				
				// Markers are centred on an 18 px row; anchors 20 and 24 are TOP|LEFT and
				// TOP|RIGHT.
				g.drawImage(App.instance.leftMarkerImage, 2,
						yLocal.getWhole() + (18 - App.instance.leftMarkerImage.getHeight()) / 2,
						20);
				
				g.drawImage(App.instance.rightMarkerImage, GameCanvas.screenWidth - 2, 
						yLocal.getWhole() + (18 - App.instance.leftMarkerImage.getHeight()) / 2,
						24);
			}
		
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					items[i].draw(g);
				}
			}
			
			switch (state) {
			case STATE_TWOPLAYERMENU:
				// a secret key sequence unlocks the "AI vs AI" entry
				if (InputState.keyStates[keySeq[keyPos]]) {
					keyPos++;
					
					if (keyPos == keySeq.length) {
						App.cheatsEnabled = true;
						switchState(STATE_TWOPLAYERMENU);
						keyPos = 0;
					}
					
					InputState.clearKeys();
				} else if (InputState.isChanged()) {
					keyPos = 0;
				}
				
				break;
			// The level screen has no rows but two choices, so itemCount is forced to 2 for the
			// selection wrap.
			case STATE_LEVELSCREEN:
				drawNavArrows(g);
				
				itemCount = 2;
				break;
				
			case STATE_HELPSCREEN:
			case STATE_ABOUTSCREEN:
			case STATE_WAIT_CLIENT:
			case STATE_CONNECTING:
			case STATE_SENDING:
				// Clipping to the content panel keeps scrolled text from covering the title area
				// or the soft keys.
				g.setClip(0, 90, GameCanvas.screenWidth, PANEL_HEIGHT);
				
				title.draw(g);
				
				// title.offsetY holds last frame's eased y, so the text moves 40 % of the gap to
				// scrollPanel + 90. For example, scrollPanel -40 and offset 90 give a step of -16.
				scrollY.add(FixedPoint.multiply(FixedPoint.subtractInts(scrollPanel + 90, title.offsetY), slowSpeed));
				
				title.setOffset(0, scrollY.getWhole());
				
				if (state == STATE_HELPSCREEN) {
					g.drawImage(App.instance.logoImage, GameCanvas.screenWidth >> 1, 
							scrollY.getWhole() + yOffset + App.instance.templateFont.getHeight(), 
							Graphics.HCENTER | Graphics.TOP);
				}
				
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				
				break;
			case STATE_SEARCHING:
				drawServerList(g);
				break;
			case STATE_SCORE_FULL:
				drawScoreList(g);
				break;
			}
					
			// sendResult is reset to -1 when sending starts, so a 1 or 0 here is a fresh result;
			// either one swaps the text screen for an OK dialog.
			switch (state) {
			case STATE_SENDING:
				if (sendResult == 1) {
					App.buildDialog(My.display.getText("text_sendok"));

					setSoftKeys(App.instance.okKeyImage, null);
					itemCount = 0;
					state = STATE_TP_ERRSEND;
				} else if (sendResult == 0) {
					
					App.buildDialog(My.display.getText("text_senderr"));
					setSoftKeys(App.instance.okKeyImage, null);
					itemCount = 0;
					state = STATE_TP_ERRSEND;
				}
				
				break;
			}
			
			if (active) {
				boolean alphaMsg = !scrollable;
				
				// On the level screen keys 2 and 3 move between the two choices below instead of
				// acting as soft keys.
				if (state != STATE_LEVELSCREEN) {
					if (InputState.consumeKey3(alphaMsg)) {
						
						handleSoftKey(3);
					}
					
					if (InputState.consumeKey2(alphaMsg)) {
						handleSoftKey(2);
					}
				}
				
				// Up scrolls text one line toward the top, clamped at 0, when it is taller than
				// the panel; otherwise it moves the selection up and wraps from row 0 to the last
				// row.
				if (InputState.consumeKey0(alphaMsg) || (InputState.consumeKey3(alphaMsg) && state == STATE_LEVELSCREEN)) {
					if (scrollable && titleHeight > PANEL_HEIGHT) {
						scrollPanel += title.getCharHeight();
						
						if (scrollPanel > 0) {
							scrollPanel = 0;
						}
					} else if (itemCount > 0) {
						selected--;
						
						if (selected < 0) {
							selected = itemCount - 1;
						}
						
						updateSelection();
					}
				}
				
				// Down scrolls one line, clamped so the text bottom meets the panel bottom. For
				// example, titleHeight 500 and PANEL_HEIGHT 210 stop at -290. Otherwise the
				// selection moves down and wraps to row 0.
				if (InputState.consumeKey1(alphaMsg) || (InputState.consumeKey2(alphaMsg) && state == STATE_LEVELSCREEN)) {
					if (scrollable && titleHeight > PANEL_HEIGHT) {
						scrollPanel -= title.getCharHeight();
						
						if (scrollPanel < -(titleHeight - PANEL_HEIGHT)) {
							scrollPanel = -(titleHeight - PANEL_HEIGHT);
						}
					} else if (itemCount > 0) {
						selected++;
						
						if (selected >= itemCount) {
							selected = 0;
						}
						
						updateSelection();
					}
				}
			}
			
			// Runs after input so a state queued this frame is built as soon as the rows have
			// left.
			buildView();
			App.drawDialog(g);
		}
	}
	
	// key codes: 17 left soft key, 18 right soft key, 4 fire, 2 / 3 left / right
	private void handleSoftKey(int key) {
		
		// Dispatches on state and selected row. Most branches only queue a screen through
		// switchState, so fields set just after the call are still seen when buildView runs.
		switch (state) {
		case STATE_GAMEMENU:
			if (key == 17) {
				switch (selected) {
				case 0:
					switchState(STATE_TWOPLAYERMENU);
					break;
				case 1:
					switchState(STATE_SCORES);
					break;
				case 2:
					switchState(STATE_SOUNDSCREEN);
					break;
				case 3:
					switchState(STATE_HELPSCREEN);
					break;
				case 4:
					switchState(STATE_ABOUTSCREEN);
					break;
				case 5:
					My.instance.destroyApp(true);
					break;
				}
			}
			break;
		case STATE_TWOPLAYERMENU:
			if (key == 17) {
				switch (selected) {
				case 0:
					switchState(STATE_COMPSELECT);
					// subMode becomes App.gameMode when STATE_PLAY is built: 1 against the
					// computer, 0 two players, 2 Bluetooth, 3 AI vs AI. Setting it after
					// switchState works because the change is deferred
					subMode = 1;
					
					break;
				case 1:
					switchState(STATE_PLAY);
					subMode = 0;
					break;
				case 2:
					try {
						// If the link cannot be created, the error dialog is shown and the player
						// menu stays underneath.
						App.link = new BluetoothLink("08309707607710238765006057028C19", App.nickname);
						App.link.listener = this;
						subMode = 2;
						switchState(STATE_BTSETUP);
					} catch (Exception e) {
						showBtError();
					}
					break;
				case 3:
					switchState(STATE_PLAY);
					subMode = 3;
					break;
				}
			}
			
			if (key == 18) {
				switchState(STATE_GAMEMENU);
			}
			break;
		case STATE_COMPSELECT:
			if (key == 17) {
				switch (selected) {
				case 0:
					App.difficulty = 0;
					switchState(STATE_LEVELSCREEN);
					break;
				case 1:
					App.difficulty = 1;
					switchState(STATE_LEVELSCREEN);
					break;
				case 2:
					App.difficulty = 2;
					switchState(STATE_LEVELSCREEN);
					break;
				}
			}
			
			if (key == 18) {
				switchState(STATE_TWOPLAYERMENU);
			}
			break;
		case STATE_LEVELSCREEN:
			// In Bluetooth mode the chosen side leads to hosting and waiting for a client rather
			// than straight to play.
			if (subMode == 2) {
				if (key == 17) {
					// App.side keeps the chosen level so the level screen reopens on it.
					App.side = selected;
					switchState(STATE_WAIT_CLIENT);
				}
				
				if (key == 18) {
					switchState(STATE_BTSETUP);
				}
			} else {
				if (key == 17) {
					App.side = selected;
					switchState(STATE_PLAY);
				}
				
				if (key == 18) {
					switchState(STATE_GAMEMENU);
				}
			}
			break;
		// Fire toggles check rows, the right soft key saves and leaves, and left and right on row
		// 0 change the volume.
		case STATE_SOUNDSCREEN:
			if (key == 17) {
				switch (selected) {
				case 0:
					break;
				case 1:
					items[1].done = !items[1].done;
					break;
				case 2:
					items[2].done = !items[2].done;
					break;
				case 3:
					items[3].done = !items[3].done;
					break;
				}
			} else if (key == 18) {
				// The third row exists only when itemCount is above 2, which buildView arranges
				// only when My.display.started was true.
				App.timerOn = items[1].done;
				
				if (itemCount > 2) {
					My.display.alphaOn = items[2].done;
				}
				switchState(STATE_GAMEMENU);
			} else if (selected == 0) {
				// Volume moves in steps of 10 within 0..100; for example, 50 becomes 40 after key
				// 2. Reaching 0 stops the music, and rising above 0 turns it back on.
				int vol = 0;
				
				if (key == 2) {
					vol = My.display.volume;
					vol -= 10;
					
					if (vol < 0) {
						vol = 0;
					}
					
					My.display.volume = vol;
				} else if (key == 3) {
					vol = My.display.volume;
					vol += 10;
					
					if (vol > 100) {
						vol = 100;
					}
				}
				
				if (vol > 0 && !My.display.musicOn) {
					My.display.musicOn = true;
				} else if (vol == 0 && My.display.musicOn) {
					My.display.stopSound();
					My.display.musicOn = false;
				}
				
				My.display.volume = vol;
				// Plays a click at the new volume, then restarts the music track.
				My.display.playSound("ok", 1);
				My.display.playSound("", -1);
			}
			break;
		case STATE_HELPSCREEN:
		case STATE_ABOUTSCREEN:
			if (key == 18) {
				switchState(STATE_GAMEMENU);
			}
			break;
		case STATE_BTSETUP:
			if (key == 17) {
				switch (selected) {
				case 0:
					switchState(STATE_LEVELSCREEN);
					break;
				case 1:
					switchState(STATE_SEARCHING);
					break;
				case 2:
					My.display.controlMode = 1;
					// The nickname prompt takes scene slot 1 and all other input; onSelect undoes
					// this once a name is entered.
					My.display.setAllActive(false);
					
					nickBox = new InputPrompt(My.display.getText("btn_nick"), 6);
					nickBox.listener = this;
					nickBox.setText(App.nickname);

					My.display.setScene(nickBox, 1);					
					My.display.setSceneActive(1, true);
					break;
				}
			} else if (key == 18) {
				switchState(STATE_TWOPLAYERMENU);
				// Leaving Bluetooth setup closes and drops the link.
				App.link.close();
				App.link = null;
			}
			break;
		case STATE_SEARCHING:
			if (key == 4 && servers != null) {
				switchState(STATE_CONNECTING);
			} else if (key == 18) {
				switchState(STATE_BTSETUP);
			}
			break;
		case STATE_WAIT_CLIENT:
			if (key == 18) {
				// The host thread is interrupted, its link closed and then joined, so it has
				// stopped before setup is shown again.
				serverThread.interrupt();
				App.link.close();
				
				try {
					serverThread.join();
				} catch (InterruptedException e) {}
				
				serverThread = null;
				
				switchState(STATE_BTSETUP);
			}
			break;
		case STATE_CONNECTING:
			if (key == 18) {
				clientThread.interrupt();
				App.link.close();
				switchState(STATE_BTSETUP);
			}
			
			break;
		case STATE_SCORES:
			if (key == 17) {
				switch (selected) {
				case 0:
					scoreValues = App.scores;
					scoreNames = App.scoreNames;
					scoreTitle = My.display.getText("btn_bestscore");
					scoreUnit = My.display.getText("text_points");
					switchState(STATE_SCORE_FULL);
					break;
				case 1:
					scoreValues = App.fewestMoves;
					scoreNames = App.fewestMovesNames;
					scoreTitle = My.display.getText("btn_fastestpl");
					scoreUnit = My.display.getText("text_moves");
					switchState(STATE_SCORE_FULL);
					break;
				case 2:
					// With both top entries at 0 there is nothing to upload, so only an info
					// dialog is shown; STATE_ERASE then returns to the list.
					if (App.scores[0] == 0 && App.fewestMoves[0] == 0) {
						setPanel(My.display.getText("text_sendScore"),
								App.instance.okKeyImage, null, STATE_ERASE);
					} else {
						switchState(STATE_SENDSCORES);
						// Sets the soft keys at once instead of waiting for the new list to be
						// built.
						showTitleBar();
					}
					break;
				case 3:
					setPanel(My.display.getText("text_erase"),
							App.instance.yesKeyImage, App.instance.noKeyImage, STATE_ERASESCORES);
					break;
				}
			}
			
			if (key == 18) {
				switchState(STATE_GAMEMENU);
			}
			break;
		// Any key leaves the full table.
		case STATE_SCORE_FULL:
			switchState(STATE_SCORES);
			break;
		case STATE_ERASESCORES:
			if (key == 17) {
				// Yes clears the tables. No restores the existing list without rebuilding it,
				// undoing the itemCount of 0 that setPanel set.
				App.initScores();
				App.clearDialog();
				switchState(STATE_SCORES);
				showTitleBar();
			} else if (key == 18) {
				App.clearDialog();
				itemCount = items.length;
				state = STATE_SCORES;
				showTitleBar();
			}
			break;
		case STATE_SENDSCORES:
			if (key == 17) {
				switch (selected) {
				case 0:
					sendChoice = 0;
					switchState(STATE_SENDING);
					break;
				case 1:
					switchState(STATE_SENDING);
					sendChoice = 1;
					break;
				}
			}
			
			if (key == 18) {
				switchState(STATE_SCORES);
			}
			break;		
		case STATE_SENDING:
			if (key == 18) {
				switchState(STATE_SCORES);
			}
			break;
		case STATE_TP_ERRSEND:
			if (key == 17) {
				App.clearDialog();
				switchState(STATE_SCORES);
				showTitleBar();
			}
			break;
		case STATE_ERASE:
			if (key == 17) {
				App.clearDialog();
				itemCount = items.length;
				state = STATE_SCORES;
				showTitleBar();
			}
			
			break;
		// First-run answer: yes starts music at volume 50, no leaves it silent; both continue to
		// the main menu.
		case STATE_MUSIC:
			if (key == 17) {
				My.display.musicOn = true;
				My.display.playSound("", -1);
				
				My.display.volume = 50;
			}

			if (key == 18) {
				My.display.musicOn = false;
				My.display.volume = 0;
			}
			
			App.clearDialog();
			switchState(STATE_GAMEMENU);
			
			break;
		case STATE_BTERROR:
			if (key == 17) {
				App.clearDialog();
				itemCount = items.length;
				state = STATE_TWOPLAYERMENU;
				
				showTitleBar();
			}
			break;
		}
		
		// Only the two soft keys give a click.
		if (key == 17 || key == 18) {
			My.display.playSound("ok", 1);
		}
		
		// Clears keys so one press is not handled again by the polling in paint.
		InputState.clearKeys();
	}
	
	/**
	 * Sends the markers one row below the screen, starts the rows' exit and queues newState for
	 * buildView.
	 */
	private void switchState(int newState) {
		panelIn = GameCanvas.screenHeight + 18;
		scrollable = false;
		layoutItems();
		nextState = newState;
		
		// PLAY and WAIT_CLIENT keep the current selection; the level screen restores the last
		// chosen level from App.side, every other state starts on row 0
		if (newState != STATE_PLAY && newState != STATE_WAIT_CLIENT) {
			selected = newState != STATE_LEVELSCREEN ? 0 : App.side;
		}
	}
			
	/**
	 * Runs every frame but does nothing without a queued state or while rows are still animating.
	 * Once ready, it drops the old rows, sets the default select/back keys, builds the queued
	 * screen and commits it as state.
	 */
	private void buildView() {
		if (nextState == -1) {
			return;
		}
		
		if (ready) {
			items = null;
			showTitleBar();
			switch (nextState) {
			case STATE_GAMEMENU:
				startList(6, 90);
				
				addItem(My.display.getText("btn_newgame"), 0);
				addItem(My.display.getText("btn_highscores"), 0);
				addItem(My.display.getText("btn_settings"), 0);
				addItem(My.display.getText("btn_help"), 0);
				addItem(My.display.getText("btn_about"), 0);
				addItem(My.display.getText("btn_exit"), 0);
				
				updateSelection();
				setSoftKeys(App.instance.okKeyImage, null);
				break;
			case STATE_TWOPLAYERMENU:
				startList(3, 90);
				
				if (App.cheatsEnabled) {
					// The extra row needs a larger array; startList sized it for three.
					itemCount++;
					items = new SlidingPanel[itemCount];
				}
				
				addItem(My.display.getText("btn_1player"), 0);
				addItem(My.display.getText("btn_2players"), 0);
				addItem(My.display.getText("btn_bluet"), 0);
				
				if (App.cheatsEnabled) {
					addItem("AI vs AI", 0);
				}
				
				updateSelection();
				
				keyPos = 0;
				break;
			case STATE_COMPSELECT:
				startList(3, 90);
				
				addItem(My.display.getText("btn_beginner"), 0);
				addItem(My.display.getText("btn_advanced"), 0);
				addItem(My.display.getText("btn_expert"), 0);

				updateSelection();
				
				break;
			case STATE_LEVELSCREEN:
				setSoftKeys(App.instance.okKeyImage, App.instance.backKeyImage);
				break;
			case STATE_SOUNDSCREEN:
				// The third settings row is added only when My.display.started is true.
				startList(My.display.started ? 3 : 2, 90);
				
				addItem(My.display.getText("btn_sounds"), 2);
				addItem(My.display.getText("btn_time"), 1);
				
				items[1].done = App.timerOn;
				
				if (My.display.started) {
					addItem(My.display.getText("btn_alpha"), 1);
					items[2].done = My.display.isAlphaOn();
				}
				updateSelection();
				
				showFooterBar();
				break;
			case STATE_HELPSCREEN:
				setMessage(App.instance.template2Font, My.display.getText("text_help"), true);
				
				// Adds the logo and one line so scrolling can reach the logo drawn under the text.
				titleHeight += App.instance.logoImage.getHeight() + App.instance.templateFont.getHeight();
				
				setSoftKeys(null, App.instance.backKeyImage);
				break;
			case STATE_ABOUTSCREEN:
				setMessage(App.instance.template2Font, My.display.getText("text_about"), false);
				
				setSoftKeys(null, App.instance.backKeyImage);
				break;
			case STATE_PLAY:
				// The menu hands over to the loading screen; its own state stays at PLAY.
				App.gameMode = subMode;
				My.loadingScreen = new LoadingScreen(0);

				break;
			case STATE_BTSETUP:
				if (!BluetoothLink.isBluetoothAvailable()) {
					// Returns early so the final commit does not clear the state that switchState
					// just queued.
					state = nextState;
					nextState = -1;
					
					switchState(STATE_TWOPLAYERMENU);
					App.link = null;
					// the queued two-player menu is built on the next frame
					return;
				} else {
					startList(3, 90);
					
					addItem(My.display.getText("btn_server"), 0);
					addItem(My.display.getText("btn_client"), 0);
					addItem(My.display.getText("btn_nick"), 0);

					updateSelection();
				}
				
				break;
			case STATE_SEARCHING:
				startSearch();
				
				// Stays 0 until onLinkEvent reports results, which hides the connect key.
				itemCount = 0;
				
				setSoftKeys(null, App.instance.backKeyImage);
				break;
			case STATE_WAIT_CLIENT:
				setMessage(App.instance.templateFont, '\n' + My.display.getText("text_waitClient"), true);
				serverThread = new HostThread(this);
				serverThread.start();
				
				setSoftKeys(null, App.instance.backKeyImage);
				break;
			case STATE_CONNECTING:
				setMessage(App.instance.templateFont, '\n' + My.display.getText("text_conToSvr"), true);
				clientThread = new ConnectThread(this);
				clientThread.start();
				break;
			case STATE_SCORES:
				startList(4, 90);
				
				addItem(My.display.getText("btn_bestscore"), 0);
				addItem(My.display.getText("btn_fastestpl"), 0);
				addItem(My.display.getText("btn_sendScore"), 0);
				addItem(My.display.getText("btn_erase"), 0);

				updateSelection();
				break;
			case STATE_SCORE_FULL:
				// Builds the table text: a heading at y 90, a column header, and rows such as "1
				// N/A...0" when a name is empty.
				heading = new WrappedText(App.instance.templateFont, scoreTitle);
				heading.setAlignWidth(GameCanvas.screenWidth);
				heading.setOffset(0, 90);
				
				String opt = My.display.getText("text_name") + " " + scoreUnit;
				st = new WrappedText(App.instance.templateFont, opt);
				st.setAlignWidth(GameCanvas.screenWidth);
				
				scoreRows = new WrappedText[5];
				
				for (int i = 0; i < 5; i++) {
					scoreRows[i] = new WrappedText(App.instance.templateFont, 
							i + 1 + " " + (scoreNames[i].length() > 0 ? scoreNames[i] : "N/A") + "..." + 
							scoreValues[i] + '\n');
				}
				
				// Restarts the slide-in animation of the table.
				panelTopic = 0;
				
				setSoftKeys(null, App.instance.backKeyImage);
				break;
			case STATE_SENDSCORES:

				// Only tables whose top entry is above 0 are offered, so a row index can mean
				// either table.
				int options = 0;
				
				if (App.scores[0] > 0) {
					options++;
				}
				
				if (App.fewestMoves[0] > 0) {
					options++;
				}
				
				startList(options, 90);
				
				if (App.scores[0] > 0) {
					addItem(My.display.getText("btn_sendBest"), 0);
				}
				
				if (App.fewestMoves[0] > 0) {
					addItem(My.display.getText("btn_sendFast"), 0);
				}
				
				updateSelection();
				break;
			case STATE_SENDING:
				setMessage(App.instance.templateFont, My.display.getText("text_sending"), true);
				// Clears any earlier result before the worker starts, so paint does not show a
				// stale outcome.
				sendResult = -1;
				setSoftKeys(null, null);
				
				new LevelLoader(this).start();
							
				break;
			}
			
			state = nextState;
			nextState = -1;
		}
	}
	
	/**
	 * Allocates a new row list and parks the markers at the screen bottom so they slide up; ready
	 * stays false until the rows have arrived.
	 */
	private void startList(int itemCount, int itemsY) {
		items = new SlidingPanel[itemCount];
		this.itemsY = itemsY;
		this.itemCount = itemCount;
		filledCount = 0;
		animStep = 0;
		selected = 0;
		yLocal.setWhole(GameCanvas.screenHeight);
		ready = false;
	}
	
	/**
	 * Rows are 18 px apart. The fourth argument falls from first to last; with six rows it is 12
	 * for row 0 and 2 for row 5.
	 */
	private void addItem(String t, int mode) {
		items[filledCount] = new SlidingPanel(this, t, itemsY + 18 * filledCount, 
				(items.length - filledCount) * 2, mode);
		
		filledCount++;
	}
	
	/**
	 * Without rows the next screen can be built immediately. Otherwise each row gets an exit call
	 * with alternating i % 2 and a count that falls down the list, and ready goes false.
	 */
	private void layoutItems() {
		if (items == null) {
			ready = true;
			return;
		}
		
		animStep = 0;
		
		for (int i = 0; i < items.length; i++) {
			items[i].exit(i % 2, items.length - i);
		}
		
		ready = false;
	}

	/**
	 * Hides every row, then shows the selected one; selected must be within items.
	 */
	private void updateSelection() {
		if (items == null) {
			return;
		}
		
		for (int i = 0; i < items.length; i++) {
			items[i].hide();
		}
		
		items[selected].show();
	}
	
	/**
	 * Swaps images by whether choice 0 or 1 is selected.
	 */
	private void drawNavArrows(Graphics g) {
		g.drawImage(selected != 0 ? App.instance.cornerImage : App.instance.stepImage, GameCanvas.screenWidth >> 1, CENTER_Y, Graphics.HCENTER | Graphics.VCENTER); 
		g.drawImage(selected != 0 ? App.instance.flagImage : App.instance.wallImage,22, ARROW_Y, Graphics.LEFT | Graphics.VCENTER);
		g.drawImage(selected != 1 ? App.instance.columnImage : App.instance.rowImage, GameCanvas.screenWidth - 22, ARROW_Y, Graphics.RIGHT | Graphics.VCENTER);
		g.drawImage(App.instance.starImage, GameCanvas.screenWidth >> 1, TITLE_Y, Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * Draws a header band and five row bands. Each band is pushed down by scrollpos, which depends
	 * on panelTopic and a per-band term of (5 - i) * screenHeight / 4, so bands are staggered. The
	 * clamp at 0 holds each band at its final place.
	 */
	private void drawScoreList(Graphics g) {		
		
		for (int i = 0; i < 6; i++) {				
			int scrollpos;
			
			if ((scrollpos = GameCanvas.screenHeight - 
					FixedPoint.subtractInts(panelTopic, (5 - i) * GameCanvas.screenHeight / 4).getWhole()) < 0) {
				
				scrollpos = 0;
			}
			
			// Final y of band i, less its remaining slide offset.
			int blockY = 90 + (i + 1) * ROW_HEIGHT - scrollpos;
			
			if (i == 0) {
				// Centres the 22 px header bar on the header text line.
				int z = blockY - (22 - App.instance.templateFont.getHeight()) / 2;
									
				g.setClip(0, z, GameCanvas.screenWidth, 22);
				g.drawImage(App.instance.rowBarImage, GameCanvas.screenWidth >> 1, z,
						Graphics.HCENTER | Graphics.TOP);
	
				st.setOffset(0, (90 + ROW_HEIGHT) + 2 - scrollpos);
				heading.setOffset(0, (90) - scrollpos - 2);
			} else {
				if (i == 5) {
					g.setClip(0, blockY, GameCanvas.screenWidth, 24);
					g.drawImage(App.instance.rowBarImage, GameCanvas.screenWidth >> 1, 
							blockY - 22 - 16, 
							Graphics.HCENTER | Graphics.TOP);
				} else {
					g.setClip(0, blockY, GameCanvas.screenWidth, 24);
					g.drawImage(App.instance.rowBarImage, GameCanvas.screenWidth >> 1, 
							blockY - 22, 
							Graphics.HCENTER | Graphics.TOP);
				}
				
				scoreRows[i - 1].setOffset(LIST_X, (90 + ROW_HEIGHT * (i + 1)) + 4 - scrollpos);
				scoreRows[i - 1].draw(g);
			}
		}
	
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		heading.draw(g);
		st.draw(g);
		
		// Advancing 40 per frame lets the bands settle one after another, and later frames draw
		// the table at rest.
		panelTopic += 40;
	}
	
	/**
	 * Loads a text screen: sets the font and text, wraps to the panel width when asked, and resets
	 * scrolling. scrollY restarts at 0, so the text eases down into place at y 90.
	 */
	private void setMessage(ImageSet font, String text, boolean wrap) {
		
		title.setFont(font);
		title.setText(text);
		
		if (wrap) {
			title.wrapText(PANEL_WIDTH);
		}
		
		title.setOffset(0, 0);
		
		scrollPanel = 0;
		titleHeight = title.getTextHeight();
		yOffset = title.getTextHeight();

		scrollable = true;
		scrollY.setWhole(0);
	}
	
	/**
	 * synchronized with onLinkEvent, which replaces servers and itemCount, so a frame never draws
	 * from a list that is being swapped
	 */
	private synchronized void drawServerList(Graphics g) {
		// Draws a filled, outlined panel, a hint bar at its top, and the server list with the
		// selected row highlighted.
		g.setClip(21, 90, PANEL_WIDTH + 1, PANEL_HEIGHT + 1);
		
		g.setColor(0xFFDA51);
		g.fillRect(21, 90, PANEL_WIDTH, PANEL_HEIGHT);
		
		g.setColor(0xEEA504);
		g.drawRect(21, 90, PANEL_WIDTH, PANEL_HEIGHT);
		g.setColor(0x000000);
		
		g.setFont(esc);
		
		if (App.link != null) {
			String hint = "";
			int scrollY = 0;
			int yt;
			
			if (servers != null) {
				// yt is how far the list overflows the panel. When it is positive, the list
				// scrolls by yt / size per selected row. For example, 20 px rows, 12 servers and a
				// 210 px panel with 15 px text give 55 px, so row 6 scrolls about 27 px.
				if ((yt = (esc.getHeight() + 5) * servers.size() - 
						(PANEL_HEIGHT - 10 - esc.getHeight())) <= 0) {
					
					scrollY = 0;
				} else {
					scrollY = FixedPoint.times(FixedPoint.divideInts(yt, servers.size()), selected).getWhole();
				}
			}
			
			if (searchStatus == 5) {
				hint = My.display.getText("text_searching");
			} else {
				if (servers != null) {
					g.setColor(0xEEA504);
					g.fillRect(21, 90 + (esc.getHeight() + 5) * (selected + 1) - scrollY, 
							PANEL_WIDTH, esc.getHeight());
				} else {
					hint = My.display.getText("text_noServer");
				}
				
				g.setColor(0x000000);
			}
			
			if (servers != null) {
				for (int i = 0; i < servers.size(); i++) {
					g.drawString((String) servers.elementAt(i), GameCanvas.screenWidth >> 1, 90 + (esc.getHeight() + 5) * (i + 1) +  
							esc.getHeight() - scrollY, Graphics.HCENTER | Graphics.BOTTOM);				
				}
				
				hint = My.display.getText("text_selSvr");
			}
			
			if (hint != "") {
				g.setColor(0xFFC60C);
				g.fillRect(21, 90, PANEL_WIDTH, esc.getHeight());
				g.setColor(0xEEA504);
				g.drawRect(21, 90, PANEL_WIDTH, esc.getHeight());
				g.setColor(0x000000);

				g.drawString(hint, GameCanvas.screenWidth >> 1, 90 + esc.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		// Anchor 33 is HCENTER|BOTTOM; the connect key appears only when there are servers to
		// pick.
		if (itemCount > 0) {				
			g.drawImage(App.instance.connectKeyImage, (GameCanvas.screenWidth - 
					(App.instance.backKeyImage.getWidth() + App.instance.searchKeyImage.getWidth())) / 2 
					+ App.instance.searchKeyImage.getWidth(), GameCanvas.screenHeight, 33);
		}
	}

	/**
	 * Clears the list so the status text shows, then starts a fresh search thread for each scan.
	 */
	private void startSearch() {
		servers = null;
		
		searchThread = new ServerSearchThread(this);
		searchThread.start();
		
		setSoftKeys(null, App.instance.backKeyImage);
	}
	
	/**
	 * Synchronized with drawServerList. Event 6 with status 0 installs the found services, or
	 * clears the list when there are none, and offers search again. Event 2 queues STATE_PLAY.
	 * Every event is recorded in searchStatus.
	 */
	public final synchronized void onLinkEvent(int event, int status) {
		if (status == 0) {
			if (event == 6) {
				if (App.link.services.size() == 0) {
					servers = null;
					itemCount = 0;
				} else {
					servers = App.link.services;
					itemCount = servers.size();
				}
				
				setSoftKeys(App.instance.searchKeyImage, App.instance.backKeyImage);
			}
		}
		
		if (event == 2) {
			switchState(STATE_PLAY);
		}
		
		searchStatus = event;
	}
	
	/**
	 * Command 1 with a non-empty name stores it, renames the link and closes the prompt; an empty
	 * name keeps the prompt open.
	 */
	public final void onSelect(GameScene source, int command) {
		if (command == 1) {
			if (!nickBox.getText().equals("")) {
				App.nickname = nickBox.getText();
				App.link.name = App.nickname;
				
				My.display.controlMode = 0;
				My.display.setAllActive(true);
				My.display.setScene(null, 1);
			}
		}
	}
	
	/**
	 * On the search screen, once the search key is showing, the left soft key rescans instead of
	 * selecting.
	 */
	public final void onLeftPressed() {
		if (ready) {
			if (state == STATE_SEARCHING && leftImage != null) {
				startSearch();
				return;
			}
			
			handleSoftKey(17);
		}
	}
			
	/**
	 * Fire connects on the search screen and otherwise acts as the left soft key.
	 */
	public final void onFire() {
		if (ready) {
			if (state == STATE_SEARCHING) {
				handleSoftKey(4);
				return;
			}
			
			handleSoftKey(17);
		}
	}
	
	public final void onRightPressed() {
		if (ready) {
			handleSoftKey(18);
		}
	}
	
	/**
	 * Shows a dialog over the current list and sets state directly, not through switchState, so
	 * the rows stay and can be restored. itemCount 0 stops navigation meanwhile.
	 */
	private void setPanel(String text, Image leftKey, Image rightKey, int newState) {
		App.buildDialog(text);
		
		setSoftKeys(leftKey, rightKey);
		
		itemCount = 0;
		state = newState;
	}
	
	private void showBtError() {
		setPanel(My.display.getText("text_bterr"), App.instance.okKeyImage, null, STATE_BTERROR);
	}
	
	private void showTitleBar() {
		setSoftKeys(App.instance.selectKeyImage, App.instance.backKeyImage);
	}
	
	private void showFooterBar() {
		setSoftKeys(App.instance.okKeyImage, App.instance.backKeyImage);
	}

	/**
	 * Static accessors let worker threads and panels read and change this screen's fields.
	 */
	public static int getSendChoice(MenuScreen screen) {
		return screen.sendChoice;
	}

	public static int setSendResult(MenuScreen screen, int res) {
		return screen.sendResult = res;
	}

	public static void switchStateOf(MenuScreen screen, int newState) {
		screen.switchState(newState);
	}
	
	public static void reportBtError(MenuScreen screen) {
		screen.showBtError();
	}

	public static int getSelected(MenuScreen screen) {
		return screen.selected;
	}

	public static boolean setReady(MenuScreen screen, boolean r) {
		return screen.ready = r;
	}

	/**
	 * Post-increment: returns the value before stepping; prevAnimStep does the same downward.
	 */
	public static int nextAnimStep(MenuScreen screen) {
		return screen.animStep++;
	}

	public static int barWidth() {
		return BAR_WIDTH;
	}

	public static int prevAnimStep(MenuScreen screen) {
		return screen.animStep--;
	}
	
	public static int getAnimStep(MenuScreen screen) {
		return screen.animStep;
	}
	
	public static FixedPoint getUnitValue() {
		return unitValue;
	}
}
