/*
 * Factory contract that builds a UniversalConnectionPool and a UniversalConnectionPoolMBean;
 * either step may throw any Exception.
 */
package oracle.repackaged.ucp;

import oracle.repackaged.ucp.admin.UniversalConnectionPoolMBean;

public interface UniversalConnectionPoolAdapter
{	
    public UniversalConnectionPool createUniversalConnectionPool() 
        throws Exception;
    public UniversalConnectionPoolMBean createUniversalConnectionPoolMBean()
        throws Exception;    
}
