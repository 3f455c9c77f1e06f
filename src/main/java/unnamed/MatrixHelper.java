/*
 * Builds a 4x4 view matrix in a float array from eye, target and up vectors, using three static
 * scratch vectors, so calls must not run concurrently.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class MatrixHelper {
    private static Vector3 zAxis;
    private static Vector3 xAxis;
    private static Vector3 yAxis;

    static {
        new MatrixHelper();
        zAxis = new Vector3();
        xAxis = new Vector3();
        yAxis = new Vector3();
    }

    public MatrixHelper() {
        new Transform();
    }

    public static void fillViewMatrix(float[] matrix, Vector3 eye, Vector3 target, Vector3 up) {
        // Fills rows with index row*4+column, so the x, y and z axes become columns 0 to 2 and the
        // eye becomes column 3; e.g. eye (0,0,5), target at the origin and up (0,1,0) give the
        // identity axes and column 3 equal to (0,0,5).
        Vector3.subtract(zAxis, eye, target);
        zAxis.normalize();

        matrix[2] = zAxis.x;
        matrix[6] = zAxis.y;
        matrix[10] = zAxis.z;
        matrix[14] = 0.0f;

        Vector3.cross(xAxis, up, zAxis);
        xAxis.normalize();

        matrix[0] = xAxis.x;
        matrix[4] = xAxis.y;
        matrix[8] = xAxis.z;
        matrix[12] = 0.0f;

        Vector3.cross(yAxis, zAxis, xAxis);

        matrix[1] = yAxis.x;
        matrix[5] = yAxis.y;
        matrix[9] = yAxis.z;
        matrix[13] = 0.0f;

        matrix[3] = eye.x;
        matrix[7] = eye.y;
        matrix[11] = eye.z;
        matrix[15] = 1.0f;
    }
}
