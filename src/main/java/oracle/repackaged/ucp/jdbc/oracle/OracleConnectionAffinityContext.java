package oracle.repackaged.ucp.jdbc.oracle;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * ConnectionAffinityContext object holds the owning database resources of a
 * connection, such as DB Instance name, Database unique name, Service name
 * and Connection pool id.
 */

class OracleConnectionAffinityContext implements Serializable, Cloneable
{

    private static final Logger logger = UCPLoggerFactory.createLogger(OracleConnectionAffinityContext.class.getCanonicalName());

    /**
     * These defaults are public and not final, so changing one at runtime affects every context
     * built after that.
     */
    public static String DEFAULT_VERSION_NUMBER = "1.0";

    public static String DEFAULT_SERVICE_NAME = null;

    public static String DEFAULT_DATABASE_UNIQ_NAME = null;

    public static String DEFAULT_INSTANCE_NAME = null;

    public static String DEFAULT_CONNECTIONPOOL_ID = null;

    public static String DEFAULT_CONNECTION_ID = null;

    private String m_versionNumber = DEFAULT_VERSION_NUMBER;

    private String m_serviceName = DEFAULT_SERVICE_NAME;

    private String m_dbUniqName = DEFAULT_DATABASE_UNIQ_NAME;

    private String m_instanceName = DEFAULT_INSTANCE_NAME;

    private String m_connectionPoolID = DEFAULT_CONNECTIONPOOL_ID;


    /**
     * Tells instance affinity apart from service affinity. Two contexts with the same names but
     * different flags are not equal.
     */
    private boolean m_isForInstanceAffinity = false;

    //  --------------------------- CONSTRUCTORS ----------------------

    OracleConnectionAffinityContext()
    {
        m_versionNumber       = DEFAULT_VERSION_NUMBER;
        m_serviceName         = DEFAULT_SERVICE_NAME;
        m_dbUniqName          = DEFAULT_DATABASE_UNIQ_NAME;
        m_instanceName        = DEFAULT_INSTANCE_NAME;
        m_connectionPoolID    = DEFAULT_CONNECTIONPOOL_ID;
        m_isForInstanceAffinity = false;
    }


    /**
     * The version is always the default and the flag always false; only the names come from
     * dbInfo. dbInfo must not be null.
     */
    OracleConnectionAffinityContext( OracleDatabaseInstanceInfo dbInfo,
                                            String               poolName)
    {
        m_versionNumber       = DEFAULT_VERSION_NUMBER;
        m_serviceName         = dbInfo.serviceName;
        m_dbUniqName          = dbInfo.databaseUniqName;
        m_instanceName        = dbInfo.instanceName;
        m_connectionPoolID    = poolName;
        m_isForInstanceAffinity = false;
    }
    //--------------------------- METHODS AND IMPLEMENTATIONS -------------------
    /**
     * Sets the version number
     * @param versionNumber - String
     */
    public void setVersionNumber(String versionNumber)
    {
        logger.log(Level.FINEST, "versionNumber: {0}", versionNumber);
        m_versionNumber = versionNumber;
    }

    /**
     * Gets the version number.
     * @return String
     */
    public String  getVersionNumber()
    {
        return m_versionNumber;
    }

    /**
     * Sets the service name
     * @param serviceName - String
     */
    public void setServiceName(String serviceName)
    {
        logger.log(Level.FINEST, "serviceName: {0}", serviceName);
        m_serviceName = serviceName;
    }

    /**
     * Gets the service name.
     * @return String
     */
    public String  getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Sets the Database unique name
     * @param dbUniqname - String
     */
    public void setDatabaseUniqueName(String dbUniqname)
    {
        logger.log(Level.FINEST, "databaseUniqueName: {0}", dbUniqname);
        m_dbUniqName = dbUniqname;
    }

    /**
     * Gets the Database unique name.
     * @return String
     */
    public String  getDatabaseUniqueName()
    {
        return m_dbUniqName;
    }

    /**
     * Sets the Instance name
     * @param instanceName - String
     */
    public void setInstanceName(String instanceName)
    {
        logger.log(Level.FINEST, "instanceName: {0}", instanceName);
        m_instanceName = instanceName;
    }

    /**
     * Gets the instance name.
     * @return String
     */
    public String  getInstanceName()
    {
        return m_instanceName;
    }

    
    /**
     * Sets the connection Pool Id
     * @param poolID - String
     */
    public void setConnectionPoolID(String poolID )
    {
        logger.log(Level.FINEST, "connectionPoolID: {0}", poolID);

        m_connectionPoolID = poolID;
    }

    /**
     * Gets the connection Pool Id
     * @return String
     */
    public String getConnectionPoolID()
    {
        return m_connectionPoolID;
    }

    /**
     * Checks if both the objects are equal.
     * @param obj
     * @return boolean value.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Version number is left out on purpose: two contexts that differ only in version compare
        // equal and hash alike. Util.sameOrEqual is used so null fields match each other.
        if ( !(obj instanceof OracleConnectionAffinityContext) )
        {
            return false;
        }
        else{


            OracleConnectionAffinityContext affinityContext = (OracleConnectionAffinityContext)obj;
            return isForInstanceAffinity() == affinityContext.isForInstanceAffinity() &&
                   Util.sameOrEqual(m_connectionPoolID,affinityContext.getConnectionPoolID()) &&
                   Util.sameOrEqual(m_serviceName, affinityContext.getServiceName()) &&
                   Util.sameOrEqual(m_dbUniqName,affinityContext.getDatabaseUniqueName()) &&
                   Util.sameOrEqual(m_instanceName,affinityContext.getInstanceName());

        }
    }

    @Override
    public int hashCode()
    {
        // Must use the same fields as equals, version excluded. Null fields become the text
        // "null", so a null pool id and the literal string "null" hash alike; that is harmless
        // because hashes may collide.
        String result = m_connectionPoolID + "##" +
                        m_serviceName      + "##" +
                        m_instanceName     + "##" +
                        m_dbUniqName       + "##" +
                        m_isForInstanceAffinity;
        return result.hashCode();
    }

    
    /**
     * Prints the relevant information of a connection affinity context.
     * @return String
     */
    @Override
    public String toString()
    {
        return getClass().getName()         + ": "            +
               "Version: "                  + m_versionNumber + ", "   +
               "Is For Instance Affinity: " + m_isForInstanceAffinity  + ", " +
               "Pool Id: "                  + m_connectionPoolID  + ", " +
               "Instance Name: "            + m_instanceName + ", " +
               "DB Unique Name: "           + m_dbUniqName  + ", "   +
               "Service Name: "             + m_serviceName;
    }

    /**
     * Clones the object's properties.
     * @return Object
     */
    @Override
    public Object clone()
    {
        // Built field by field rather than with super.clone(), so the copy goes through the
        // setters and each value is logged at FINEST. The Strings are shared, which is fine since
        // they are immutable.
        OracleConnectionAffinityContext acopy = new OracleConnectionAffinityContext();

        acopy.setConnectionPoolID(m_connectionPoolID);
        acopy.setServiceName(m_serviceName);
        acopy.setDatabaseUniqueName(m_dbUniqName);
        acopy.setInstanceName(m_instanceName);
        acopy.setVersionNumber(m_versionNumber);
        // Must be copied too, because equals and hashCode depend on this flag; leaving it out
        // would make a clone unequal to its source.
        acopy.setForInstanceAffinity(m_isForInstanceAffinity);

        return acopy;
    }

    /**
     * Sets the affinity information as being used for instance affinity or service affinity
     * @param isForInstanceAffinity
     */
    void setForInstanceAffinity(boolean isForInstanceAffinity)
    {
        logger.log(Level.FINEST, "isForInstanceAffinity: {0}", isForInstanceAffinity);

        m_isForInstanceAffinity = isForInstanceAffinity;
    }

    /**
     * Check if the affinity context is used for instance affinity or service affinity
     * @return <code>true</code> if affinity context for instance affinity, else <code>false</code>
     */
    boolean isForInstanceAffinity()
    {
        return m_isForInstanceAffinity;
    }

}
