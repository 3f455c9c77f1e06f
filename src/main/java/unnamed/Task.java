/*
 * Base for deferred units of work whose run may throw any Exception to its caller.
 */
package unnamed;

public abstract class Task {
   public abstract void run() throws Exception;
}
