package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

/**
 * Neither sprite animates, so frames are chosen by hand: value picks the thumb frame and position
 * picks the track frame.
 */
public final class Slider {
   public int value;
   public int position;
   private AnimatedSprite thumb;
   private AnimatedSprite track;
   private int scrollX = 0;
   private int scrollY = 0;

   public Slider(SlideScreen screen, GameScene scene) {
      this.thumb = new AnimatedSprite(App.instance.sideFrames, scene);
      this.track = new AnimatedSprite(App.instance.ballFrames, scene);
      this.track.useWorldCoords();
      this.thumb.useWorldCoords();
   }

   public final void setValue(int value, int position) {
      this.value = value;
      // A value of -1 keeps the old thumb frame and stops the thumb being drawn.
      if (this.value != -1) {
         this.thumb.currentFrame = value;
      }

      this.track.currentFrame = position;
      this.position = position;
      this.thumb.visible = true;
      this.track.visible = true;
   }

   public final void layout(int x, int y) {
      this.thumb.posX.setWhole(x + SlideScreen.firstSlotX);
      // The thumb is raised by pieceHeight minus the track height, so a thumb pieceHeight tall
      // ends level with the track bottom.
      this.thumb.posY.setWhole(y - (SlideScreen.pieceHeight - App.instance.ballFrames[0].getHeight()));
      this.track.posX.setWhole(x);
      this.track.posY.setWhole(y);
   }

   public final void setScroll(int scrollX, int scrollY) {
      this.scrollX = scrollX;
      this.scrollY = scrollY;
   }

   public final void setVisible(boolean visible) {
      this.thumb.visible = visible;
      this.track.visible = visible;
   }

   public final void hide() {
      this.thumb.visible = false;
   }

   public final void draw(Graphics graphics) {
      this.track.draw(graphics);
      if (this.value != -1) {
         this.thumb.draw(graphics);
      }

      // Each draw moves the track easeSoft of the way to the scroll target, then pins the thumb
      // to it. The move shows on the next frame, and after layout the track drifts back to the
      // target.
      FixedPoint target = this.track.posX;
      FixedPoint step = FixedPoint.multiply(FixedPoint.subtractFrom(this.scrollX, this.track.posX), SlideScreen.easeSoft);
      target.add(step);
      target = this.track.posY;
      step = FixedPoint.multiply(FixedPoint.subtractFrom(this.scrollY, this.track.posY), SlideScreen.easeSoft);
      target.add(step);
      this.thumb.posX.setWhole(this.track.posX.getWhole() + SlideScreen.firstSlotX);
      this.thumb.posY.setWhole(this.track.posY.getWhole() - (SlideScreen.pieceHeight - App.instance.ballFrames[0].getHeight()));
   }

   public static AnimatedSprite getThumb(Slider slider) {
      return slider.thumb;
   }
}
