package oracle.repackaged.ucp.jdbc.oracle;

import java.util.Set;

/**
 * Load-balancing event that names the RAC instances involved and carries its raw body bytes.
 */
public interface OracleLoadBalancingEvent {
	enum InstanceStatus {
		GOOD,		// Instance is not too busy.
		UNKNOWN,	// Unknown allocation information.
		VIOLATING,	// Instance is violating the allocation agreement.
		NO_DATA,
		BLOCKED      // Instance is blocked from allocating new work for a period of time.
	};
	
	public Set<RACInstance> getRACInstances();

	public byte[] getEventBody();
}
