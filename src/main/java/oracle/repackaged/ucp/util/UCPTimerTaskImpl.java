/*
 * Subclasses are java.util.TimerTask and library TimerTask at once, as the timer manager needs.
 */
package oracle.repackaged.ucp.util;

public abstract class UCPTimerTaskImpl extends java.util.TimerTask implements TimerTask {
}
