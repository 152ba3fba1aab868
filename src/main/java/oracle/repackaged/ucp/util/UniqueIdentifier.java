/*
 * Builds identifiers from a prefix, a JVM instance id, a counter and the host name, falling back
 * to a random UUID when either the JVM id or the host name could not be found. Both are computed
 * once in static initializers; the JVM id comes from the name of a temporary file deleted at exit,
 * and the counter is shared by every instance. Equality is by object identity.
 */
package oracle.repackaged.ucp.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;


public class UniqueIdentifier { 
    
    private static final Logger    logger = UCPLoggerFactory.createLogger(UniqueIdentifier.class.getCanonicalName());
    
    private static final AtomicInteger m_idNum = new AtomicInteger(0);
    
    /**
     * Helper instances built while these fields initialize see them still null, so they take the
     * UUID branch and leave the counter untouched.
     */
    private static final String m_jvmInstanceId = new UniqueIdentifier("").initJvmInstanceId();

    private static final String m_hostname = new UniqueIdentifier("").initHostName();

    private final String m_uniqueID;

    String initHostName() {
    	
    	String hostname = null;
    	try {
    		hostname = getLocalHostName(); 
    	} catch (UnknownHostException e) {
    		logger.finest("failed to get this host's name");
    	}
    	// A host name of localhost is discarded, which later forces UUID identifiers.
    	if ("localhost".equals(hostname)) {
    		logger.finest("'localhost' is not a unique hostname");
    		hostname = null;
    	}
    	return hostname;
    } 
        
    // The random part of a temp file's name serves as the JVM instance id.
    String initJvmInstanceId() {
    	String jvmInstanceId = null;
        File tempfile = null;
        try {
            tempfile = AccessController.doPrivileged(
            new PrivilegedExceptionAction<File>() {
                public File run() {
                    try {
                        File tmpf = new UniqueIdentifier("").createTempFile("UCP-");
                        tmpf.deleteOnExit();                        
                        return tmpf;
                    } catch (IOException e) {
                        logger.finest("failed to create temp file");                        
                    }
                    return null;
                }                
            });
            if (tempfile != null) {
                String tmpfName = tempfile.getName();
                // Keeps the text between the first and second dash, e.g. UCP-12345 gives 12345.
                jvmInstanceId = tmpfName.split("-")[1];
            }
        } catch (PrivilegedActionException e) {
            logger.log(Level.FINEST, "Creating temporary file", e);
        }
	    return jvmInstanceId;
    }   

    public UniqueIdentifier(String prefix) {

        final String   uniqueID;

        // E.g. prefix P, JVM id 123, counter reaching 7 and host db1 give P123-7-db1; the counter
        // increments only on this branch.
        if ((null != m_jvmInstanceId) &&
            (null != m_hostname)) {


            
            StringBuilder   buffer = new StringBuilder(256);
            buffer.append(prefix);

            buffer.append (m_jvmInstanceId);
            buffer.append ('-');
            buffer.append (m_idNum.incrementAndGet());              
            buffer.append ('-');
            buffer.append (m_hostname);
            uniqueID = buffer.toString();
        } 
        else {
            uniqueID = UUID.randomUUID().toString();
        }

        m_uniqueID = uniqueID;
    }


    @Override
    public boolean equals (Object uniqueID) {
        boolean ret_Value = false;

        if ( (uniqueID != null) && (uniqueID instanceof UniqueIdentifier)) { 
           // Two identifiers are equal only when they are the same object, even if their strings
           // match.
           if (this == uniqueID) {
               ret_Value = true;
           }
        }

        return ret_Value;
    }

    @Override
    public int hashCode () {
        return  m_uniqueID.hashCode();
    }
    
    @Override
    public String toString() {
        return m_uniqueID;
    }

    public static UniqueIdentifier generateUniqueID (String prefix) {

        return new UniqueIdentifier (prefix);
    }

    /**
     * Overridable lookups; the static fields call them on base-class instances, so overrides do
     * not change those fields.
     */
    protected String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    protected File createTempFile(String prefix) throws IOException {  
        return File.createTempFile(prefix, ""); 
    }

}
