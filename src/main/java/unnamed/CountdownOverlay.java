/*
 * Shows three full-screen splash images in turn, each centered on a solid background, then hands
 * control back by setting the canvas state to 0. paint drives the timer through tick, which moves
 * to the next image after three one-second ticks, while update lets a key press skip ahead. frame
 * and phase are static, so all instances share them, and each constructor restarts the sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountdownOverlay {
   private GameScreen canvas;
   private GameWorld game;
   private static int frame;
   private static int phase;
   public long lastTick;

   public CountdownOverlay(GameScreen screen, GameWorld world) {
      this.canvas = screen;
      this.game = world;
      frame = 0;
      phase = 0;
      this.lastTick = System.currentTimeMillis();
   }

   public final void paint(Graphics g) {
      int width = this.canvas.screenWidth;
      int height = this.canvas.screenHeight;
      // Timing advances only while paint is being called.
      this.tick();

      try {
         // A phase of 3, reached through tick, matches no case and draws nothing.
         switch(phase) {
         case 0:
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.drawImage(GameWorld.rpLogo, (width >> 1) - (GameWorld.rpLogo.getWidth() >> 1), (height >> 1) - (GameWorld.rpLogo.getHeight() >> 1), 0);
            break;
         case 1:
            g.setColor(3105715);
            g.fillRect(0, 0, width, height);
            g.drawImage(GameWorld.publisherSplashImage, (width >> 1) - (GameWorld.publisherSplashImage.getWidth() >> 1), (height >> 1) - (GameWorld.publisherSplashImage.getHeight() >> 1), 0);
            break;
         case 2:
            g.setColor(8161193);
            g.fillRect(0, 0, width, height);
            g.drawImage(GameWorld.developerLogoImage, (width >> 1) - (GameWorld.developerLogoImage.getWidth() >> 1), (height >> 1) - (GameWorld.developerLogoImage.getHeight() >> 1), 0);
         }
      } catch (Exception e) {
         ;
      }
   }

   public final void update() {
      if(BaseCanvas.inputPending == 1) {
         if((BaseCanvas.keyState & 16) == 16 || (BaseCanvas.keyState & 512) == 512) {
            ++phase;
            if(phase > 2) {
               // Stepping back keeps phase at 2, so the last image is painted until the state
               // change takes effect.
               --phase;
               this.canvas.state = 0;
            }
         }

         // The pending flag is cleared for any key, so other keys are consumed without effect.
         BaseCanvas.inputPending = 0;
      }

   }

   private void tick() {
      long elapsed;
      if((elapsed = System.currentTimeMillis() - this.lastTick) >= 1000L) {
         // Restarting from the current time rather than adding 1000 means late paints stretch each
         // second.
         this.lastTick = System.currentTimeMillis();
         ++frame;
         // Three ticks make each image last about three seconds.
         if(frame == 3) {
            frame = 0;
            ++phase;
            if(phase > 2) {
               this.canvas.state = 0;
            }
         }
      }

   }
}
