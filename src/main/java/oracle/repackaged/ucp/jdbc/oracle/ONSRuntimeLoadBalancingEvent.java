/*
 * Parses the UTF-8 body of an ONS service-metrics notification into a set of RACInstance entries,
 * one per brace-delimited instance block. The body is split on '{', '}', space and '=', with the
 * delimiters kept. Braces and spaces are skipped, and a token after '=' is the value of the
 * preceding key. Every key token marks the current block as needing a record.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class ONSRuntimeLoadBalancingEvent implements OracleLoadBalancingEvent {

	private static final Logger logger = UCPLoggerFactory.createLogger(
			ONSRuntimeLoadBalancingEvent.class.getCanonicalName());

	private static final String ONS_RCLB_EVENT_DELIMITER = "{} =";

	public static final int RLB_INSTANCE_GOOD = 1;

	public static final int RLB_INSTANCE_UNKNOWN = 2;

	public static final int RLB_INSTANCE_VIOLATING = 3;
	
	public static final int RLB_INSTANCE_NO_DATA = 4;
	
	public static final int RLB_INSTANCE_BLOCKED = 5;
	
	public static final int RLB_NUMBER_OF_HITS_PER_INSTANCE = 1000;

	/**
	 * Filled only by the constructor. getRACInstances returns this same synchronized set, not a
	 * copy.
	 */
	private Set<RACInstance> m_racInstances = Collections.synchronizedSet(new HashSet<RACInstance>());

	private byte[] m_eventBody = null;

	private final String m_serviceName;

	ONSRuntimeLoadBalancingEvent(String serviceName, byte[] eventBody) throws UniversalConnectionPoolException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "serviceName: {0}, eventBody: {1}",
					new Object[] { serviceName, new String(eventBody) });
		}
		m_serviceName = serviceName;
		m_eventBody = eventBody;
		StringTokenizer strTokens = null;

		String instNameKey = null;
		String dbUniqNameKey = null;

		// percent, flag and the two names carry over from one block to the next. Only
		// updateNecessary and the affinity hint are reset after a record, so a block that omits
		// flag reuses the previous block's status.
		int percent = 0;
		InstanceStatus flag = InstanceStatus.UNKNOWN;
		boolean updateNecessary = false;
		boolean isAffinityEnabledForThisInstance = false;

		try {
			strTokens = new StringTokenizer(new String(eventBody, "UTF-8"), ONS_RCLB_EVENT_DELIMITER, true);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.FINEST, "tokenizer encoding", e);
		}
		String st = null;
		String val = null;
		String key = null;
		while (strTokens.hasMoreTokens()) {
			val = null;
			st = strTokens.nextToken();
			if (st.equals("=") && strTokens.hasMoreTokens()) {
				val = strTokens.nextToken();
			} else if (st.equals("}")) {
				// end of an instance block: record the collected values
				if (updateNecessary) {
					// Trace for "VERSION=1.0 database=DB1 { instance=inst1 percent=0 flag=GOOD
					// aff=TRUE }": at the '}' one instance is recorded with database db1, instance
					// inst1, percent 1, status GOOD and affinity true. Keys after the last '}' are
					// never recorded.
					RACInstanceImpl racInstance = new RACInstanceImpl(m_serviceName, instNameKey, "", dbUniqNameKey);
					racInstance.setPercent(percent);
					racInstance.setStatus(flag);
					racInstance.setAffinityHint(isAffinityEnabledForThisInstance);
					m_racInstances.add(racInstance);

					// reset logic
					updateNecessary = false;
					isAffinityEnabledForThisInstance = false;
				}
				continue;
			} else if (st.equals("{")) {
				continue;
			} else if (st.equals(" ")) {
				continue;
			} else {
				key = st;
				updateNecessary = true;
			}
			if (key.equalsIgnoreCase("version") && val != null) {
				if (!val.equals("1.0")) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Invalid Event version {0}", val);
					}
					// A version other than "1.0" stops parsing, and instances recorded before it
					// stay in the set.
					break;
				}
			} else if (key.equalsIgnoreCase("database") && val != null) {
				dbUniqNameKey = val.trim().toLowerCase();
			} else if (key.equalsIgnoreCase("instance") && val != null) {
				instNameKey = val.trim().toLowerCase();
			} else if (key.equalsIgnoreCase("percent") && val != null) {
				try {
					percent = Integer.parseInt(val);
					// A reported 0 is stored as 1; a non-numeric value leaves percent as it was.
					if (percent == 0)
						percent = 1;
				} catch (NumberFormatException nfe) {
					logger.log(Level.FINE, "parseInt", nfe);
				}
			} else if (key.equalsIgnoreCase("flag") && val != null) {
				if (val.equalsIgnoreCase("good")) {
					flag = InstanceStatus.GOOD;
				} else if (val.equalsIgnoreCase("violating")) {
					flag = InstanceStatus.VIOLATING;
				} else if (val.equalsIgnoreCase("NO_DATA")) {
					flag = InstanceStatus.NO_DATA;
				} else if (val.equalsIgnoreCase("UNKNOWN")) {
					flag = InstanceStatus.UNKNOWN;
				} else if (val.equalsIgnoreCase("BLOCKED")) {
					// An unrecognised flag value keeps the previous status, which starts as
					// UNKNOWN.
					flag = InstanceStatus.BLOCKED;
				}
			} else if (key.equalsIgnoreCase("aff") && val != null) {
				// Any aff value other than "true" (ignoring case) clears the hint.
				if (val.equalsIgnoreCase("true")) {
					isAffinityEnabledForThisInstance = true;
				} else {
					isAffinityEnabledForThisInstance = false;
				}
			}
		}
	}

	public Set<RACInstance> getRACInstances() {
		return m_racInstances;
	}

	public byte[] getEventBody() {
		return m_eventBody;
	}

}
