/*
 * Exposes a failover event's type as a string and its body as raw bytes.
 */
package oracle.repackaged.ucp.jdbc.oracle;

public interface OracleFailoverEventNotification {
	public String getEventType();

	public byte[] getEventBody();
}
