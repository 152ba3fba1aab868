package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * OracleDatabaseInstanceInfo class is data holder object that contains the
 * information about an Oracle Database and RAC Instance, connection
 * request counts, flag and status.
 *
 */
class OracleDatabaseInstanceInfo
{
    private static final Logger logger =
        UCPLoggerFactory.createLogger(OracleDatabaseInstanceInfo.class.getCanonicalName());

    final static int STATUS_UP = 1;
    final static int STATUS_DOWN = 2;

    String databaseUniqName = null;
    String instanceName     = null;
    String serviceName      = null;
    String hostName         = null;
    int percent             = 0;
    /**
     * The instance's load-balancing flag, one of the RLB_INSTANCE_ values of
     * ONSRuntimeLoadBalancingEvent; unknown until an event gives it. It is separate from status.
     */
    int flag                = ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_UNKNOWN;
    int attemptedConnRequestCount = 0;
    int numberOfConnectionsCount = 0;
    int status   = STATUS_UP;   // 1 indicates UP, 2 DOWN.
    /**
     * -1 until RACManagerImpl computes the surplus to tear down for the current up event.
     */
    int numToTearDown = -1;

    String namedInstanceUrl = null;
    int    numNamedInstanceConns = 0;
    /**
     * -1 until an id is assigned.
     */
    int    id     = -1;

    String m_equalKey;
    final String m_hashKey;
    private final int m_hashCode;
    /**
     * Constructor for the objects of class OracleDatabaseInstanceInfo
     */
    OracleDatabaseInstanceInfo(String dbUniqNameKey, String instNameKey)
    {
    	this( dbUniqNameKey, instNameKey, null);
    }
    
    /**
     * Only the instance and database unique names define identity. The host, service and counters
     * can change later without affecting equals or hashCode.
     */
    OracleDatabaseInstanceInfo(String dbUniqNameKey, String instNameKey, String hostNameKey)
    {
    	logger.log(Level.FINEST, "DbUniqNameKey: {0}, InstNameKey: {1}, HostNameKey: {2}",  new Object[] {dbUniqNameKey, instNameKey, hostNameKey});

        this.databaseUniqName = dbUniqNameKey;
        this.instanceName = instNameKey;
        this.hostName = hostNameKey;
        
        // Now computing hash value for storing relevant information about
        // OracleDatabaseInstanceInfo in pool lookup datastructures.
        StringBuffer sbuf = new StringBuffer(128);
        // Null names become empty text, so null and "" give the same key: for example (null,
        // "DB1") and ("", "DB1") both give "##DB1". "##" separates the two parts, so the same
        // characters split differently usually produce different keys.
        sbuf.append(this.instanceName == null? ""   : this.instanceName).append("##");
        sbuf.append(this.databaseUniqName == null? "" : this.databaseUniqName);

        m_hashKey = sbuf.toString();
        // Generating hashcode() here to avoid running computation each time
        // hashcode is required on this object.
        m_hashCode = m_hashKey.hashCode();
    }

    /**
     * This algorithm uses class member hashkey for doing the comparison
     * that is generated using various database entities from the object
     * database unique name, instance name and computing a string.The hashkey is generated
     * in the constructor. Two OracleDatabaseInstanceInfo objects are considered
     * equal if they would generate same hashkey out of database unique name
     * and instance name attributes.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality uses only the cached key. Two objects stay equal even if their public name
        // fields are changed after construction.
        if(obj == null)
        {
            return false;
        }

        if(obj == this)
        {
            return true; // Same objects are always equal
        }

        if(!(obj instanceof OracleDatabaseInstanceInfo))
        {
            return false;
        }

        OracleDatabaseInstanceInfo other = (OracleDatabaseInstanceInfo) obj;
        // m_hashKey is always set by the constructor, so these null guards never take effect.
        String key  = (this.m_hashKey == null)  ? "" : this.m_hashKey;
        String okey = (other.m_hashKey == null) ? "" : other.m_hashKey;

        return (key.equals(okey));
    }
    /**
     * HashCode value for the OracleDatabaseInstanceInfo object
     */
    @Override
    public int hashCode()
    {
          return this.m_hashCode;
    }

    /**
     * Prints relevant OracleDatabaseInstanceInfo information
     */
    @Override
    public String toString()
    {
        return  "Database unique name: " + this.databaseUniqName  + ", "
               +"Instance name: "+ this.instanceName   + ", "
               +"Service name: " + this.serviceName    + ", "
               +"Host name: "    + this.hostName       + ", "
               +"Instance id: "  + this.id             + ", "
               +"percent: "      + this.percent        + ", "
               +"Flag: "         + this.flag           + ", "
               +"Attempted connection request count: " + this.attemptedConnRequestCount + ", "
               +"Connection count: " + this.numberOfConnectionsCount + ", "
               +"Status: " + ((this.status == STATUS_UP)? "UP" : "DOWN");


    }


}
