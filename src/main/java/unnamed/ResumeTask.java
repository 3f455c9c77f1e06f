/*
 * Task that calls mapKeyToAction on the shared game screen when run.
 */
package unnamed;

public final class ResumeTask extends Task {
   public final void run() throws Exception {
      BaseCanvas.gameScreen.mapKeyToAction();
   }
}
