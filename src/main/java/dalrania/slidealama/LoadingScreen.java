/*
 * Shows a loading transition in scene slot 2: two bars close from the top and bottom, a worker
 * thread then swaps the screens chosen by action while a label and an optional progress bar are
 * drawn, and the bars reopen before the scene removes itself. paint drives the phases frame by
 * frame, the worker moves to the closing phase when its work is done, and setMax, step and
 * advanceBy let other code report progress against maxValue.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends GameScene implements Runnable {
   private int progress;
   private int phase;
   private int barHeight;
   public int action;
   private Thread worker;
   public int maxValue;
   private int currentValue;
   private int animatedWidth;
   private int targetWidth;
   private WrappedText label;

   public LoadingScreen(int action) {
      this.progress = 0;
      this.phase = 0;
      this.maxValue = -1;
      this.currentValue = 0;
      this.animatedWidth = 0;
      this.targetWidth = 0;
      this.action = action;
      // Registering in slot 2 at construction makes the canvas start painting this scene on its
      // next frame.
      My.display.setScene(this, 2);
      this.label = new WrappedText(App.instance.templateFont, My.display.getText("loading"));
      this.label.setAlignWidth(GameCanvas.screenWidth);
      this.label.setOffset(App.instance.templateFont.getHeight() * 2, GameCanvas.screenHeight / 2);
      this.label.anchor = 3;
      this.worker = new Thread(this);
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      graphics.setColor(16767569);
      // At progress 100 each bar is half the screen high, so the two meet in the middle.
      this.barHeight = GameCanvas.screenHeight * this.progress / 200;
      graphics.fillRect(0, 0, GameCanvas.screenWidth, this.barHeight);
      graphics.fillRect(0, GameCanvas.screenHeight - this.barHeight, GameCanvas.screenWidth, this.barHeight);
      // Each clip shows half of the edge image along the inner edge of a bar: the upper half just
      // inside the top bar and the lower half just inside the bottom bar.
      graphics.setClip(0, this.barHeight - App.edgeImage.getHeight() / 2, GameCanvas.screenWidth, App.edgeImage.getHeight() / 2);
      graphics.drawImage(App.edgeImage, 0, this.barHeight + App.edgeImage.getHeight() / 2, 36);
      graphics.setClip(0, GameCanvas.screenHeight - this.barHeight, GameCanvas.screenWidth, App.edgeImage.getHeight() / 2);
      graphics.drawImage(App.edgeImage, 0, GameCanvas.screenHeight - this.barHeight - App.edgeImage.getHeight() / 2, 20);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      switch(this.phase) {
      case 0:
         // Progress climbs 0, 12, ... 96, then clamps at 100; only on the frame after it reaches
         // 100 does the worker start, once, with the screen fully covered.
         if (this.progress == 100) {
            this.phase = 1;
            this.drawBar(graphics);
            this.worker.start();
         }

         this.progress += 12;
         if (this.progress >= 100) {
            this.progress = 100;
            return;
         }
         break;
      default:
         return;
      case 1:
         this.drawBar(graphics);
         return;
      case 2:
         try {
            // The worker has already finished when phase is 2, so join returns at once on later
            // frames.
            this.worker.join();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.progress -= 12;
         // Progress falls by 12 per frame from 100; once it reaches zero or below the scene clears
         // its own slot, ending the transition.
         if (this.progress <= 0) {
            My.display.setScene(null, 2);
            return;
         }
      }

   }

   private void drawBar(Graphics graphics) {
      this.label.draw(graphics);
      // With maxValue at -1 only the label is drawn.
      if (this.maxValue != -1) {
         if (this.animatedWidth >= GameCanvas.screenWidth - 8) {
            this.animatedWidth = GameCanvas.screenWidth - 8;
         }

         // The inner fill is currentValue out of maxValue across screenWidth minus 10 pixels: at
         // width 176, maxValue 20 and currentValue 5 it is about 41 pixels.
         FixedPoint step = FixedPoint.divideInts(GameCanvas.screenWidth - 10, this.maxValue);
         FixedPoint filled = FixedPoint.times(step, this.currentValue);
         this.targetWidth = filled.getWhole();
         if (this.animatedWidth < this.targetWidth) {
            this.animatedWidth = GameCanvas.screenWidth - 8;
         }

         graphics.setColor(16762380);
         graphics.fillRect(4, GameCanvas.screenHeight - 15, this.animatedWidth, 12);
         graphics.setColor(15639812);
         graphics.drawRect(4, GameCanvas.screenHeight - 15, this.animatedWidth, 12);
         graphics.fillRect(5, GameCanvas.screenHeight - 14, this.targetWidth, 11);
         this.animatedWidth += GameCanvas.screenWidth / 8;
      }
   }

   public final void run() {
      // Action 0 goes from the menu to the game, 1 from the game to the main menu, and 3 from the
      // intro to the sound prompt. Slot 0 and the old assets are dropped before showGame or
      // showMenu.
      switch(this.action) {
      case 0:
         My.display.stopSound();
         My.display.setScene(null, 0);
         My.menuScreen = null;
         App.instance.releaseImages();
         System.gc();
         My.showGame();
         break;
      case 1:
         My.display.stopSound();
         My.display.setScene(null, 0);
         App.instance.unloadAnimations();
         My.gameScreen = null;
         System.gc();
         My.showMenu(0);
         break;
      case 2:
      default:
         break;
      case 3:
         My.display.setScene(null, 0);
         App.instance.helpImage = null;
         My.introScreen.releaseImages();
         My.introScreen = null;
         System.gc();
         My.display.started = true;
         My.showMenu(1);
      }

      long start = System.currentTimeMillis();

      // keep the loading screen up for at least half a second
      while(System.currentTimeMillis() - start < 500L) {
      }

      // Switching to phase 2 only after the work and the wait makes paint start reopening the
      // bars.
      this.phase = 2;
   }

   public final void setMax(int maxValue) {
      this.maxValue = maxValue;
      this.animatedWidth = 0;
   }

   public final void step() {
      ++this.currentValue;
      // Progress is clamped at maxValue, and each update pauses the calling thread 10 ms.
      if (this.currentValue > this.maxValue) {
         this.currentValue = this.maxValue;
      }

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         ;
      }
   }

   public final void advanceBy(int amount) {
      this.currentValue += amount;
      if (this.currentValue > this.maxValue) {
         this.currentValue = this.maxValue;
      }

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         ;
      }
   }
}
