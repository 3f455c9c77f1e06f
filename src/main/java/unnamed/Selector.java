/*
 * Cycles a five-entry choice with directional keys and locks it on a confirm key, keeping its own
 * index and GameWorld.languageIndex moving together. update drops three GameWorld image references
 * each time it runs. The static index and locked flag are shared by all instances and reset by
 * each constructor.
 */
package unnamed;

public final class Selector {
   private GameScreen canvas;
   private GameWorld game;
   /**
    * Five x and y positions, one for each value of index from 0 to 4.
    */
   private static final int[] xPositions = new int[]{60, 116, 131, 116, 60};
   private static final int[] yPositions = new int[]{27, 48, 96, 144, 166};
   /**
    * Kept in step with GameWorld.languageIndex; both wrap over 0 to 4.
    */
   private static byte index;
   private static boolean locked;

   static {
      int[] xOffsets = new int[]{47, 102, 118, 102, 47};
      int[] yOffsets = new int[]{17, 38, 86, 134, 155};
   }

   public Selector(GameScreen screen, GameWorld world) {
      this.canvas = screen;
      this.game = world;
      index = 0;
      locked = false;
   }

   public final void update() {
      // Clearing the references lets those images be garbage collected once nothing else holds
      // them.
      this.clearGameRefs();
   }

   private void clearGameRefs() {
      if(GameWorld.terrainTypeIcon != null) {
         GameWorld.terrainTypeIcon = null;
      }

      if(GameWorld.multiplayerSettingsIcon != null) {
         GameWorld.multiplayerSettingsIcon = null;
      }

      if(GameWorld.languageFlags != null) {
         GameWorld.languageFlags = null;
      }

   }

   public final void handleInput() {
      // Once locked, input is ignored until a new Selector is constructed.
      if(!locked) {
         if(BaseCanvas.inputPending == 1) {
            // Both key bits of a pair step the same way; if bits from both pairs are set, the two
            // steps cancel out.
            if((BaseCanvas.keyState & 1) == 1 || (BaseCanvas.keyState & 4) == 4) {
               --GameWorld.languageIndex;
               if(GameWorld.languageIndex < 0) {
                  GameWorld.languageIndex = 4;
               }

               // Stepping back from 0 wraps to 4, and stepping forward from 4 wraps to 0.
               --index;
               if(index < 0) {
                  index = 4;
               }
            }

            if((BaseCanvas.keyState & 2) == 2 || (BaseCanvas.keyState & 8) == 8) {
               ++GameWorld.languageIndex;
               if(GameWorld.languageIndex > 4) {
                  GameWorld.languageIndex = 0;
               }

               ++index;
               if(index > 4) {
                  index = 0;
               }
            }

            if((BaseCanvas.keyState & 16) == 16 || (BaseCanvas.keyState & 512) == 512) {
               // Locking leaves index as it is, so the last choice stays selected.
               locked = true;
            }

            BaseCanvas.inputPending = 0;
         }
      }
   }
}
