/*
 * Builds a flat textured square in the M3G scene graph from a sprite sheet image, sized to one
 * frame and centered on a given corner position. All billboards share one static vertex buffer,
 * triangle strip, compositing mode and polygon mode, which the first constructor call fills in.
 * Each instance adds only its own texture, appearance and mesh. The mesh joins GameWorld.world on
 * construction and leaves it through remove.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Billboard {
   private SpriteSheet sheet;
   private Image2D image;
   private Texture2D texture;
   public Mesh mesh;
   private Appearance appearance;
   private int width;
   private int height;
   public Vector3 position;
   private static GameWorld world;
   /**
    * Four corners of a unit square spanning -1 to 1 on x and y; buildMesh scales them by half the
    * frame size.
    */
   private static short[] corners = new short[]{-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0};
   private static VertexArray positions = new VertexArray(corners.length / 3, 3, 2);
   private static short[] texCoordData = new short[]{0, 1, 1, 1, 1, 0, 0, 0};
   private static VertexArray texCoords = new VertexArray(texCoordData.length >> 1, 2, 2);
   private static VertexBuffer vertexBuffer = new VertexBuffer();
   /**
    * Strip order 1, 2, 0, 3 forms two triangles covering the square; with CULL_BACK only one side
    * is drawn.
    */
   private static int[] stripIndices = new int[]{1, 2, 0, 3};
   private static int[] stripLengths = new int[]{4};
   private static IndexBuffer strip = new TriangleStripArray(stripIndices, stripLengths);
   private static CompositingMode compositing = new CompositingMode();
   private static PolygonMode polygonMode = new PolygonMode();
   private static byte initialized = 0;

   public Billboard(GameWorld gameWorld, GameScreen screen, SpriteSheet spriteSheet, int x, int y, int z) {
      this.sheet = spriteSheet;
      // M3G requires texture images with power-of-two sides, so a sheet image of any other size
      // makes Texture2D throw.
      this.image = new Image2D(Image2D.RGBA, this.sheet.image);
      this.texture = new Texture2D(this.image);
      this.width = this.sheet.frameWidth;
      this.height = this.sheet.frameHeight;
      // Converts the top-left x, y into the center; for x 10 and a frame width of 32 the center x
      // is 26.
      this.position = new Vector3(x + (this.width >> 1), y + (this.height >> 1), z);
      // The shared static setup runs on the first billboard only; later ones reuse it unchanged.
      if(initialized < 1) {
         world = gameWorld;
         positions.set(0, corners.length / 3, corners);
         texCoords.set(0, texCoordData.length >> 1, texCoordData);
         vertexBuffer.setPositions(positions, 1.0F, null);
         vertexBuffer.setTexCoords(0, texCoords, 1.0F, null);
         vertexBuffer.setDefaultColor(-1434484511);
         compositing.setBlending(CompositingMode.REPLACE);
         polygonMode.setCulling(PolygonMode.CULL_BACK);
         new Transform();
         initialized = 1;
      }

      this.buildMesh();
   }

   private void buildMesh() {
      this.appearance = new Appearance();
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(compositing);
      this.appearance.setTexture(0, this.texture);
      this.mesh = new Mesh(vertexBuffer, strip, this.appearance);
      // Scaling the -1 to 1 square by half the frame gives exactly one frame's size; a 32 by 16
      // frame scales by 16 and 8.
      this.mesh.scale(this.width >> 1, this.height >> 1, 1.0F);
      this.mesh.setTranslation(this.position.x, this.position.y, this.position.z);
      GameWorld.world.addChild(this.mesh);
   }

   public final void remove() {
      GameWorld.world.removeChild(this.mesh);
   }
}
