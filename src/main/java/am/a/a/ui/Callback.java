/*
 * Declares one no-argument, no-result method for a caller to invoke.
 */
package am.a.a.ui;

public interface Callback {
     void call();
}
