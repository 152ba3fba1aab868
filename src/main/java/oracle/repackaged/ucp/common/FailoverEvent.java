/*
 * Marker type with no members, used to type the events passed to failover handlers.
 */
package oracle.repackaged.ucp.common;

public interface FailoverEvent 
{

}
