package oracle.repackaged.ucp;

/**
* Defines the connection-harvesting callback function.
*
*  Call the callback registered in this interface when a reusable connection 
*  is harvested from a pool.
*/
public interface ConnectionHarvestingCallback
{
 
  /**
   * The callback method that allows a client application to clean up the 
   * dynamic resources on a harvestable connection. Dynamic resources may 
   * include WebSessions which are associated with the harvestable connection. 
   * The session closure could lead to rollback of the current transaction 
   * associated with the web session.
   * @return boolean
   *         called to force the return of the connection to the pool 
   */
  public boolean cleanup(); 
}
