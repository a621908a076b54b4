/*
 * Runs the game's screen: a fixed 176 by 220 logical canvas that a background thread repaints in a
 * loop, painting each scene slot in index order into either the platform's buffer or a private
 * back buffer. Key and pointer events become flags in the shared InputState that scenes read. The
 * same object holds settings such as music, volume and control mode, plays AMR sounds cached by
 * name with one tracked as current, and loads a keyed text table. hideNotify and showNotify stop
 * and restart the paint thread, and quit ends the MIDlet through that thread when it runs.
 */
package dalrania.slidealama;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   private Display display;
   private Image backBuffer;
   private Graphics backGraphics;
   /**
    * True when the platform does not double-buffer, so frames are built in backBuffer and copied
    * to the screen in one drawImage.
    */
   private boolean buffered;
   public boolean started;
   public static int screenWidth;
   public static int screenHeight;
   private int offsetX = 0;
   private int offsetY = 0;
   private Thread thread;
   private static MIDlet midlet;
   private long lastFrameTime;
   private long frameStart;
   private int sleepTime;
   /**
    * Target frames per second; 0 disables the sleep in run, so frames follow each other as fast as
    * painting allows.
    */
   public int fps = 0;
   public boolean showFps;
   private GameScene[] scenes = null;
   private boolean running;
   private static Random random = new Random();
   public boolean soundOn = true;
   public boolean musicOn = true;
   public boolean alphaOn = false;
   public int volume = 100;
   public int controlMode = 0;
   private Graphics drawTarget;
   public int backgroundColor = 16777215;
   /**
    * Set by paint to the number of occupied scene slots, visible or not.
    */
   public byte visibleCount = 0;
   private Hashtable sounds = new Hashtable();
   private String currentSound = "";
   public Hashtable texts;

   public GameCanvas(MIDlet midlet) {
      // The logical size stays 176 by 220 whatever the real canvas size; paint fills any larger
      // margin separately.
      screenWidth = 176;
      screenHeight = 220;
      this.setFullScreenMode(true);
      this.running = true;
      this.scenes = new GameScene[0];
      GameCanvas.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.display.setCurrent(this);
      this.started = false;
      this.buffered = !this.isDoubleBuffered();
      if (this.buffered) {
         this.backBuffer = Image.createImage(screenWidth, screenHeight);
         this.backGraphics = this.backBuffer.getGraphics();
      }

      // The paint loop starts here at once, so scenes can be painted before any setScene call;
      // paint then shows a black screen.
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void setScene(GameScene scene, int index) {
      if (scene != null) {
         scene.owner = this;
      }

      // The slot array only grows, to index plus one, and keeps earlier slots; passing null clears
      // a slot without shrinking it.
      if (this.scenes.length == 0) {
         this.scenes = new GameScene[index + 1];
      } else if (index + 1 > this.scenes.length) {
         GameScene[] grown = new GameScene[index + 1];
         System.arraycopy(this.scenes, 0, grown, 0, this.scenes.length);
         this.scenes = grown;
      }

      this.scenes[index] = scene;
   }

   public final GameScene getScene(int index) {
      // An index past the end gives null instead of throwing; a negative index still throws.
      return index > this.scenes.length - 1 ? null : this.scenes[index];
   }

   public final void setSceneActive(int index, boolean active) {
      // Throws if the slot is empty, unlike setAllActive which skips empty slots.
      this.scenes[index].active = active;
   }

   public final void setAllActive(boolean active) {
      for(int i = 0; i < this.scenes.length; ++i) {
         if (this.scenes[i] != null) {
            this.scenes[i].active = active;
         }
      }

   }

   public final void paint(Graphics graphics) {
      if (this.buffered) {
         this.drawTarget = this.backGraphics;
      } else {
         this.drawTarget = graphics;
      }

      this.drawTarget.setClip(0, 0, screenWidth, screenHeight);
      if (this.scenes != null) {
         this.visibleCount = 0;

         for(int i = 0; i < this.scenes.length; ++i) {
            if (this.scenes[i] != null) {
               // Only visible scenes are painted, but every occupied slot counts towards
               // visibleCount.
               if (this.scenes[i].visible) {
                  this.scenes[i].paint(this.drawTarget);
                  // A scene's paint may clear its own slot, as LoadingScreen does when it
                  // finishes, so the slot is read again before drawing soft keys.
                  if (this.scenes[i] != null) {
                     this.scenes[i].drawSoftKeys(this.drawTarget);
                  }
               }

               ++this.visibleCount;
            }
         }

         // With no scene registered at all the whole logical screen is filled black.
         if (this.visibleCount == 0) {
            this.drawTarget.setColor(0);
            this.drawTarget.fillRect(0, 0, screenWidth, screenHeight);
         }
      }

      if (this.buffered) {
         graphics.drawImage(this.backBuffer, 0, 0, 0);
      } else {
         // When the real canvas is bigger than 176 by 220, the strips to the right and below are
         // filled with backgroundColor so nothing stale shows there.
         if (screenWidth < this.getWidth() || screenHeight < this.getHeight()) {
            this.drawTarget.setClip(0, 0, this.getWidth(), this.getHeight());
            this.drawTarget.setColor(this.backgroundColor);
            this.drawTarget.fillRect(screenWidth, 0, this.getWidth() - screenWidth, this.getHeight());
            this.drawTarget.fillRect(0, screenHeight, this.getWidth(), this.getHeight() - screenHeight);
         }

      }
   }

   public final void run() {
      boolean destroy = false;

      // The loop also ends when hideNotify replaces thread, which lets an old thread exit without
      // destroying the MIDlet.
      while(this.thread == Thread.currentThread() && this.running) {
         this.lastFrameTime = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         if (this.fps > 0) {
            this.frameStart = System.currentTimeMillis();
            // Sleeps for whatever is left of one frame's budget: at 20 fps the budget is 1000 / 20
            // = 50 ms, so a paint taking 30 ms leads to a 20 ms sleep, and one taking 60 ms gives
            // no sleep.
            this.sleepTime = (int)((long)(1000 / this.fps) - (this.frameStart - this.lastFrameTime));
            if (this.sleepTime <= 0) {
               this.sleepTime = 0;
            } else {
               try {
                  Thread.sleep((long)this.sleepTime);
               } catch (Exception e) {
               }
            }
         }

         if (!this.running) {
            destroy = true;
         }
      }

      // quit may clear running after the check above, just before the loop condition reads it.
      if (destroy || !this.running) {
         midlet.notifyDestroyed();
      }

   }

   public final void quit() {
      // While this canvas is shown the loop is running, so clearing running lets run call
      // notifyDestroyed; otherwise no loop may be alive to do it, so the MIDlet is destroyed here.
      if (this.display.getCurrent() == this) {
         this.running = false;
      } else {
         midlet.notifyDestroyed();
      }

   }

   public final void hideNotify() {
      // Dropping the reference makes the running loop fail its thread check and stop; scenes are
      // then told they were hidden.
      this.thread = null;
      if (this.scenes != null) {
         for(int i = 0; i < this.scenes.length; ++i) {
            if (this.scenes[i] != null) {
               this.scenes[i].onHide();
            }
         }
      }

   }

   public final void showNotify() {
      // A fresh thread is needed because the previous one left its loop when hideNotify cleared
      // thread.
      this.thread = new Thread(this);
      this.thread.start();
      this.lastFrameTime = (int)System.currentTimeMillis();
   }

   public final void keyPressed(int keyCode) {
      this.setKeyState(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      this.setKeyState(keyCode, false);
   }

   public final void pointerPressed(int x, int y) {
      InputState.touchActive = true;
      // offsetX and offsetY stay 0 in this class, so touch coordinates pass through unchanged.
      InputState.touchX = x - this.offsetX;
      InputState.touchY = y - this.offsetY;
   }

   public final void pointerReleased(int x, int y) {
      InputState.touchActive = false;
   }

   private void setKeyState(int keyCode, boolean pressed) {
      // Raw key codes map to InputState slots: '1' to '9' (49 to 57) fill slots 5 to 13, '0' slot
      // 14, '*' and codes 6 or -6 slot 17, '#' and codes 7 or -7 slot 18, and 5 or -5 slot 4.
      switch(keyCode) {
      case -7:
      case 7:
         InputState.keyStates[18] = pressed;
         break;
      case -6:
      case 6:
         InputState.keyStates[17] = pressed;
         break;
      case -5:
      case 5:
         InputState.keyStates[4] = pressed;
      case -4:
      case -3:
      case -2:
      case -1:
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      default:
         break;
      case 35:
         InputState.keyStates[18] = pressed;
         break;
      case 42:
         InputState.keyStates[17] = pressed;
         break;
      case 48:
         InputState.keyStates[14] = pressed;
         break;
      case 49:
         InputState.keyStates[5] = pressed;
         break;
      case 50:
         InputState.keyStates[6] = pressed;
         break;
      case 51:
         InputState.keyStates[7] = pressed;
         break;
      case 52:
         InputState.keyStates[8] = pressed;
         break;
      case 53:
         // In control mode 0 the '5' key also acts as fire, slot 4.
         InputState.keyStates[9] = pressed;
         if (this.controlMode == 0) {
            InputState.keyStates[4] = pressed;
         }
         break;
      case 54:
         InputState.keyStates[10] = pressed;
         break;
      case 55:
         InputState.keyStates[11] = pressed;
         break;
      case 56:
         InputState.keyStates[12] = pressed;
         break;
      case 57:
         InputState.keyStates[13] = pressed;
      }

      // Game actions are mapped as well: UP to slot 0, DOWN to 1, LEFT to 2, RIGHT to 3, and FIRE
      // to 4 in control mode 0 only, so one key can set both a digit slot and a direction slot.
      switch(this.getGameAction(keyCode)) {
      case 1:
         InputState.keyStates[0] = pressed;
         break;
      case 2:
         InputState.keyStates[2] = pressed;
         break;
      case 5:
         InputState.keyStates[3] = pressed;
         break;
      case 6:
         InputState.keyStates[1] = pressed;
         break;
      case 8:
         if (this.controlMode == 0) {
            InputState.keyStates[4] = pressed;
         }
      case 3:
      case 4:
      case 7:
      }

      // Records whether the latest key event was a press, not whether any key is still held.
      InputState.changed = pressed;
   }

   public final void loadSound(String name) {
      if (!name.equals("")) {
         Object player;
         if ((player = this.createPlayer(name)) == null) {
            return;
         }

         this.sounds.put(name, player);
      }

   }

   private Object createPlayer(String name) {
      if (name.equals("")) {
         return null;
      } else {
         Object player = null;

         try {
            // Sounds are read from the resource "/name.amr" and realized once at load time; any
            // failure only prints a message and leaves the name uncached.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + name + ".amr"), "audio/amr");
            ((Player)player).realize();
            return player;
         } catch (Exception e) {
            System.out.println("Sound: '" + name + "' not loaded");
            return null;
         }
      }
   }

   public final void playSoundWithFlag(String name, int loops, boolean flag) {
      this.playSound(name, loops);
   }

   public final void playSound(String name, int loops) {
      // Playback is gated by musicOn, not soundOn, for every sound.
      if (!this.musicOn) {
         return;
      }

      if (name.equals("")) {
         return;
      }
      // Asking for the sound already current skips the stop, so startSound can resume or keep it
      // playing rather than restart it.
      if (!name.equals(this.currentSound)) {
         this.stopSound();
      }

      this.startSound(name, loops);
   }

   private void startSound(String name, int loops) {
      Player player = (Player)this.sounds.get(name);
      if (player == null) {
         return;
      }

      // The loop count is set only when no sound is current, since MMAPI rejects setLoopCount on a
      // started player; replaying the current sound keeps its earlier count.
      if (this.currentSound.equals("")) {
         try {
            player.setLoopCount(loops);
         } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
         }
      }

      try {
         ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(this.volume);
         player.realize();
         // State 200 is REALIZED and 300 is PREFETCHED in MMAPI, so a stopped player is prefetched
         // and then started, while an already started one is left alone.
         if (player.getState() == 200) {
            player.prefetch();
         }

         if (player.getState() == 300) {
            player.start();
         }

         this.currentSound = name;
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }
   }

   public final void stopSound() {
      Player player = null;

      try {
         if ((player = (Player)this.sounds.get(this.currentSound)) == null) {
            return;
         }
      } catch (Exception e) {
         return;
      }

      stopPlayer(player);
      this.currentSound = "";
   }

   private static void stopPlayer(Player player) {
      if (player != null) {
         try {
            // Only a player in the STARTED state (400) is stopped; currentSound is cleared by the
            // caller either way.
            if (player.getState() == 400) {
               player.stop();
            }
         } catch (Exception e) {
            System.out.println("Error while stop sound");
            e.printStackTrace();
         }

      }
   }

   public final void loadText(String path) {
      // The table is replaced on every call, so earlier texts are lost; if reading fails, only
      // entries parsed so far remain.
      this.texts = new Hashtable();

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);
         // The resource holds one readUTF string whose lines alternate key and value:
         // "title:\nHi|there\n" gives key "title" with value "Hi\nthere". Colons are dropped from
         // keys, '|' and '$' in values become newlines, and a last value without a closing newline
         // is not stored.
         String content = stream.readUTF();
         boolean readingKey = true;
         StringBuffer buffer = new StringBuffer();
         String key = "";

         for(int i = 0; i < content.length(); ++i) {
            char ch;
            if ((ch = content.charAt(i)) == '\n') {
               if (readingKey) {
                  readingKey = false;
                  key = buffer.toString();
               } else {
                  this.texts.put(key, buffer.toString());
                  readingKey = true;
               }

               buffer = new StringBuffer();
            } else if (readingKey) {
               if (ch != ':') {
                  buffer.append(ch);
               }
            } else {
               if (ch == '|') {
                  ch = '\n';
               }

               if (ch == '$') {
                  ch = '\n';
               }

               buffer.append(ch);
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final String getText(String key) {
      return (String)this.texts.get(key);
   }

   public static int randomInt(int bound) {
      if (bound == 0) {
         return 0;
      } else {
         int value;
         // Negates a negative remainder so the result lies from 0 to bound minus 1: nextInt of -17
         // with bound 5 gives -2, returned as 2.
         if ((value = random.nextInt() % bound) < 0) {
            value = -value;
         }

         return value;
      }
   }

   /**
    * Counts newlines plus one, so an empty string still reports one line.
    */
   public static int countLines(String text) {
      int lines = 1;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\n') {
            ++lines;
         }
      }

      return lines;
   }

   public final boolean isAlphaOn() {
      // Alpha stays off until started is set, whatever alphaOn holds.
      if (!this.started) {
         return false;
      } else {
         return this.alphaOn;
      }
   }

   public static void drawShadowText(Graphics graphics, String text, int x, int y, int color, int shadowColor, int shadowOffset, int anchor) {
      // The shadow is drawn first at the offset so the text lands on top; the graphics colour is
      // left as the text colour.
      graphics.setColor(shadowColor);
      graphics.drawString(text, x + shadowOffset, y + shadowOffset, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int percent, int anchor) {
      if (percent <= 0) {
         return;
      }

      if (percent < 100) {
         int baseY = y;
         // Finds the image's bottom edge from the anchor: with TOP (16) it is y plus the height,
         // with VCENTER (2) y plus half the height, otherwise y itself.
         if ((anchor & 16) >> 4 == 1) {
            baseY = y + image.getHeight();
         } else if ((anchor & 2) >> 1 == 1) {
            baseY = y + image.getHeight() / 2;
         }

         // The visible rows are percent hundredths of the image height, so a 40 pixel image at 50
         // percent keeps about 20 rows counted up from the bottom edge.
         FixedPoint step = FixedPoint.divideInts(image.getHeight(), 100);
         int visibleHeight = FixedPoint.times(step, percent).getWhole();
         graphics.setClip(0, baseY - visibleHeight + 1, graphics.getClipWidth(), visibleHeight);
         graphics.drawImage(image, x, y, anchor);
         // The clip is reset to the full logical screen, not to the clip the caller had before.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      } else {
         graphics.drawImage(image, x, y, anchor);
      }
   }
}
