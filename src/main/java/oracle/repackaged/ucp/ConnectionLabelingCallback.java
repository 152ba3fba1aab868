package oracle.repackaged.ucp;

import java.util.Properties;

/**
* Defines a callback function which determines how suitable a UCP connection is for a specific client application.
*
*  Call the callback registered in this interface to allow UCP to prefer a connection that
*  suits the client specific needs.
*/
public interface ConnectionLabelingCallback
{
	/**
   * The callback method that determines the cost to be associated with various 
   * labels set on the connection.  When an application calls the 
   * <CODE>getConnection(ConnectionRetrievalInfo)</CODE> method on the 
   * DataSourceFactory object, UCP calls this callback to select the connection from the pool 
   * whose labels have lower relevant cost. The relevant cost consists of both the cost associated 
   * with the connection-labels and the cost of similar labels set on the <CODE>ConnectionRetrievalInfo</CODE> object. 
   * When the <CODE>getConnection()</CODE> call does not define the <CODE>ConnectionRetrievalInfo</CODE> object, 
   * the cost is taken as zero during computing the relevant cost of the connection.
   * 
   * 
   * @param connectionLabels 
   *        a set of labels associated with the connection
   * @param requestedLabels
   *        a set of labels associated with the <CODE>ConnectionRetrievalInfo</CODE> object and passed as argument in getConnection method
   * @return int
   *         the associated cost on matching connection labels
   */
  public int cost(Properties connectionLabels, Properties requestedLabels);
  
  /**
   * The callback method that allows a client application to initialize any 
   * optional configuration information with the client application label 
   * callback routine. A label callback is registered on a label handler while 
   * configuring the UCP instance. The properties specified by the client 
   * application in UCP configuration may be forwarded to this method once UCP is 
   * initialized with the label callback.
   * @param configInfo 
   *         an optional configuration information for label callback
   * @param callbackObject
   *         to reference the object that encapsulates the application contexts in the callback intermediary method
   * @return boolean
   *         to indicate the successful initialization of the callback
   */
  public boolean configure(Properties configInfo, Object callbackObject);
  
}
