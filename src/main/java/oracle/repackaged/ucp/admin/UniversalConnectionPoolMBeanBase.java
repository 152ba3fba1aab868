/*
 * Exposes one connection pool to JMX as a model MBean: each admin method logs at FINEST and
 * forwards to the wrapped UniversalConnectionPool, while getMBeanInfo builds the metadata a model
 * MBean needs to reach those methods. The constructor stores the pool, and every later call shares
 * it. getMBeanInfo combines sixteen attribute descriptions and thirty-seven operation
 * descriptions, rebuilt on each call, with empty constructor and notification lists and an
 * mbean-level descriptor. Attribute descriptors name their getter and setter operations by string,
 * so the two arrays must agree with each other and with the public method names they spell out.
 */
package oracle.repackaged.ucp.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Descriptor;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Implements the UniversalConnectionPoolMBean contract purely by delegation. Apart from the pool
 * reference it keeps no state of its own, so every value it reports is read live from the pool at
 * call time. It is a public, non-final class with a protected pool field, so subclasses can add
 * behaviour around the same pool.
 */
public class UniversalConnectionPoolMBeanBase implements
		UniversalConnectionPoolMBean {
	/**
	 * One logger for the class, obtained through UCPLoggerFactory under the canonical class name.
	 * Every message in this class is logged at FINEST, so a handler set to a coarser level sees no
	 * trace of these calls.
	 */
	private static final Logger logger = UCPLoggerFactory
			.createLogger(UniversalConnectionPoolMBeanBase.class
					.getCanonicalName());

	/**
	 * The pool that every method reads or changes. The constructor assigns it once after a null
	 * check; it is protected and not final, so code in a subclass could still replace it.
	 */
	protected UniversalConnectionPool m_connectionPool = null;

	/**
	 * Binds the MBean to its pool. A null pool is handed to UCPErrorHandler's throw helper with
	 * the UCP_COMMON_POOL_NULL code before the field is assigned, so the null case is reported
	 * here and not later as a failing delegation.
	 */
	public UniversalConnectionPoolMBeanBase(
			UniversalConnectionPool connectionPool)
			throws UniversalConnectionPoolException {
		if (null == connectionPool)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);

		// From here on each accessor and operation goes straight to this reference; the class
		// keeps no copy of any pool setting.
		m_connectionPool = connectionPool;
	}

	/**
	 * Registered as operation index 2 with ACTION impact. It logs entry, then passes the call
	 * through; any UniversalConnectionPoolException from the pool reaches the JMX caller
	 * unchanged.
	 */
	public void refresh() throws UniversalConnectionPoolException {
		logger.finest("entering");
		m_connectionPool.refresh();
	}

	/**
	 * Operation index 3 with ACTION impact; same pattern as refresh: trace, then delegate, with
	 * pool exceptions passed straight through.
	 */
	public void recycle() throws UniversalConnectionPoolException {
		logger.finest("entering");
		m_connectionPool.recycle();
	}

	/**
	 * Operation index 4 with ACTION impact. Nothing here checks the life-cycle state first, so
	 * whether purging is allowed in the current state is up to the pool.
	 */
	public void purge() throws UniversalConnectionPoolException {
		logger.finest("entering");
		m_connectionPool.purge();
	}

	/**
	 * Operation index 0. Like the other life-cycle calls it logs only the entry message; nothing
	 * is logged on success or failure, so errors surface only through the thrown exception.
	 */
	public void start() throws UniversalConnectionPoolException {
		logger.finest("entering");
		m_connectionPool.start();
	}

	/**
	 * Operation index 1, the ACTION counterpart of start. Nothing here guards against calling stop
	 * on a pool that is not running; that decision belongs to the pool.
	 */
	public void stop() throws UniversalConnectionPoolException {
		logger.finest("entering");
		m_connectionPool.stop();
	}
	
	/**
	 * Serves both the poolName attribute (its descriptor names getName as the getMethod) and the
	 * getName operation, so the JMX attribute and the Java method have different names.
	 */
	public String getName() {
		return m_connectionPool.getName();
	}
	
	/**
	 * Renames the pool in two steps. The manager-side pool ID is updated first, and only then is
	 * the pool's own name set. Keep this order when editing: the name stored in the pool should
	 * change only after the manager side has taken it.
	 */
	public void setName(String name) throws UniversalConnectionPoolException {
		// The new name is logged as a message parameter, so it is formatted only when FINEST is
		// enabled.
		logger.log(Level.FINEST, "name: {0}", name);
		try {
			// A fresh helper is built around the same pool on every rename; no helper instance is
			// kept between calls.
			UniversalConnectionPoolManagerHelper umh = new UniversalConnectionPoolManagerHelper(
					m_connectionPool);
			// The manager-side pool ID is updated to the requested name before the pool itself is
			// renamed.
			umh.setManagerPoolID(name);
		} catch (UniversalConnectionPoolException e) {
			// Any failure from the manager step is reported as the CANNOT_SET_POOLNAME error. The
			// caught exception is not passed on as a cause, so the detail of why the manager
			// refused the name is not carried into the new exception.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_COMMONPOOLMBEAN_CANNOT_SET_POOLNAME);
		}
		// Runs only when the manager step finishes without an exception escaping the try block;
		// the pool's own setter may still reject the name with its own exception.
		m_connectionPool.setName(name);
	}

	/**
	 * Backs attribute index 1 and operation index 7, both typed as int to match this return type.
	 */
	public int getInitialPoolSize() {
		return m_connectionPool.getInitialPoolSize();
	}

	/**
	 * Logs the new value, then forwards it unchecked. This class applies no range rule, so any
	 * rejection arrives as the pool setter's UniversalConnectionPoolException. It is exposed as
	 * attribute index 1 and operation index 8.
	 */
	public void setInitialPoolSize(int initialPoolSize)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "initialPoolSize: {0}", initialPoolSize);
		m_connectionPool.setInitialPoolSize(initialPoolSize);
	}

	/**
	 * Backs attribute index 2 and getter operation index 9.
	 */
	public int getMinPoolSize() {
		return m_connectionPool.getMinPoolSize();
	}

	/**
	 * Each write goes to the pool at once. Nothing here batches or orders minimum, maximum and
	 * initial size changes, so a JMX client changing several sizes sees the pool's reaction to
	 * each write in turn.
	 */
	public void setMinPoolSize(int minPoolSize)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "minPoolSize: {0}", minPoolSize);
		m_connectionPool.setMinPoolSize(minPoolSize);
	}

	/**
	 * Backs attribute index 3 and getter operation index 11.
	 */
	public int getMaxPoolSize() {
		return m_connectionPool.getMaxPoolSize();
	}

	/**
	 * Forwarded without a check against the current minimum; any relation between the sizes is
	 * enforced, if at all, by the pool's setter. Exposed as operation index 12.
	 */
	public void setMaxPoolSize(int maxPoolSize)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "maxPoolSize: {0}", maxPoolSize);
		m_connectionPool.setMaxPoolSize(maxPoolSize);
	}

	/**
	 * Backs attribute index 4 and getter operation index 13; the value is returned in whatever
	 * units the pool uses.
	 */
	public int getInactiveConnectionTimeout() {
		return m_connectionPool.getInactiveConnectionTimeout();
	}

	/**
	 * Operation index 14. The pool's exception, if any, propagates unchanged to the caller.
	 */
	public void setInactiveConnectionTimeout(int inactiveConnectionTimeout)
			throws UniversalConnectionPoolException {
		// The trace label here is inactivityTimeout, not the parameter name, so searches of FINEST
		// logs need that spelling.
		logger.log(Level.FINEST, "inactivityTimeout: {0}", inactiveConnectionTimeout);
		m_connectionPool.setInactiveConnectionTimeout(inactiveConnectionTimeout);
	}

	/**
	 * Backs attribute index 5 and getter operation index 15.
	 */
	public int getAbandonedConnectionTimeout() {
		return m_connectionPool.getAbandonedConnectionTimeout();
	}

	/**
	 * Operation index 16; the value is logged and then forwarded without a check.
	 */
	public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "abandonedConnectionTimeout: {0}",
				abandonedConnectionTimeout);
		m_connectionPool
				.setAbandonedConnectionTimeout(abandonedConnectionTimeout);
	}

	/**
	 * Backs attribute index 6 and getter operation index 17.
	 */
	public int getConnectionWaitTimeout() {
		return m_connectionPool.getConnectionWaitTimeout();
	}

	/**
	 * Operation index 18; like the other int setters it is a one-to-one pass-through.
	 */
	public void setConnectionWaitTimeout(int connectionWaitTimeout)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "connectionWaitTimeout: {0}", connectionWaitTimeout);
		m_connectionPool.setConnectionWaitTimeout(connectionWaitTimeout);
	}

	/**
	 * Backs attribute index 7 and getter operation index 19.
	 */
	public int getTimeToLiveConnectionTimeout() {
		return m_connectionPool.getTimeToLiveConnectionTimeout();
	}

	/**
	 * Operation index 20. No unit conversion happens here, so the JMX value and the pool value are
	 * the same number.
	 */
	public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "timeToLiveConnectionTimeout: {0}",
				timeToLiveConnectionTimeout);
		m_connectionPool
				.setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
	}

	/**
	 * Backs attribute index 8 and getter operation index 21.
	 */
	public int getTimeoutCheckInterval() {
		return m_connectionPool.getTimeoutCheckInterval();
	}

	/**
	 * Operation index 22; this class does not restart or reschedule anything itself when the
	 * interval changes.
	 */
	public void setTimeoutCheckInterval(int timeoutCheckInterval)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "timeoutCheckInterval: {0}", timeoutCheckInterval);
		m_connectionPool.setTimeoutCheckInterval(timeoutCheckInterval);
	}

	/**
	 * The attribute at index 9 is declared with isIs false, so JMX reaches this value through this
	 * get-prefixed method named in its descriptor, not through an is-prefixed one.
	 */
	public boolean getValidateConnectionOnBorrow() {
		return m_connectionPool.getValidateConnectionOnBorrow();
	}

	/**
	 * The one setter here that declares no checked exception, so a failure from the pool can reach
	 * the caller only as an unchecked exception. Exposed as operation index 24 with a boolean
	 * parameter.
	 */
	public void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) {
		logger.log(Level.FINEST, "validateConnectionOnBorrow: {0}",
				validateConnectionOnBorrow);
		m_connectionPool.setValidateConnectionOnBorrow(validateConnectionOnBorrow);
	}

	/**
	 * Backs attribute index 10 and getter operation index 25.
	 */
	public int getConnectionHarvestTriggerCount() {
		return m_connectionPool.getConnectionHarvestTriggerCount();
	}

	/**
	 * Operation index 26; the trigger count is forwarded as given, with no check against
	 * connectionHarvestMaxCount.
	 */
	public void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount)
		throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "connectionHarvestTriggerCount: {0}",
				connectionHarvestTriggerCount);
		m_connectionPool.setConnectionHarvestTriggerCount(connectionHarvestTriggerCount);
	}
	
	/**
	 * Backs attribute index 11 and getter operation index 27.
	 */
	public int getConnectionHarvestMaxCount() {
		return m_connectionPool.getConnectionHarvestMaxCount();
	}

	/**
	 * Operation index 28. The trigger and maximum harvest counts are set by separate calls, so the
	 * pool sees each value as it arrives.
	 */
	public void setConnectionHarvestMaxCount(int connectionHarvestMaxCount)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "connectionHarvestMaxCount: {0}",
				connectionHarvestMaxCount);
		m_connectionPool.setConnectionHarvestMaxCount(connectionHarvestMaxCount);
	}
	
	/**
	 * The only long-valued setting; attribute index 14 and getter operation index 33 both declare
	 * type long to match.
	 */
	public long getMaxConnectionReuseTime() {
		return m_connectionPool.getMaxConnectionReuseTime();
	}

	/**
	 * Operation index 34. Its parameter is declared as long in the operation metadata; changing
	 * this signature means updating that declaration and the attribute type together.
	 */
	public void setMaxConnectionReuseTime(long maxConnectionReuseTime)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "maxConnectionReuseTime: {0}",
				maxConnectionReuseTime);
		m_connectionPool.setMaxConnectionReuseTime(maxConnectionReuseTime);
	}
	
	/**
	 * Backs attribute index 15 and getter operation index 35.
	 */
	public int getMaxConnectionReuseCount() {
		return m_connectionPool.getMaxConnectionReuseCount();
	}

	/**
	 * Operation index 36, the last slot of the operations array.
	 */
	public void setMaxConnectionReuseCount(int maxConnectionReuseCount)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "maxConnectionReuseCount: {0}",
				maxConnectionReuseCount);
		m_connectionPool.setMaxConnectionReuseCount(maxConnectionReuseCount);
	}
	
	/**
	 * Read-only: attribute index 12 is declared not writable and has no setMethod, and no setter
	 * operation exists for it. The count is read live from the pool on each call.
	 */
	public int getAvailableConnectionsCount() {
		return m_connectionPool.getAvailableConnectionsCount();
	}
	
	/**
	 * Read-only like the available count: attribute index 13 and getter operation index 30 only.
	 */
	public int getBorrowedConnectionsCount() {
		return m_connectionPool.getBorrowedConnectionsCount();
	}
	
	/**
	 * Reachable only as operation index 31 with role operation; no attribute points at it. The
	 * object returned comes from the pool as is.
	 */
	public UniversalConnectionPoolStatistics getStatistics() {
		return m_connectionPool.getStatistics();
	}

	/**
	 * Exposed only as operation index 32, not as an attribute.
	 */
	public UniversalConnectionPoolLifeCycleState getLifeCycleState() {
		return m_connectionPool.getLifeCycleState();
	}

	/**
	 * Builds the whole model MBean description for this pool. Both arguments are checked up front,
	 * then sixteen attribute infos, thirty-seven operation infos and two empty lists go into one
	 * ModelMBeanInfoSupport whose mbean descriptor carries the object name and display name.
	 * Nothing is cached: every call builds new arrays and descriptors.
	 */
	public ModelMBeanInfo getMBeanInfo(ObjectName mbeanObjName,
			String mbeanDisplayName) throws UniversalConnectionPoolException {
		logger.finest("constructing MBeanInfo");

		// Unlike the constructor, these checks throw the exception object that the handler
		// returns, so neither null check can fall through to the descriptor code.
		if (mbeanObjName == null)
			throw UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MBEAN_OBJNAME_NULL);

		if (mbeanDisplayName == null)
			throw UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MBEAN_DISPLAYNAME_NULL);

		// Stays null only until ModelMBeanInfoSupport is constructed inside the try block.
		ModelMBeanInfo modelMBeanInfo = null;
		try {
			// A model MBean's own descriptor must have descriptorType mbean, unlike the attribute
			// and operation descriptors further down.
			String descriptorType = "mbean";
			// The info is named after the UniversalConnectionPoolMBean interface, not this class,
			// matching the class field given to every operation descriptor.
			String mbeanName = UniversalConnectionPoolMBean.class.getName();
			String mbeanDescription = "UniversalConnectionPoolMBean Object";

			// Uses the name=value form of DescriptorSupport, which splits each string at its first
			// '='. For example an object name of app:type=Pool gives the string
			// name=app:type=Pool, and the name field then holds app:type=Pool intact.
			Descriptor modelMBeanDescriptor = new DescriptorSupport("name="
					+ mbeanObjName, "descriptorType=" + descriptorType,
					"displayName=" + mbeanDisplayName);

			// The helper calls run in argument order: attributes, constructors, operations,
			// notifications. A failure while building attributes therefore stops the method before
			// any operation info is built.
			modelMBeanInfo = new ModelMBeanInfoSupport(mbeanName,
					mbeanDescription, getUCPMBeanAttributes(),
					getConstructorsInfo(), getUCPMBeanOperations(),
					getNotificationsInfo());

			// Replaces the default mbean descriptor that ModelMBeanInfoSupport creates with the
			// one carrying the given object name and display name.
			modelMBeanInfo.setMBeanDescriptor(modelMBeanDescriptor);

		} catch (RuntimeOperationsException e) {
			// RuntimeOperationsException, raised by the JMX constructors or setters for invalid
			// arguments or descriptors, is mapped to the MBEANINFO error code with the original
			// exception attached.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_COMMONPOOLMBEAN_MBEANINFO_EXCEPTION, e);
		} catch (MBeanException e) {
			// setMBeanDescriptor declares MBeanException; it is mapped to a separate DESCRIPTOR
			// error code, so the two failure kinds can be told apart.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_COMMONPOOLMBEAN_DESCRIPTOR_EXCEPTION, e);
		}
		// When neither exception occurs, this is the fully built info with its mbean descriptor
		// already set.
		return modelMBeanInfo;
	}

	/**
	 * Returns an empty array, so JMX clients are offered no constructor through this metadata. The
	 * declared exception is never thrown by this body.
	 */
	private static ModelMBeanConstructorInfo[] getConstructorsInfo()
			throws UniversalConnectionPoolException {
		return new ModelMBeanConstructorInfo[0];
	}

	/**
	 * Describes the sixteen JMX attributes, one slot each, indices 0 to 15. Each descriptor sets
	 * name, descriptorType attribute, a localized displayName, and the getter and, for writable
	 * ones, setter operation names. A model MBean such as RequiredModelMBean uses those getMethod
	 * and setMethod names to find operations in the operations list, so a renamed method or a
	 * missing operation entry breaks the attribute.
	 */
	public ModelMBeanAttributeInfo[] getUCPMBeanAttributes()
			throws UniversalConnectionPoolException {
		// The size must equal the number of slots filled below; a slot left unfilled would stay
		// null in the published array.
		ModelMBeanAttributeInfo[] ucpMBeanAttributeInfo = new ModelMBeanAttributeInfo[16];

		// Logged before any descriptor is built, so the message appears even when building then
		// fails.
		logger.finest("constructing AttributesInfo");
		// Every JMX call inside this block can raise RuntimeOperationsException;
		// ModelMBeanAttributeInfo does so when the descriptor name differs from the attribute name
		// or when descriptorType is not attribute.
		try {
			// poolName
			Descriptor poolNameAttribute = new DescriptorSupport();
			// The descriptor name must equal the attribute name given to ModelMBeanAttributeInfo
			// below, poolName, not the getter's name.
			poolNameAttribute.setField("name", "poolName");
			poolNameAttribute.setField("descriptorType", "attribute");
			// Display names and descriptions are looked up by key through
			// UCPErrorHandler.findMessage, so each key used here needs an entry in its message
			// source.
			poolNameAttribute.setField("displayName", UCPErrorHandler
					.findMessage("PoolNameAttrDisplayName"));
			// Maps the poolName attribute onto getName and setName, so writing the attribute runs
			// the two-step rename in setName.
			poolNameAttribute.setField("getMethod", "getName");
			poolNameAttribute.setField("setMethod", "setName");

			// The three flags are readable, writable and isIs; the type string must match the
			// getter's return type exactly.
			ucpMBeanAttributeInfo[0] = new ModelMBeanAttributeInfo("poolName",
					"java.lang.String", UCPErrorHandler
							.findMessage("PoolNameAttrDescription"), true,
					true, false, poolNameAttribute);

			// initialPoolSize
			Descriptor initialPoolSizeAttribute = new DescriptorSupport();
			initialPoolSizeAttribute.setField("name", "initialPoolSize");
			initialPoolSizeAttribute.setField("descriptorType", "attribute");
			initialPoolSizeAttribute.setField("displayName", UCPErrorHandler
					.findMessage("InitialPoolSizeAttrDisplayName"));
			initialPoolSizeAttribute.setField("getMethod",
					"getInitialPoolSize");
			initialPoolSizeAttribute.setField("setMethod",
					"setInitialPoolSize");

			// Every int-typed attribute here declares the primitive name int, matching the getter
			// and setter signatures.
			ucpMBeanAttributeInfo[1] = new ModelMBeanAttributeInfo(
					"initialPoolSize", "int", UCPErrorHandler
							.findMessage("InitialPoolSizeAttrDescription"),
					true, true, false, initialPoolSizeAttribute);

			// minPoolSize
			Descriptor minPoolSizeAttribute = new DescriptorSupport();
			minPoolSizeAttribute.setField("name", "minPoolSize");
			minPoolSizeAttribute.setField("descriptorType", "attribute");
			minPoolSizeAttribute.setField("displayName", UCPErrorHandler
					.findMessage("MinPoolSizeAttrDisplayName"));
			minPoolSizeAttribute.setField("getMethod", "getMinPoolSize");
			minPoolSizeAttribute.setField("setMethod", "setMinPoolSize");

			// Same readable and writable pattern as the other size settings.
			ucpMBeanAttributeInfo[2] = new ModelMBeanAttributeInfo(
					"minPoolSize", "int", UCPErrorHandler
							.findMessage("MinPoolSizeAttrDescription"), true,
					true, false, minPoolSizeAttribute);

			// maxPoolSize
			Descriptor maxPoolSizeAttribute = new DescriptorSupport();
			maxPoolSizeAttribute.setField("name", "maxPoolSize");
			maxPoolSizeAttribute.setField("descriptorType", "attribute");
			maxPoolSizeAttribute.setField("displayName", UCPErrorHandler
					.findMessage("MaxPoolSizeAttrDisplayName"));
			maxPoolSizeAttribute.setField("getMethod", "getMaxPoolSize");
			maxPoolSizeAttribute.setField("setMethod", "setMaxPoolSize");

			// The order of slots in this array is independent of the operation order; only the
			// getMethod and setMethod names link the two.
			ucpMBeanAttributeInfo[3] = new ModelMBeanAttributeInfo(
					"maxPoolSize", "int", UCPErrorHandler
							.findMessage("MaxPoolSizeAttrDescription"), true,
					true, false, maxPoolSizeAttribute);

			// inactiveConnectionTimeout
			Descriptor inactiveConnectionTimeoutAttribute = new DescriptorSupport();
			// Descriptor fields are set one at a time with setField; any field name or value that
			// DescriptorSupport rejects raises the RuntimeOperationsException caught at the end.
			inactiveConnectionTimeoutAttribute.setField("name",
					"inactiveConnectionTimeout");
			inactiveConnectionTimeoutAttribute.setField("descriptorType",
					"attribute");
			inactiveConnectionTimeoutAttribute.setField("displayName",
					UCPErrorHandler
							.findMessage("InactiveConnectionTimeoutAttrDisplayName"));
			inactiveConnectionTimeoutAttribute.setField("getMethod",
					"getInactiveConnectionTimeout");
			inactiveConnectionTimeoutAttribute.setField("setMethod",
					"setInactiveConnectionTimeout");

			// The attribute name and the descriptor name field must be spelled identically, or the
			// constructor raises RuntimeOperationsException.
			ucpMBeanAttributeInfo[4] = new ModelMBeanAttributeInfo(
					"inactiveConnectionTimeout",
					"int",
					UCPErrorHandler
							.findMessage("InactiveConnectionTimeoutAttrDescription"),
					true, true, false, inactiveConnectionTimeoutAttribute);

			// abandonedConnectionTimeout
			Descriptor abandonedConnectionTimeoutAttribute = new DescriptorSupport();
			abandonedConnectionTimeoutAttribute.setField("name",
					"abandonedConnectionTimeout");
			abandonedConnectionTimeoutAttribute.setField("descriptorType",
					"attribute");
			abandonedConnectionTimeoutAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("AbandonedConnectionTimeoutAttrDisplayName"));
			abandonedConnectionTimeoutAttribute.setField("getMethod",
					"getAbandonedConnectionTimeout");
			abandonedConnectionTimeoutAttribute.setField("setMethod",
					"setAbandonedConnectionTimeout");

			// Slot 5; the getMethod and setMethod strings above must match operation indices 15
			// and 16.
			ucpMBeanAttributeInfo[5] = new ModelMBeanAttributeInfo(
					"abandonedConnectionTimeout",
					"int",
					UCPErrorHandler
							.findMessage("AbandonedConnectionTimeoutAttrDescription"),
					true, true, false, abandonedConnectionTimeoutAttribute);

			// connectionWaitTimeout
			Descriptor connectionWaitTimeoutAttribute = new DescriptorSupport();
			connectionWaitTimeoutAttribute.setField("name",
					"connectionWaitTimeout");
			connectionWaitTimeoutAttribute.setField("descriptorType",
					"attribute");
			connectionWaitTimeoutAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("ConnectionWaitTimeoutAttrDisplayName"));
			connectionWaitTimeoutAttribute.setField("getMethod",
					"getConnectionWaitTimeout");
			connectionWaitTimeoutAttribute.setField("setMethod",
					"setConnectionWaitTimeout");

			// Slot 6, linked to operations 17 and 18.
			ucpMBeanAttributeInfo[6] = new ModelMBeanAttributeInfo(
					"connectionWaitTimeout",
					"int",
					UCPErrorHandler
							.findMessage("ConnectionWaitTimeoutAttrDescription"),
					true, true, false, connectionWaitTimeoutAttribute);

			// timeToLiveConnectionTimeout
			Descriptor timeToLiveConnectionTimeoutAttribute = new DescriptorSupport();
			timeToLiveConnectionTimeoutAttribute.setField("name",
					"timeToLiveConnectionTimeout");
			timeToLiveConnectionTimeoutAttribute.setField("descriptorType",
					"attribute");
			timeToLiveConnectionTimeoutAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("TimeToLiveConnectionTimeoutAttrDisplayName"));
			timeToLiveConnectionTimeoutAttribute.setField("getMethod",
					"getTimeToLiveConnectionTimeout");
			timeToLiveConnectionTimeoutAttribute.setField("setMethod",
					"setTimeToLiveConnectionTimeout");

			// Slot 7, linked to operations 19 and 20.
			ucpMBeanAttributeInfo[7] = new ModelMBeanAttributeInfo(
					"timeToLiveConnectionTimeout",
					"int",
					UCPErrorHandler
							.findMessage("TimeToLiveConnectionTimeoutAttrDescription"),
					true, true, false, timeToLiveConnectionTimeoutAttribute);

			// timeoutCheckInterval
			Descriptor timeoutCheckIntervalAttribute = new DescriptorSupport();
			timeoutCheckIntervalAttribute.setField("name",
					"timeoutCheckInterval");
			timeoutCheckIntervalAttribute.setField("descriptorType",
					"attribute");
			timeoutCheckIntervalAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("TimeoutCheckIntervalAttrDisplayName"));
			timeoutCheckIntervalAttribute.setField("getMethod",
					"getTimeoutCheckInterval");
			timeoutCheckIntervalAttribute.setField("setMethod",
					"setTimeoutCheckInterval");

			// Slot 8, linked to operations 21 and 22.
			ucpMBeanAttributeInfo[8] = new ModelMBeanAttributeInfo(
					"timeoutCheckInterval",
					"int",
					UCPErrorHandler
							.findMessage("TimeoutCheckIntervalAttrDescription"),
					true, true, false, timeoutCheckIntervalAttribute);

			// validateConnectionOnBorrow
			Descriptor validateConnectionOnBorrowAttribute = new DescriptorSupport();
			validateConnectionOnBorrowAttribute.setField("name",
					"validateConnectionOnBorrow");
			validateConnectionOnBorrowAttribute.setField("descriptorType",
					"attribute");
			validateConnectionOnBorrowAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("ValidateConnectionOnBorrowAttrDisplayName"));
			validateConnectionOnBorrowAttribute.setField("getMethod",
					"getValidateConnectionOnBorrow");
			validateConnectionOnBorrowAttribute.setField("setMethod",
					"setValidateConnectionOnBorrow");

			// Declared with type boolean and isIs false, since the getter is named
			// getValidateConnectionOnBorrow rather than an is-prefixed name.
			ucpMBeanAttributeInfo[9] = new ModelMBeanAttributeInfo(
					"validateConnectionOnBorrow",
					"boolean",
					UCPErrorHandler
							.findMessage("ValidateConnectionOnBorrowAttrDescription"),
					true, true, false, validateConnectionOnBorrowAttribute);

			// connectionHarvestTriggerCount
			Descriptor connectionHarvestTriggerCountAttribute = new DescriptorSupport();
			connectionHarvestTriggerCountAttribute.setField("name",
					"connectionHarvestTriggerCount");
			connectionHarvestTriggerCountAttribute.setField("descriptorType",
					"attribute");
			connectionHarvestTriggerCountAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("ConnectionHarvestTriggerCountAttrDisplayName"));
			connectionHarvestTriggerCountAttribute.setField("getMethod",
					"getConnectionHarvestTriggerCount");
			connectionHarvestTriggerCountAttribute.setField("setMethod",
					"setConnectionHarvestTriggerCount");

			// Slot 10, linked to operations 25 and 26.
			ucpMBeanAttributeInfo[10] = new ModelMBeanAttributeInfo(
					"connectionHarvestTriggerCount",
					"int",
					UCPErrorHandler
							.findMessage("ConnectionHarvestTriggerCountAttrDescription"),
					true, true, false, connectionHarvestTriggerCountAttribute);

			// connectionHarvestMaxCount
			Descriptor connectionHarvestMaxCountAttribute = new DescriptorSupport();
			connectionHarvestMaxCountAttribute.setField("name",
					"connectionHarvestMaxCount");
			connectionHarvestMaxCountAttribute.setField("descriptorType",
					"attribute");
			connectionHarvestMaxCountAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("ConnectionHarvestMaxCountAttrDisplayName"));
			connectionHarvestMaxCountAttribute.setField("getMethod",
					"getConnectionHarvestMaxCount");
			connectionHarvestMaxCountAttribute.setField("setMethod",
					"setConnectionHarvestMaxCount");

			// Slot 11, linked to operations 27 and 28.
			ucpMBeanAttributeInfo[11] = new ModelMBeanAttributeInfo(
					"connectionHarvestMaxCount",
					"int",
					UCPErrorHandler
							.findMessage("ConnectionHarvestMaxCountAttrDescription"),
					true, true, false, connectionHarvestMaxCountAttribute);

			// availableConnectionsCount
			Descriptor availableConnectionsCountAttribute = new DescriptorSupport();
			// No setMethod field is set for this attribute, matching the absence of a setter
			// method and operation.
			availableConnectionsCountAttribute.setField("name",
			        "availableConnectionsCount");
			availableConnectionsCountAttribute.setField("descriptorType",
					"attribute");
			availableConnectionsCountAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("AvailableConnectionsCountAttrDisplayName"));
			availableConnectionsCountAttribute.setField("getMethod",
					"getAvailableConnectionsCount");

			// Readable true and writable false make this attribute read-only for JMX clients.
			ucpMBeanAttributeInfo[12] = new ModelMBeanAttributeInfo(
					"availableConnectionsCount",
					"int",
					UCPErrorHandler
							.findMessage("AvailableConnectionsCountAttrDescription"),
					true, false, false, availableConnectionsCountAttribute);
			
			// borrowedConnectionsCount
			Descriptor borrowedConnectionsCountAttribute = new DescriptorSupport();
			borrowedConnectionsCountAttribute.setField("name",
			        "borrowedConnectionsCount");
			borrowedConnectionsCountAttribute.setField("descriptorType",
					"attribute");
			borrowedConnectionsCountAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("BorrowedConnectionsCountAttrDisplayName"));
			borrowedConnectionsCountAttribute.setField("getMethod",
					"getBorrowedConnectionsCount");

			// Read-only like slot 12; its getMethod points at operation index 30.
			ucpMBeanAttributeInfo[13] = new ModelMBeanAttributeInfo(
					"borrowedConnectionsCount",
					"int",
					UCPErrorHandler
							.findMessage("BorrowedConnectionsCountAttrDescription"),
					true, false, false, borrowedConnectionsCountAttribute);

			// maxConnectionReuseTime
			Descriptor maxConnectionReuseTimeAttribute = new DescriptorSupport();
			maxConnectionReuseTimeAttribute.setField("name",
					"maxConnectionReuseTime");
			maxConnectionReuseTimeAttribute.setField("descriptorType",
					"attribute");
			maxConnectionReuseTimeAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("MaxConnectionReuseTimeAttrDisplayName"));
			maxConnectionReuseTimeAttribute.setField("getMethod",
					"getMaxConnectionReuseTime");
			maxConnectionReuseTimeAttribute.setField("setMethod",
					"setMaxConnectionReuseTime");

			// The one attribute typed long, matching the long getter and setter; changing either
			// signature means updating this type string.
			ucpMBeanAttributeInfo[14] = new ModelMBeanAttributeInfo(
					"maxConnectionReuseTime",
					"long",
					UCPErrorHandler
							.findMessage("MaxConnectionReuseTimeAttrDescription"),
					true, true, false, maxConnectionReuseTimeAttribute);
			
			// maxConnectionReuseCount
			Descriptor maxConnectionReuseCountAttribute = new DescriptorSupport();
			maxConnectionReuseCountAttribute.setField("name",
					"maxConnectionReuseCount");
			maxConnectionReuseCountAttribute.setField("descriptorType",
					"attribute");
			maxConnectionReuseCountAttribute
					.setField("displayName", UCPErrorHandler
							.findMessage("MaxConnectionReuseCountAttrDisplayName"));
			maxConnectionReuseCountAttribute.setField("getMethod",
					"getMaxConnectionReuseCount");
			maxConnectionReuseCountAttribute.setField("setMethod",
					"setMaxConnectionReuseCount");

			// Fills the last slot, index 15, which must stay within the array size of sixteen.
			ucpMBeanAttributeInfo[15] = new ModelMBeanAttributeInfo(
					"maxConnectionReuseCount",
					"int",
					UCPErrorHandler
							.findMessage("MaxConnectionReuseCountAttrDescription"),
					true, true, false, maxConnectionReuseCountAttribute);
			
		} catch (RuntimeOperationsException ex) {
			// Any descriptor or attribute-info failure is mapped to the ATTRINFO error code with
			// the original exception attached.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_COMMONPOOLMBEAN_ATTRINFO_EXCEPTION, ex);
		}
		// The same array is passed straight into ModelMBeanInfoSupport by getMBeanInfo.
		return ucpMBeanAttributeInfo;
	}

	/**
	 * Describes thirty-seven operations in fixed slots: five life-cycle actions, getter and setter
	 * pairs for each writable setting, getters for the two read-only counts, and the statistics
	 * and life-cycle state calls. Getters are tagged role getter with INFO impact, setters role
	 * setter with ACTION impact, and the rest role operation. Each descriptor's class field is the
	 * UniversalConnectionPoolMBean interface name, so a model MBean that honours that field
	 * resolves the method on that interface, which this class implements.
	 */
	public ModelMBeanOperationInfo[] getUCPMBeanOperations()
			throws UniversalConnectionPoolException {
		// The size must equal the count of slots filled below, indices 0 to 36.
		ModelMBeanOperationInfo[] ucpMBeanOperationInfo = new ModelMBeanOperationInfo[37];

		logger.finest("constructing OperationsInfo");
		try {
			// params
			MBeanParameterInfo[] params = null;

			String mBeanName = UniversalConnectionPoolMBean.class.getName();

			// start
			Descriptor startOperation = new DescriptorSupport();
			// Each operation descriptor's name must equal the operation name passed to
			// ModelMBeanOperationInfo, or construction raises RuntimeOperationsException.
			startOperation.setField("name", "start");
			startOperation.setField("descriptorType", "operation");
			startOperation.setField("class", mBeanName);
			// The life-cycle calls use role operation, since they neither read nor write an
			// attribute.
			startOperation.setField("role", "operation");

			// The shared params reference is null for every no-argument operation;
			// MBeanOperationInfo treats a null signature as an empty one.
			ucpMBeanOperationInfo[0] = new ModelMBeanOperationInfo("start",
					UCPErrorHandler.findMessage("StartOperationDescription"),
					params, "void", MBeanOperationInfo.ACTION, startOperation);

			// stop
			Descriptor stopOperation = new DescriptorSupport();
			stopOperation.setField("name", "stop");
			stopOperation.setField("descriptorType", "operation");
			stopOperation.setField("class", mBeanName);
			stopOperation.setField("role", "operation");

			ucpMBeanOperationInfo[1] = new ModelMBeanOperationInfo("stop",
					UCPErrorHandler.findMessage("StopOperationDescription"),
					params, "void", MBeanOperationInfo.ACTION, stopOperation);

			// refresh
			Descriptor refreshOperation = new DescriptorSupport();
			refreshOperation.setField("name", "refresh");
			refreshOperation.setField("descriptorType", "operation");
			refreshOperation.setField("class", mBeanName);
			refreshOperation.setField("role", "operation");

			ucpMBeanOperationInfo[2] = new ModelMBeanOperationInfo("refresh",
					UCPErrorHandler.findMessage("RefreshOperationDescription"),
					params, "void", MBeanOperationInfo.ACTION, refreshOperation);

			// recycle
			Descriptor recycleOperation = new DescriptorSupport();
			recycleOperation.setField("name", "recycle");
			recycleOperation.setField("descriptorType", "operation");
			recycleOperation.setField("class", mBeanName);
			recycleOperation.setField("role", "operation");

			ucpMBeanOperationInfo[3] = new ModelMBeanOperationInfo("recycle",
					UCPErrorHandler.findMessage("RecycleOperationDescription"),
					params, "void", MBeanOperationInfo.ACTION, recycleOperation);

			// purge
			Descriptor purgeOperation = new DescriptorSupport();
			purgeOperation.setField("name", "purge");
			purgeOperation.setField("descriptorType", "operation");
			purgeOperation.setField("class", mBeanName);
			purgeOperation.setField("role", "operation");

			ucpMBeanOperationInfo[4] = new ModelMBeanOperationInfo("purge",
					UCPErrorHandler.findMessage("PurgeOperationDescription"),
					params, "void", MBeanOperationInfo.ACTION, purgeOperation);

			// getName
			Descriptor getNameOperation = new DescriptorSupport();
			getNameOperation.setField("name", "getName");
			getNameOperation.setField("descriptorType", "operation");
			getNameOperation.setField("class", mBeanName);
			// Role getter marks this as the read method that the poolName attribute's getMethod
			// refers to.
			getNameOperation.setField("role", "getter");

			// INFO impact tells JMX clients this operation only reads state.
			ucpMBeanOperationInfo[5] = new ModelMBeanOperationInfo("getName",
					UCPErrorHandler.findMessage("GetNameOperationDescription"),
					params, "String", MBeanOperationInfo.INFO,
					getNameOperation);

			// setName
			Descriptor setNameOperation = new DescriptorSupport();
			setNameOperation.setField("name", "setName");
			setNameOperation.setField("descriptorType", "operation");
			setNameOperation.setField("class", mBeanName);
			setNameOperation.setField("role", "setter");
			// The description is looked up once and reused for both the operation and its
			// parameter.
			String setNameOperationDescription = UCPErrorHandler.findMessage("SetNameOperationDescription");
			// The parameter is named poolName after the attribute, while its type string must
			// match setName's String parameter.
			MBeanParameterInfo[] nameParams = { new MBeanParameterInfo("poolName", "java.lang.String", setNameOperationDescription) };
			
			// ACTION impact, since the call changes pool state.
			ucpMBeanOperationInfo[6] = new ModelMBeanOperationInfo(
					"setName", setNameOperationDescription, nameParams, "void", MBeanOperationInfo.ACTION, setNameOperation);
			
			// getInitialPoolSize
			Descriptor getInitialPoolSizeOperation = new DescriptorSupport();
			getInitialPoolSizeOperation.setField("name", "getInitialPoolSize");
			getInitialPoolSizeOperation.setField("descriptorType", "operation");
			getInitialPoolSizeOperation.setField("class", mBeanName);
			getInitialPoolSizeOperation.setField("role", "getter");

			ucpMBeanOperationInfo[7] = new ModelMBeanOperationInfo(
					"getInitialPoolSize",
					UCPErrorHandler
							.findMessage("GetInitialPoolSizeOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getInitialPoolSizeOperation);

			// setInitialPoolSize
			Descriptor setInitialPoolSizeOperation = new DescriptorSupport();
			setInitialPoolSizeOperation.setField("name", "setInitialPoolSize");
			setInitialPoolSizeOperation.setField("descriptorType", "operation");
			setInitialPoolSizeOperation.setField("class", mBeanName);
			setInitialPoolSizeOperation.setField("role", "setter");
			// Each setter follows this shape: one localized description, a one-element parameter
			// array typed to the setter's argument, then an operation info returning void.
			String setInitialPoolSizeOperationDescription = UCPErrorHandler
					.findMessage("SetInitialPoolSizeOperationDescription");
			// The parameter type, like the matching attribute's, is the setter's own "int". Keep
			// both in step with the setter's signature when changing it.
			MBeanParameterInfo[] initParams = { new MBeanParameterInfo(
					"initialPoolSize", "int",
					setInitialPoolSizeOperationDescription) };

			// Slot 8 pairs with getInitialPoolSize at slot 7; both are named by the
			// initialPoolSize attribute descriptor.
			ucpMBeanOperationInfo[8] = new ModelMBeanOperationInfo(
					"setInitialPoolSize",
					setInitialPoolSizeOperationDescription, initParams,
					"void", MBeanOperationInfo.ACTION,
					setInitialPoolSizeOperation);

			// getMinPoolSize
			Descriptor getMinPoolSizeOperation = new DescriptorSupport();
			getMinPoolSizeOperation.setField("name", "getMinPoolSize");
			getMinPoolSizeOperation.setField("descriptorType", "operation");
			getMinPoolSizeOperation.setField("class", mBeanName);
			getMinPoolSizeOperation.setField("role", "getter");

			ucpMBeanOperationInfo[9] = new ModelMBeanOperationInfo(
					"getMinPoolSize",
					UCPErrorHandler
							.findMessage("GetMinPoolSizeOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getMinPoolSizeOperation);

			// setMinPoolSize
			Descriptor setMinPoolSizeOperation = new DescriptorSupport();
			setMinPoolSizeOperation.setField("name", "setMinPoolSize");
			setMinPoolSizeOperation.setField("descriptorType", "operation");
			setMinPoolSizeOperation.setField("class", mBeanName);
			setMinPoolSizeOperation.setField("role", "setter");
			String setMinPoolSizeOperationDescription = UCPErrorHandler
					.findMessage("SetMinPoolSizeOperationDescription");
			MBeanParameterInfo[] minParams = { new MBeanParameterInfo(
					"minPoolSize", "int",
					setMinPoolSizeOperationDescription) };

			// Slot 10; its parameter array minParams is separate from the shared null params used
			// by getters.
			ucpMBeanOperationInfo[10] = new ModelMBeanOperationInfo(
					"setMinPoolSize", setMinPoolSizeOperationDescription,
					minParams, "void", MBeanOperationInfo.ACTION,
					setMinPoolSizeOperation);

			// getMaxPoolSize
			Descriptor getMaxPoolSizeOperation = new DescriptorSupport();
			getMaxPoolSizeOperation.setField("name", "getMaxPoolSize");
			getMaxPoolSizeOperation.setField("descriptorType", "operation");
			getMaxPoolSizeOperation.setField("class", mBeanName);
			getMaxPoolSizeOperation.setField("role", "getter");

			ucpMBeanOperationInfo[11] = new ModelMBeanOperationInfo(
					"getMaxPoolSize",
					UCPErrorHandler
							.findMessage("GetMaxPoolSizeOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getMaxPoolSizeOperation);

			// setMaxPoolSize
			Descriptor setMaxPoolSizeOperation = new DescriptorSupport();
			setMaxPoolSizeOperation.setField("name", "setMaxPoolSize");
			setMaxPoolSizeOperation.setField("descriptorType", "operation");
			setMaxPoolSizeOperation.setField("class", mBeanName);
			setMaxPoolSizeOperation.setField("role", "setter");
			String setMaxPoolSizeOperationDescription = UCPErrorHandler
					.findMessage("SetMaxPoolSizeOperationDescription");
			MBeanParameterInfo[] maxParams = { new MBeanParameterInfo(
					"maxPoolSize", "int",
					setMaxPoolSizeOperationDescription) };

			// Slot 12, the setter that attribute index 3 names as its setMethod.
			ucpMBeanOperationInfo[12] = new ModelMBeanOperationInfo(
					"setMaxPoolSize", setMaxPoolSizeOperationDescription,
					maxParams, "void", MBeanOperationInfo.ACTION,
					setMaxPoolSizeOperation);

			// getInactiveConnectionTimeout
			Descriptor getInactiveConnectionTimeoutOperation = new DescriptorSupport();
			getInactiveConnectionTimeoutOperation.setField("name",
					"getInactiveConnectionTimeout");
			getInactiveConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			getInactiveConnectionTimeoutOperation.setField("class", mBeanName);
			getInactiveConnectionTimeoutOperation.setField("role", "getter");

			ucpMBeanOperationInfo[13] = new ModelMBeanOperationInfo(
					"getInactiveConnectionTimeout",
					UCPErrorHandler
							.findMessage("GetInactiveConnectionTimeoutOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getInactiveConnectionTimeoutOperation);

			// setInactiveConnectionTimeout
			Descriptor setInactiveConnectionTimeoutOperation = new DescriptorSupport();
			setInactiveConnectionTimeoutOperation.setField("name",
					"setInactiveConnectionTimeout");
			setInactiveConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			setInactiveConnectionTimeoutOperation.setField("class", mBeanName);
			setInactiveConnectionTimeoutOperation.setField("role", "setter");
			String setInactiveConnectionTimeoutOperationDescription = UCPErrorHandler
					.findMessage("SetInactiveConnectionTimeoutOperationDescription");
			MBeanParameterInfo[] inactiveParams = { new MBeanParameterInfo(
					"inactiveConnectionTimeout", "int",
					setInactiveConnectionTimeoutOperationDescription) };

			// Slot 14; the parameter name matches the attribute name, not the log label used in
			// the setter.
			ucpMBeanOperationInfo[14] = new ModelMBeanOperationInfo(
					"setInactiveConnectionTimeout",
					setInactiveConnectionTimeoutOperationDescription,
					inactiveParams, "void", MBeanOperationInfo.ACTION,
					setInactiveConnectionTimeoutOperation);

			// getAbandonedConnectionTimeout
			Descriptor getAbandonedConnectionTimeoutOperation = new DescriptorSupport();
			getAbandonedConnectionTimeoutOperation.setField("name",
					"getAbandonedConnectionTimeout");
			getAbandonedConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			getAbandonedConnectionTimeoutOperation.setField("class",
					mBeanName);
			getAbandonedConnectionTimeoutOperation.setField("role", "getter");

			ucpMBeanOperationInfo[15] = new ModelMBeanOperationInfo(
					"getAbandonedConnectionTimeout",
					UCPErrorHandler
							.findMessage("GetAbandonedConnectionTimeoutOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getAbandonedConnectionTimeoutOperation);

			// setAbandonedConnectionTimeout
			Descriptor setAbandonedConnectionTimeoutOperation = new DescriptorSupport();
			setAbandonedConnectionTimeoutOperation.setField("name",
					"setAbandonedConnectionTimeout");
			setAbandonedConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			setAbandonedConnectionTimeoutOperation
					.setField("class", mBeanName);
			setAbandonedConnectionTimeoutOperation.setField("role", "setter");
			String setAbandonedConnectionTimeoutOperationDescription = UCPErrorHandler
					.findMessage("SetAbandonedConnectionTimeoutOperationDescription");
			MBeanParameterInfo[] abanParams = { new MBeanParameterInfo(
					"abandonedConnectionTimeout", "int",
					setAbandonedConnectionTimeoutOperationDescription) };

			// Slot 16, named by attribute index 5 as its setMethod.
			ucpMBeanOperationInfo[16] = new ModelMBeanOperationInfo(
					"setAbandonedConnectionTimeout",
					setAbandonedConnectionTimeoutOperationDescription,
					abanParams, "void", MBeanOperationInfo.ACTION,
					setAbandonedConnectionTimeoutOperation);

			// getConnectionWaitTimeout
			Descriptor getConnectionWaitTimeoutOperation = new DescriptorSupport();
			getConnectionWaitTimeoutOperation.setField("name",
					"getConnectionWaitTimeout");
			getConnectionWaitTimeoutOperation.setField("descriptorType",
					"operation");
			getConnectionWaitTimeoutOperation.setField("class", mBeanName);
			getConnectionWaitTimeoutOperation.setField("role", "getter");

			ucpMBeanOperationInfo[17] = new ModelMBeanOperationInfo(
					"getConnectionWaitTimeout",
					UCPErrorHandler
							.findMessage("GetConnectionWaitTimeoutOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getConnectionWaitTimeoutOperation);

			// setConnectionWaitTimeout
			Descriptor setConnectionWaitTimeoutOperation = new DescriptorSupport();
			setConnectionWaitTimeoutOperation.setField("name",
					"setConnectionWaitTimeout");
			setConnectionWaitTimeoutOperation.setField("descriptorType",
					"operation");
			setConnectionWaitTimeoutOperation.setField("class", mBeanName);
			setConnectionWaitTimeoutOperation.setField("role", "setter");
			String setConnectionWaitTimeoutOperationDescription = UCPErrorHandler
					.findMessage("SetConnectionWaitTimeoutOperationDescription");
			MBeanParameterInfo[] connParams = { new MBeanParameterInfo(
					"connectionWaitTimeout", "int",
					setConnectionWaitTimeoutOperationDescription) };

			// Slot 18, named by attribute index 6 as its setMethod.
			ucpMBeanOperationInfo[18] = new ModelMBeanOperationInfo(
					"setConnectionWaitTimeout",
					setConnectionWaitTimeoutOperationDescription, connParams,
					"void", MBeanOperationInfo.ACTION,
					setConnectionWaitTimeoutOperation);

			// getTimeToLiveConnectionTimeout
			Descriptor getTimeToLiveConnectionTimeoutOperation = new DescriptorSupport();
			getTimeToLiveConnectionTimeoutOperation.setField("name",
					"getTimeToLiveConnectionTimeout");
			getTimeToLiveConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			getTimeToLiveConnectionTimeoutOperation.setField("class",
					mBeanName);
			getTimeToLiveConnectionTimeoutOperation.setField("role", "getter");

			ucpMBeanOperationInfo[19] = new ModelMBeanOperationInfo(
					"getTimeToLiveConnectionTimeout",
					UCPErrorHandler
							.findMessage("GetTimeToLiveConnectionTimeoutOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getTimeToLiveConnectionTimeoutOperation);

			// setTimeToLiveConnectionTimeout
			Descriptor setTimeToLiveConnectionTimeoutOperation = new DescriptorSupport();
			setTimeToLiveConnectionTimeoutOperation
					.setField("name", "setTimeToLiveConnectionTimeout");
			setTimeToLiveConnectionTimeoutOperation.setField("descriptorType",
					"operation");
			setTimeToLiveConnectionTimeoutOperation.setField("class",
					mBeanName);
			setTimeToLiveConnectionTimeoutOperation.setField("role", "setter");
			String setTimeToLiveConnectionTimeoutOperationDescription = UCPErrorHandler
					.findMessage("SetTimeToLiveConnectionTimeoutOperationDescription");
			MBeanParameterInfo[] timeParams = { new MBeanParameterInfo(
					"timeToLiveConnectionTimeout", "int",
					setTimeToLiveConnectionTimeoutOperationDescription) };

			// Slot 20, named by attribute index 7 as its setMethod.
			ucpMBeanOperationInfo[20] = new ModelMBeanOperationInfo(
					"setTimeToLiveConnectionTimeout",
					setTimeToLiveConnectionTimeoutOperationDescription,
					timeParams, "void", MBeanOperationInfo.ACTION,
					setTimeToLiveConnectionTimeoutOperation);

			// getTimeoutCheckInterval
			Descriptor getTimeoutCheckIntervalOperation = new DescriptorSupport();
			getTimeoutCheckIntervalOperation
					.setField("name", "getTimeoutCheckInterval");
			getTimeoutCheckIntervalOperation.setField("descriptorType",
					"operation");
			getTimeoutCheckIntervalOperation.setField("class", mBeanName);
			getTimeoutCheckIntervalOperation.setField("role", "getter");

			ucpMBeanOperationInfo[21] = new ModelMBeanOperationInfo(
					"getTimeoutCheckInterval",
					UCPErrorHandler
							.findMessage("GetTimeoutCheckIntervalOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getTimeoutCheckIntervalOperation);

			// setTimeoutCheckInterval
			Descriptor setTimeoutCheckIntervalOperation = new DescriptorSupport();
			setTimeoutCheckIntervalOperation.setField("name",
					"setTimeoutCheckInterval");
			setTimeoutCheckIntervalOperation.setField("descriptorType",
					"operation");
			setTimeoutCheckIntervalOperation.setField("class", mBeanName);
			setTimeoutCheckIntervalOperation.setField("role", "setter");
			String setTimeoutCheckIntervalOperationDescription = UCPErrorHandler
					.findMessage("SetTimeoutCheckIntervalOperationDescription");
			MBeanParameterInfo[] timeckParams = { new MBeanParameterInfo(
					"timeoutCheckInterval", "int",
					setTimeoutCheckIntervalOperationDescription) };

			// Slot 22, named by attribute index 8 as its setMethod.
			ucpMBeanOperationInfo[22] = new ModelMBeanOperationInfo(
					"setTimeoutCheckInterval",
					setTimeoutCheckIntervalOperationDescription, timeckParams,
					"void", MBeanOperationInfo.ACTION,
					setTimeoutCheckIntervalOperation);

			// getValidateConnectionOnBorrow
			Descriptor getValidateConnectionOnBorrowOperation = new DescriptorSupport();
			getValidateConnectionOnBorrowOperation.setField("name",
					"getValidateConnectionOnBorrow");
			getValidateConnectionOnBorrowOperation.setField("descriptorType",
					"operation");
			getValidateConnectionOnBorrowOperation.setField("class", mBeanName);
			getValidateConnectionOnBorrowOperation.setField("role", "getter");

			// Declared with return type boolean to match the getter and attribute index 9.
			ucpMBeanOperationInfo[23] = new ModelMBeanOperationInfo(
					"getValidateConnectionOnBorrow",
					UCPErrorHandler
							.findMessage("GetValidateConnectionOnBorrowOperationDescription"),
					params, "boolean", MBeanOperationInfo.INFO,
					getValidateConnectionOnBorrowOperation);

			// setValidateConnectionOnBorrow
			Descriptor setValidateConnectionOnBorrowOperation = new DescriptorSupport();
			setValidateConnectionOnBorrowOperation.setField("name",
					"setValidateConnectionOnBorrow");
			setValidateConnectionOnBorrowOperation.setField("descriptorType",
					"operation");
			setValidateConnectionOnBorrowOperation
					.setField("class", mBeanName);
			setValidateConnectionOnBorrowOperation.setField("role", "setter");
			String setValidateConnectionOnBorrowOperationDescription = UCPErrorHandler
					.findMessage("SetValidateConnectionOnBorrowOperationDescription");
			// Boolean setter, so its single parameter is declared as boolean.
			MBeanParameterInfo[] validateParams = { new MBeanParameterInfo(
					"validateConnectionOnBorrow", "boolean",
					setValidateConnectionOnBorrowOperationDescription) };

			// Slot 24; this setter's Java method declares no checked exception, which the metadata
			// does not express.
			ucpMBeanOperationInfo[24] = new ModelMBeanOperationInfo(
					"setValidateConnectionOnBorrow",
					setValidateConnectionOnBorrowOperationDescription,
					validateParams, "void", MBeanOperationInfo.ACTION,
					setValidateConnectionOnBorrowOperation);

			// getConnectionHarvestTriggerCount
			Descriptor getConnectionHarvestTriggerCountOperation = new DescriptorSupport();
			getConnectionHarvestTriggerCountOperation.setField("name",
			        "getConnectionHarvestTriggerCount");
			getConnectionHarvestTriggerCountOperation.setField("descriptorType",
					"operation");
			getConnectionHarvestTriggerCountOperation.setField("class",
					mBeanName);
			getConnectionHarvestTriggerCountOperation.setField("role", "getter");

			ucpMBeanOperationInfo[25] = new ModelMBeanOperationInfo(
			        "getConnectionHarvestTriggerCount",
					UCPErrorHandler
							.findMessage("GetConnectionHarvestTriggerCountOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getConnectionHarvestTriggerCountOperation);

			// setConnectionHarvestTriggerCount
			Descriptor setConnectionHarvestTriggerCountOperation = new DescriptorSupport();
			setConnectionHarvestTriggerCountOperation.setField("name",
			        "setConnectionHarvestTriggerCount");
			setConnectionHarvestTriggerCountOperation.setField(
					"descriptorType", "operation");
			setConnectionHarvestTriggerCountOperation.setField("class",
					mBeanName);
			setConnectionHarvestTriggerCountOperation.setField("role", "setter");
			String setConnectionHarvestTriggerCountOperationDescription = UCPErrorHandler
					.findMessage("SetConnectionHarvestTriggerCountOperationDescription");
			MBeanParameterInfo[] harvestParams = { new MBeanParameterInfo(
			        "connectionHarvestTriggerCount", "int",
					setConnectionHarvestTriggerCountOperationDescription) };

			// Slot 26, named by attribute index 10 as its setMethod.
			ucpMBeanOperationInfo[26] = new ModelMBeanOperationInfo(
			        "setConnectionHarvestTriggerCount",
					setConnectionHarvestTriggerCountOperationDescription,
					harvestParams, "void", MBeanOperationInfo.ACTION,
					setConnectionHarvestTriggerCountOperation);

			// getConnectionHarvestMaxCount
			Descriptor getConnectionHarvestMaxCountOperation = new DescriptorSupport();
			getConnectionHarvestMaxCountOperation.setField("name",
			        "getConnectionHarvestMaxCount");
			getConnectionHarvestMaxCountOperation.setField(
					"descriptorType", "operation");
			getConnectionHarvestMaxCountOperation.setField("class",
					mBeanName);
			getConnectionHarvestMaxCountOperation.setField("role", "getter");

			ucpMBeanOperationInfo[27] = new ModelMBeanOperationInfo(
			        "getConnectionHarvestMaxCount",
					UCPErrorHandler
							.findMessage("GetConnectionHarvestMaxCountOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getConnectionHarvestMaxCountOperation);

			// setConnectionHarvestMaxCount
			Descriptor setConnectionHarvestMaxCountOperation = new DescriptorSupport();
			setConnectionHarvestMaxCountOperation.setField("name",
					"setConnectionHarvestMaxCount");
			setConnectionHarvestMaxCountOperation.setField(
					"descriptorType", "operation");
			setConnectionHarvestMaxCountOperation.setField("class",
					mBeanName);
			setConnectionHarvestMaxCountOperation.setField("role", "setter");
			String setConnectionHarvestMaxCountOperationDescription = UCPErrorHandler
					.findMessage("SetConnectionHarvestMaxCountOperationDescription");
			MBeanParameterInfo[] harvestMaxParams = { new MBeanParameterInfo(
					"connectionHarvestMaxCount", "int",
					setConnectionHarvestMaxCountOperationDescription) };

			// Slot 28, the last of the getter and setter pairs before the read-only counts.
			ucpMBeanOperationInfo[28] = new ModelMBeanOperationInfo(
					"setConnectionHarvestMaxCount",
					setConnectionHarvestMaxCountOperationDescription,
					harvestMaxParams, "void", MBeanOperationInfo.ACTION,
					setConnectionHarvestMaxCountOperation);

			// getAvailableConnectionsCount
			Descriptor getAvailableConnectionsCountOperation = new DescriptorSupport();
			getAvailableConnectionsCountOperation.setField("name",
                    "getAvailableConnectionsCount");
			getAvailableConnectionsCountOperation.setField(
                    "descriptorType", "operation");
			getAvailableConnectionsCountOperation.setField("class",
                    mBeanName);
			getAvailableConnectionsCountOperation.setField("role", "getter");

			// Slot 29 has no setter partner, since the available count is read-only.
			ucpMBeanOperationInfo[29] = new ModelMBeanOperationInfo(
					"getAvailableConnectionsCount",
                    UCPErrorHandler
							.findMessage("GetAvailableConnectionsCountOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
                    getAvailableConnectionsCountOperation);

			// getBorrowedConnectionsCount
			Descriptor getBorrowedConnectionsCountOperation = new DescriptorSupport();
			getBorrowedConnectionsCountOperation.setField("name",
					"getBorrowedConnectionsCount");
			getBorrowedConnectionsCountOperation.setField(
					"descriptorType", "operation");
			getBorrowedConnectionsCountOperation.setField("class",
					mBeanName);
			getBorrowedConnectionsCountOperation.setField("role", "getter");

			// Slot 30, the getter named by read-only attribute index 13.
			ucpMBeanOperationInfo[30] = new ModelMBeanOperationInfo(
					"getBorrowedConnectionsCount",
					UCPErrorHandler
							.findMessage("GetBorrowedConnectionsCountOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getBorrowedConnectionsCountOperation);
			
			// getStatistics
			Descriptor getStatisticsOperation = new DescriptorSupport();
			getStatisticsOperation.setField("name", "getStatistics");
			getStatisticsOperation.setField("descriptorType", "operation");
			getStatisticsOperation.setField("class", mBeanName);
			// Tagged role operation rather than getter, since no attribute names it as its
			// getMethod.
			getStatisticsOperation.setField("role", "operation");

			// Declared with ACTION impact and an unqualified return type name; JMX clients see
			// only these strings and cannot infer a read-only call from them.
			ucpMBeanOperationInfo[31] = new ModelMBeanOperationInfo(
					"getStatistics",
					UCPErrorHandler
							.findMessage("GetStatisticsOperationDescription"),
					params, "UniversalConnectionPoolStatistics",
					MBeanOperationInfo.ACTION, getStatisticsOperation);

			// getLifeCycleState
			Descriptor getLifeCycleStateOperation = new DescriptorSupport();
			getLifeCycleStateOperation.setField("name", "getLifeCycleState");
			getLifeCycleStateOperation.setField("descriptorType", "operation");
			getLifeCycleStateOperation.setField("class", mBeanName);
			getLifeCycleStateOperation.setField("role", "operation");

			// Same handling as getStatistics: role operation, ACTION impact, and no attribute
			// bound to it.
			ucpMBeanOperationInfo[32] = new ModelMBeanOperationInfo(
					"getLifeCycleState",
					UCPErrorHandler
							.findMessage("GetLifeCycleStateOperationDescription"),
					params, "UniversalConnectionPoolLifeCycleState",
					MBeanOperationInfo.ACTION, getLifeCycleStateOperation);
			
			// getMaxConnectionReuseTime
			Descriptor getMaxConnectionReuseTimeOperation = new DescriptorSupport();
			getMaxConnectionReuseTimeOperation.setField("name",
					"getMaxConnectionReuseTime");
			getMaxConnectionReuseTimeOperation.setField("descriptorType",
					"operation");
			getMaxConnectionReuseTimeOperation.setField("class", mBeanName);
			getMaxConnectionReuseTimeOperation.setField("role", "getter");

			// Return type long, consistent with attribute index 14.
			ucpMBeanOperationInfo[33] = new ModelMBeanOperationInfo(
					"getMaxConnectionReuseTime",
					UCPErrorHandler
							.findMessage("GetMaxConnectionReuseTimeOperationDescription"),
					params, "long", MBeanOperationInfo.INFO,
					getMaxConnectionReuseTimeOperation);

			// setMaxConnectionReuseTime
			Descriptor setMaxConnectionReuseTimeOperation = new DescriptorSupport();
			setMaxConnectionReuseTimeOperation.setField("name",
					"setMaxConnectionReuseTime");
			setMaxConnectionReuseTimeOperation.setField("descriptorType",
					"operation");
			setMaxConnectionReuseTimeOperation
					.setField("class", mBeanName);
			setMaxConnectionReuseTimeOperation.setField("role", "setter");
			String setMaxConnectionReuseTimeOperationDescription = UCPErrorHandler
					.findMessage("SetMaxConnectionReuseTimeOperationDescription");
			// The long-valued setter, so its parameter is declared as long.
			MBeanParameterInfo[] maxConnectionReuseParams = { new MBeanParameterInfo(
					"maxConnectionReuseTime", "long",
					setMaxConnectionReuseTimeOperationDescription) };

			// Slot 34; its long parameter type must stay in step with setMaxConnectionReuseTime.
			ucpMBeanOperationInfo[34] = new ModelMBeanOperationInfo(
					"setMaxConnectionReuseTime",
					setMaxConnectionReuseTimeOperationDescription,
					maxConnectionReuseParams, "void", MBeanOperationInfo.ACTION,
					setMaxConnectionReuseTimeOperation);
			
			// getMaxConnectionReuseCount
			Descriptor getMaxConnectionReuseCountOperation = new DescriptorSupport();
			getMaxConnectionReuseCountOperation.setField("name",
					"getMaxConnectionReuseCount");
			getMaxConnectionReuseCountOperation.setField("descriptorType",
					"operation");
			getMaxConnectionReuseCountOperation.setField("class", mBeanName);
			getMaxConnectionReuseCountOperation.setField("role", "getter");

			ucpMBeanOperationInfo[35] = new ModelMBeanOperationInfo(
					"getMaxConnectionReuseCount",
					UCPErrorHandler
							.findMessage("GetMaxConnectionReuseCountOperationDescription"),
					params, "int", MBeanOperationInfo.INFO,
					getMaxConnectionReuseCountOperation);

			// setMaxConnectionReuseCount
			Descriptor setMaxConnectionReuseCountOperation = new DescriptorSupport();
			setMaxConnectionReuseCountOperation.setField("name",
					"setMaxConnectionReuseCount");
			setMaxConnectionReuseCountOperation.setField("descriptorType",
					"operation");
			setMaxConnectionReuseCountOperation
					.setField("class", mBeanName);
			setMaxConnectionReuseCountOperation.setField("role", "setter");
			String setMaxConnectionReuseCountOperationDescription = UCPErrorHandler
					.findMessage("SetMaxConnectionReuseCountOperationDescription");
			MBeanParameterInfo[] maxConnectionReuseCountParams = { new MBeanParameterInfo(
					"maxConnectionReuseCount", "int",
					setMaxConnectionReuseCountOperationDescription) };

			// Fills slot 36, the final entry; adding an operation requires raising the array size
			// above.
			ucpMBeanOperationInfo[36] = new ModelMBeanOperationInfo(
					"setMaxConnectionReuseCount",
					setMaxConnectionReuseCountOperationDescription,
					maxConnectionReuseCountParams, "void", MBeanOperationInfo.ACTION,
					setMaxConnectionReuseCountOperation);
			
		} catch (RuntimeOperationsException e) {
			// Failures while building operation infos are mapped to the OPERINFO error code with
			// the original exception attached.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_COMMONPOOLMBEAN_OPERINFO_EXCEPTION, e);
		}
		// Passed directly into ModelMBeanInfoSupport by getMBeanInfo.
		return ucpMBeanOperationInfo;
	}

	/**
	 * Returns an empty array, so the model MBean info declares no notifications. The declared
	 * exception is never thrown by this body.
	 */
	private static ModelMBeanNotificationInfo[] getNotificationsInfo()
			throws UniversalConnectionPoolException {
		return new ModelMBeanNotificationInfo[0];
	}
}
