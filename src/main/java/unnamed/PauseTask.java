/*
 * Task that pauses the shared game screen when run.
 */
package unnamed;

public final class PauseTask extends Task {
   public final void run() throws Exception {
      BaseCanvas.gameScreen.pause();
   }
}
