// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Returns this object if its user ID matches; Group also searches its children. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** Group and Mesh return copies; other objects are shared. */
    public Object3D duplicate() {
        return this;
    }
}
