/*
 * Runs the given RAC manager's gravitatePool() on its own thread once the thread is started.
 */
package oracle.repackaged.ucp.jdbc.oracle;

class OracleGravitateConnectionPoolThread extends Thread
{
	protected RACManagerImpl m_racMngr = null;

	OracleGravitateConnectionPoolThread(RACManagerImpl racMngr)
	{
		m_racMngr = racMngr;
	}

	public void run()
	{
		m_racMngr.gravitatePool();
	}
}
