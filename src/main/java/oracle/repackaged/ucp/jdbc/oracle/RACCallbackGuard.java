/*
 * Wraps a RACCallback so that each call is passed on to the wrapped callback when there is one.
 * When there is none, each method logs a warning and returns a fixed default: 0, false, null, an
 * empty list or a placeholder string. Methods that declare UniversalConnectionPoolException pass
 * it on. The getters and isValid declare nothing, so they catch every Throwable, Errors included,
 * and return the default instead.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

// guards the wrapped callback: anything it throws is logged, except UniversalConnectionPoolException
class RACCallbackGuard implements RACCallback {
    /**
     * One logger shared by every guard, named after this class's canonical name.
     */
    private final static Logger logger = 
        UCPLoggerFactory.createLogger(RACCallbackGuard.class.getCanonicalName());
    /**
     * Null when the guard was built with the no-arg constructor, and it stays null because the
     * field is final. That puts the guard in the unregistered state for its whole life.
     */
    private final RACCallback racCallback;
    
    /**
     * Gives a guard that never delegates: every call logs the unregistered warning and returns
     * that method's default.
     */
    RACCallbackGuard() {
        this(null);
    }
    
    RACCallbackGuard(RACCallback racCallback) {
        this.racCallback = racCallback;
    }
    
    /** Whether this guard delegates to the given callback. */
    boolean wraps(RACCallback cbk) {
        // Compares by reference, not equals, so only the same callback instance matches; a no-arg
        // guard answers true for wraps(null).
        return racCallback == cbk;
    }

    private static void logUnregistered() {
        logger.warning("RAC callback is unregistered");
    }
    
    private static void logThrowable(final Throwable e) {
        logger.warning("RAC callback: guarded method threw exception");
        // The warning line has no exception details; the Throwable itself is logged through
        // throwing, at FINER, under the method name logThrowable rather than the guarded method's
        // name.
        logger.throwing(RACCallbackGuard.class.getName (), "logThrowable", e);
    }
    
    // RACCallback implementation
    public void initiateDownEventProcessing(OracleFailoverEvent event) throws UniversalConnectionPoolException {
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                racCallback.initiateDownEventProcessing(event);
            } catch(UniversalConnectionPoolException e) {
                // Needed before the catch-all: without it, the Throwable clause below would
                // swallow the pool's own exception and the caller would get a default instead.
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
    }
    
    public int initiateUpEventProcessing(OracleFailoverEvent event) throws UniversalConnectionPoolException {
        // A caller gets 0 both when no callback is set and when the delegate failed, and cannot
        // tell these apart from a real 0.
        int res = 0;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.initiateUpEventProcessing(event);
            } catch(UniversalConnectionPoolException e) {
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public FailoverablePooledConnection openNewConnection(String url, RACInstance racInstance) throws UniversalConnectionPoolException {
        // Stays null when unregistered or when the delegate throws anything other than
        // UniversalConnectionPoolException, so callers must handle a null connection.
        FailoverablePooledConnection res = null;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.openNewConnection(url, racInstance);
            } catch(UniversalConnectionPoolException e) {
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }

    public String getUrl() {
        // The same placeholder is returned whether the callback is missing or getUrl threw; a null
        // from the delegate is passed through unchanged.
        String res = "raccallback-unregistered";
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getUrl();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public String getPoolName() {
        String res = "raccallback-unregistered";
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getPoolName();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public int getMinPoolSize() {
        int res = 0;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getMinPoolSize();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public int getMaxPoolSize() {
        int res = 0;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getMaxPoolSize();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
        
    public int getRoomToGrowPool() {
        int res = 0;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getRoomToGrowPool();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public int getTotalConnectionsCount() {
        int res = 0;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getTotalConnectionsCount();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public boolean getValidateConnectionOnBorrow() {
        boolean res = false;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getValidateConnectionOnBorrow();
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public boolean isValid(FailoverablePooledConnection validConnection) {
        // With no callback or a failed check, every connection is reported as not valid.
        boolean res = false;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.isValid(validConnection);
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public FailoverablePooledConnection getAvailableConnectionToInstance(ConnectionRetrievalInfo cri, RACInstance racInstance) throws UniversalConnectionPoolException {
        FailoverablePooledConnection res = null;
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getAvailableConnectionToInstance(cri, racInstance);
            } catch(UniversalConnectionPoolException e) {
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }

    public Collection<FailoverablePooledConnection> getAvailableConnections(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException {
        // A new empty list is made on each call so the default is never shared; the delegate's
        // result replaces it, even when that result is null.
        Collection<FailoverablePooledConnection> res = new ArrayList<FailoverablePooledConnection> ();
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                res = racCallback.getAvailableConnections(cri);
            } catch(UniversalConnectionPoolException e) {
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
        return res;
    }
    
    public void lbaEventOccurred(OracleLoadBalancingEvent rlbEvent) throws UniversalConnectionPoolException {
        if (null == racCallback) {
            logUnregistered();
        } else {
            try {
                racCallback.lbaEventOccurred(rlbEvent);
            } catch(UniversalConnectionPoolException e) {
                throw e;
            } catch(Throwable e) {
                logThrowable(e);
            }
        }
    }


}
