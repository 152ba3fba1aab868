/*
 * Adds paired getters and setters to a failoverable pooled connection for four location values:
 * data-source instance name, unique database name, host name and service name. It holds no logic,
 * so each implementation decides how these are stored.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.common.FailoverableUniversalPooledConnection;

public interface OracleFailoverablePooledConnection extends FailoverableUniversalPooledConnection {


	public String getDataSourceInstanceName();


	public void setDataSourceInstanceName(String name);


	public String getDbUniqueName();


	public void setDbUniqueName(String dbUniqueName);


	public String getHostName();


	public void setHostName(String hostName);


	public String getServiceName();


	public void setServiceName(String serviceName);

}
