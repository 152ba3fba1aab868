/*
 * Holds the fields of one failover event in a mutable object whose setters each log the new value
 * at FINEST. The event type is the only checked field: the constructor routes it through
 * setEventType, so an object cannot be built with a null type or one other than the host or
 * service constants. The other fields start as null or zero until their setters are called, and
 * toString flattens them all into one line for logging.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * @hidden
 * This class holds information related to an event.
 *  
 *
 */
public class OracleFailoverEventImpl implements OracleFailoverEvent
{
    /**
     * Shared by all instances; used only for FINEST tracing of set values and for logging
     * exceptions before they are thrown.
     */
    private static final Logger logger = 
        UCPLoggerFactory.createLogger(OracleFailoverEventImpl.class.getCanonicalName());
    // name of the service   
    private String m_serviceName = null; 
    // instance name that has this status
    private String m_instanceName = null; 
    // database name
    private String m_dbUniqueName = null; 
    // name of the host the event occurred on
    private String m_hostName = null; 
    // current status of this service
    private String m_status = null; 
    // cardinality of service/database
    private int m_cardinality = 0; 
    // reason behind the event
    private String m_reason = null;
    // event type
    private String m_eventType;
    
    /**
     * Fails with UniversalConnectionPoolException for a null or unsupported type, so no half-built
     * event escapes.
     */
    public OracleFailoverEventImpl(String eventType)
      throws UniversalConnectionPoolException
    {
      setEventType(eventType);
    }

    
    /**
     * Accepts only the two exact type strings; equals is case-sensitive and the domain-free forms
     * are required, so "database/event/service" passes while any prefixed or differently cased
     * form is rejected.
     */
    private void validateEventType(String eventType)
      throws UniversalConnectionPoolException
    {
      logger.log(Level.FINEST, "eventType: {0}", eventType);
        
      // Null is checked first, both for its own error code and so the equals calls below cannot
      // throw NullPointerException.
      if (eventType == null)
      {
        // null event type
        UniversalConnectionPoolException ucpe =
          UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_EVENTTYPE_NULL);
        // Logged with throwing() before the throw so the failure shows in the trace even if a
        // caller swallows it.
        logger.throwing(getClass().getName(), "validateEventType", ucpe);

        throw ucpe;
      }

      if (!(
           eventType.equals(DATABASE_FAILOVER_EVENT_TYPE_HOST) ||
           eventType.equals(DATABASE_FAILOVER_EVENT_TYPE_SERVICE)))
      {
        // invalid event type
        UniversalConnectionPoolException ucpe =
          UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_INVALID_EVENTTYPE);
        logger.throwing(getClass().getName(), "validateEventType", ucpe);

        throw ucpe;
      }
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public void setServiceName(String serviceName)
    {    
        logger.log(Level.FINEST, "serviceName: {0}", serviceName);
        
        m_serviceName = serviceName;
    }

    public String getInstanceName()
    {
        return m_instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        logger.log(Level.FINEST, "instanceName: {0}", instanceName);
        
        m_instanceName = instanceName;
    }

    public String getDbUniqueName()
    {
        return m_dbUniqueName;
    }

    public void setDbUniqueName(String dbUniqueName)
    {
        logger.log(Level.FINEST, "dbUniqueName: {0}", dbUniqueName);
        
        m_dbUniqueName = dbUniqueName;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public void setHostName(String hostName)
    {
        logger.log(Level.FINEST, "hostName: {0}", hostName);
        
        m_hostName = hostName;
    }

    public String getStatus()
    {
        return m_status;
    }

    public void setStatus(String status)
    {
        logger.log(Level.FINEST, "status: {0}", status);
        
        m_status = status;
    }

    public int getCardinality()
    {
        return m_cardinality;
    }

    /**
     * Stores the value as given; no range check applies.
     */
    public void setCardinality(int cardinality)
    {
        logger.log(Level.FINEST, "cardinality: {0}", cardinality);
        
        m_cardinality = cardinality;
    }

    public String getReason()
    {
        return m_reason;
    }

    public void setReason(String reason)
    {
        logger.log(Level.FINEST, "reason: {0}", reason);
        
        m_reason = reason;
    }

    public String getEventType()
    {
      return m_eventType;
    }


    public void setEventType(String eventType)
      throws UniversalConnectionPoolException
    {
      logger.log(Level.FINEST, "eventType: {0}", eventType);
      
      // Validation runs before assignment, so a rejected type leaves the previous event type in
      // place.
      validateEventType(eventType);
      m_eventType = eventType;
    }
    
    @Override
    public String toString()
    {
        // Null fields print as "null", so the line is always complete even for a partially filled
        // event.
        return "Service name: " + m_serviceName +
                ", Instance name: " + m_instanceName +
                ", Unique name: " + m_dbUniqueName +
                ", Host name: " + m_hostName +
                ", Status: " + m_status +
                ", Cardinality: " + m_cardinality +
                ", Reason: " + m_reason +
                ", Event type: " + m_eventType;
    }
}
