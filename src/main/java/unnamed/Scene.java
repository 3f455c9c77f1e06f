/*
 * M3G World that adds and removes model roots and renders through a separate camera controller.
 * Rendering uses SceneNode's root group and shared transform rather than this world itself. It
 * happens only when a camera has been set and active is true.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public final class Scene extends World {
   private SceneNode cameraController;
   private Camera activeCamera;
   public boolean active;

   public final void addEntity(ModelNode entity) {
      this.addChild(entity.root);
   }

   public final void removeEntity(ModelNode entity) {
      this.removeChild(entity.root);
   }

   public final void renderScene(Graphics3D g3d) {
      if(this.cameraController != null && this.active) {
         this.cameraController.applyTransform();
         g3d.setCamera(this.cameraController.camera, SceneNode.tempTransform);
         g3d.render(SceneNode.getRootGroup(), null);
      }

   }

   public final void setCamera(Camera camera) {
      this.activeCamera = camera;
      // The camera must be a SceneCamera, or this cast throws ClassCastException.
      this.cameraController = ((SceneCamera) camera).controller;
      super.setActiveCamera(camera);
   }
}
