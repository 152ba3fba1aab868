/*
 * Runs library tasks on a shared pool of daemon worker threads that exists only between start and
 * stop. start builds the pool once, stop shuts it down and clears the field so a later start
 * builds a new one, and submitTask hands UCPTaskBase tasks to the current pool, returning a handle
 * that waits on the result. Every method locks this object, so the pool field is read and replaced
 * under one monitor.
 */
package oracle.repackaged.ucp.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class UCPTaskManagerImpl implements TaskManager {
    private static final Logger    logger = UCPLoggerFactory.createLogger(UCPTaskManagerImpl.class.getCanonicalName());
    
    public static final int THREAD_POOL_SIZE = 24;    

    /**
     * Null means stopped; submitTask refuses work while it is null.
     */
    private ExecutorService wtp = null;

    public synchronized void start() {
        if (null != wtp) return;

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() {
                    wtp = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {

                        private final AtomicInteger numCreatedThreads = new AtomicInteger(0);
                        private static final String THREAD_NAME_PREFIX = "UCP-worker-thread-";

                        public Thread newThread(Runnable r) {
                            // Threads are numbered from 1 upward, e.g. UCP-worker-thread-1, and
                            // are daemons so idle workers never keep the JVM running.
                            Thread newT = new Thread(null, r, THREAD_NAME_PREFIX + numCreatedThreads.incrementAndGet());
                            newT.setPriority(Thread.NORM_PRIORITY);
                            newT.setDaemon(true);
                            return newT;
                        }
                    });
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            logger.log(Level.FINEST, "create worker thread pool", e);
        }
    }

    public synchronized boolean isRunning() {
        return (null != wtp);
    }

    public synchronized void stop() {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() {
                    if (null != wtp) {
                        // shutdown refuses new submissions but lets tasks already queued finish;
                        // it does not wait for them.
                        wtp.shutdown();
                        wtp = null;
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            logger.log(Level.FINEST, "shutdown worker thread pool", e);
        }
    }

    /**
     * Returns null when the pool is not started or the task is not a UCPTaskBase, so callers must
     * check before using the handle.
     */
    public synchronized <T> TaskHandle<T> submitTask(final Task<T> task) {
        if (null == this.wtp) {
            logger.finest("wtp not started");
            return null;
        }

        if (!(task instanceof UCPTaskBase)) {
           logger.finest("wrong task object");
           return null;
        }
        
        // The same future backs both the task, through setFuture, and the returned handle.
        final Future<T> future = this.wtp.submit(task);
        
        ((UCPTaskBase)task).setFuture(future);
        
        return new TaskHandle<T>() {

            public T get(long timeout) throws TaskManagerException {
                try {
                    // The timeout is in milliseconds; a timeout, an interruption or a failure
                    // inside the task all arrive wrapped in TaskManagerException.
                    return future.get(timeout, TimeUnit.MILLISECONDS);
                } catch (Exception e){
                   throw new TaskManagerException(e);
                }
            }

            public Task<T> getTask() {
                return task;
            }
        };
    }
}
