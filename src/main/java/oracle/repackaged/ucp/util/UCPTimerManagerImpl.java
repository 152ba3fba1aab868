/*
 * Schedules library timer tasks, giving each one its own daemon java.util.Timer so cancelling one
 * handle stops only that task. Live timers are kept in a set under this object's lock, and start
 * and stop just set the flag that isRunning reports.
 */
package oracle.repackaged.ucp.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Logger;

import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class UCPTimerManagerImpl implements TimerManager {
    
    private static final Logger logger = UCPLoggerFactory.createLogger(UCPTimerManagerImpl.class.getCanonicalName());

    private final Set<Timer> m_setTimers = new LinkedHashSet<Timer>();
    
    private boolean m_running = false;
        
    /**
     * fixed picks fixed-rate timing, where late runs catch up, over fixed-delay timing measured
     * from the end of each run; delay and interval are milliseconds. Tasks other than
     * UCPTimerTaskImpl yield null.
     */
    private synchronized TimerHandle scheduleHelper(final boolean fixed, final TimerTask task, final long delay, final long interval) {
        if (!(task instanceof UCPTimerTaskImpl)) {
            logger.finest("wrong timer task");
            return null;
        }

        UCPTimerTaskImpl ucpTimerTask = (UCPTimerTaskImpl)task;
        final Timer timer = new Timer(true);
        if (fixed) {
            timer.scheduleAtFixedRate(ucpTimerTask, delay, interval);
        } else {
            timer.schedule(ucpTimerTask, delay, interval);            
        }
        m_setTimers.add(timer);
        
        final Object timerManagerThis = this;
        return new TimerHandle() {
            public void cancel() {
                // Locks the manager, not the handle, so removal from the set cannot interleave
                // with scheduling.
                synchronized (timerManagerThis) {
                    timer.cancel();
                    m_setTimers.remove(timer);
                }                
            }
        };
    }

    public synchronized boolean isRunning() {
        return m_running;
    }

    public synchronized TimerHandle schedule(TimerTask task, long delay, long interval) {        
        return scheduleHelper(false, task, delay, interval);
    }

    public synchronized TimerHandle scheduleAtFixedRate(TimerTask task, long delay, long interval) {
        return scheduleHelper(true, task, delay, interval);
    }

    public synchronized void start() {
       m_running = true;        
    }

    public synchronized void stop() {
       m_running = false;        
    }

}
