// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child.parent != null && child.parent != this) {
            throw new IllegalArgumentException("node already has a parent");
        }
        if (child.parent == null) {
            children.addElement(child);
            child.parent = this;
        }
    }

    /** A node that is not a child is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        if (getUserID() == userID) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Object3D found = ((Node) children.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A new parentless Group holding duplicates of the children. */
    public Object3D duplicate() {
        Group copy = new Group();
        copyTransformTo(copy);
        for (int i = 0; i < children.size(); i++) {
            copy.addChild((Node) ((Node) children.elementAt(i)).duplicate());
        }
        return copy;
    }
}
