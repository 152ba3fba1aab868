/*
 * Exposes a JDBC connection pool to JMX as a model MBean. The constructor accepts a
 * UniversalConnectionPool and keeps it as a JDBCConnectionPool. When the pool is also an
 * OracleJDBCConnectionPool, it keeps a second reference of that type. The public get/set pairs are
 * the attribute accessors a management client reaches: most forward straight to the pool,
 * maxIdleTime and propertyCycle map to timeout settings inherited from
 * UniversalConnectionPoolMBeanBase, and the ONS pair works only with an Oracle pool. getMBeanInfo
 * builds the metadata on each call by taking the base class's first 16 attribute and 37 operation
 * entries, appending the JDBC-specific ones, and adding constructor info and an empty notification
 * list.
 */
package oracle.repackaged.ucp.admin;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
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
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.oracle.OracleJDBCConnectionPool;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * JDBCUniversalConnectionPoolMBeanImpl is the Models Management Bean
 * implementation of the JDBCUniversalConnectionPool interface. It defines and
 * manages the Attributes, Operations and Notifications for the
 * JDBCUniversalConnectionPool interface
 */
public class JDBCUniversalConnectionPoolMBeanImpl extends UniversalConnectionPoolMBeanBase {
  // Generic UCP logger.
  private static final Logger logger =
          UCPLoggerFactory.createLogger(JDBCUniversalConnectionPoolMBeanImpl.class.getCanonicalName());
  /**
   * Generic JDBC Connection pool.
   */
  private JDBCConnectionPool m_genericJDBCConnectionPool = null;
  /**
   * Oracle JDBC Connection pool.
   */
  private OracleJDBCConnectionPool m_oracleJDBCConnectionPool = null;

  /**
   * JDBCUniversalConnectionPoolMBeanImpl constructor.
   * @param connectionPool
   *          Universal Connection pool.
   * @throws UniversalConnectionPoolException
   *           Universal Connection Pool exceptions.
   */
  public JDBCUniversalConnectionPoolMBeanImpl(final UniversalConnectionPool connectionPool)
		  throws UniversalConnectionPoolException {
	  // Pass the connection pool to the base class.
	  super(connectionPool);
	  // Only JDBC pools are accepted, and such a pool is then used as a JDBCConnectionPool for every
	  // attribute call in this class. Any other pool type fails construction, so
	  // m_genericJDBCConnectionPool is never null once an instance exists.
	  if (connectionPool instanceof JDBCConnectionPool) {
		  // The cast cannot fail here because of the instanceof test. An Oracle pool also passes
		  // that test, so it is kept in this field as well.
		  m_genericJDBCConnectionPool = (JDBCConnectionPool) connectionPool;
		  // Set m_oracleJDBCConnectionPool if it is Oracle JDBC UCP.
		  if (connectionPool instanceof OracleJDBCConnectionPool) {
			  // In that case both fields hold the same object. For any other JDBC pool this field
			  // stays null, and the ONS accessors use that null to detect the unsupported case.
			  m_oracleJDBCConnectionPool = (OracleJDBCConnectionPool)connectionPool;
		  }

	  } else {
		  /*
		   * Throw Exception: UCPErrorHandler.
		   * Not supported connection pool type.
		   */
		  UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_INSTANCE);
	  }

  }


  /**
   * setSQLForValidateConnection() Attribute method.
   * Set the sqlForValidateConnection property.
   * @param SQLString
   *        A string of SQL statements.
   * @throws SQLException
   */
  public void setSQLForValidateConnection(final String SQLString) throws SQLException {
    // The argument is logged at FINEST before the null check, so a rejected null call still leaves
    // a log line showing the value.
    logger.log(Level.FINEST, "SQLString: {0}", SQLString);
    //  If the SQL string is null, throw an exception.
    if (SQLString == null) {
    	// Only null is rejected here, with an SQLException built from SQL_STRING_NULL. An empty or
    	// otherwise odd string is passed on unchecked, and the pool decides whether to accept it.
    	throw UCPErrorHandler
        .newSQLException
        (UCPErrorHandler.SQL_STRING_NULL);
    }
    // The bean keeps no field for this value. The pool stores it, and the getter below reads it
    // back from the pool.
    m_genericJDBCConnectionPool.setSQLForValidateConnection(SQLString);

  }

  /**
   * getSQLForValidateConnection() Attribute method.
   * Retrieve the value of sqlForValidateConnection.
   * @return sqlForValidateConnection The value of "sqlForValidateConnection".
   */
  public String getSQLForValidateConnection() {
    // Read from the pool on every call, so a change made to the pool outside JMX shows up here
    // too.
    return m_genericJDBCConnectionPool.getSQLForValidateConnection();
  }

  /**
   * setMaxStatements() Attribute method.
   * Set the value of maxStatements.
   * @param maxStatements
   *        The maximum number of prepared statements created per pooled
   *        connection.
   * @throws SQLException
   */
  public void setMaxStatements(final int maxStatements) throws SQLException {
    logger.log(Level.FINEST, "maxStatements: {0}", maxStatements);
    // No range check is done in this bean. Any int, including zero or a negative value, reaches
    // the pool, which decides validity and may raise the declared SQLException.
    m_genericJDBCConnectionPool.setMaxStatements(maxStatements);

  }

  /**
   * getMaxStatements() Attribute method.
   * Retrieve the value of maxStatements.
   * @return The value of maxStatements.
   */
  public int getMaxStatements() {
    return m_genericJDBCConnectionPool.getMaxStatements();
  }

  /**
   * setMaxIdleTime() Attribute method.
   * Set the maxIdleTime.
   * The same as setInactiveConnectionTimeout.
   * @param idleTime The value of maximum idle time.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  public void setMaxIdleTime(final int idleTime) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "idleTime: {0}", idleTime);
    // maxIdleTime has no storage of its own; it writes the inactive connection timeout inherited
    // from the base class. Setting maxIdleTime to 300 therefore changes what
    // getInactiveConnectionTimeout returns, and the reverse holds as well.
    setInactiveConnectionTimeout(idleTime);

  }

  /**
   * getMaxIdleTime() Attribute method.
   * The same as getInactiveConnectionTimeout.
   * @return maxIdleTime.
   */
  public int getMaxIdleTime() {
    // Returns the inherited inactive connection timeout, so the maxIdleTime and inactive
    // connection timeout readings always agree.
    return getInactiveConnectionTimeout();
  }

  /**
   * setPropertyCycle() Attribute method.
   * Set the time delay.
   * The same as setTimeoutCheckInterval.
   * @param propertyCycle
   *        The timeout check interval, in seconds.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  public void setPropertyCycle(final int propertyCycle)
		  throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "propertyCycle: {0}", propertyCycle);
    // propertyCycle works the same way. The value goes to the inherited timeout check interval,
    // and getPropertyCycle reads it back from there.
    setTimeoutCheckInterval(propertyCycle);

  }

  /**
   * getPropertyCycle() Attribute method.
   * The same as getTimeoutCheckInterval.
   * @return The time delay, as indicated in setPropertyCycle().
   */
  public int getPropertyCycle() {
    // Reads the same inherited setting that setPropertyCycle writes, so no separate propertyCycle
    // value exists to drift out of step.
    return getTimeoutCheckInterval();
  }

  /**
   * setFastConnectionFailoverEnabled() Attribute method.
   * Enable or disable ONS to add or remove service members dynamically.
   * @param failoverEnabled
   *        FailoverEnabled flag value.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  public void setFastConnectionFailoverEnabled(final boolean failoverEnabled)
		  throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "failoverEnabled: {0}", failoverEnabled);
    // The JMX attribute is named failoverEnabled, and its accessors carry the longer
    // FastConnectionFailoverEnabled name. The pool's own property is failoverEnabled, and the
    // attribute descriptor built further down maps one name to the other.
    m_genericJDBCConnectionPool.setFailoverEnabled(failoverEnabled);

  }

  /**
   * getFastConnectionFailoverEnabled() Attribute method.
   * Retrieve the value of "failoverEnabled".
   * @return The state of the "failoverEnabled" flag, true or false, enabled or disabled.
   */
  public boolean getFastConnectionFailoverEnabled() {
    return m_genericJDBCConnectionPool.isFailoverEnabled();
  }


  /**
   * setONSConfiguration() Attribute method.
   * Set the ONS configuration.
   * @param onsConfigStr
   *        The ONS configuration string.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  public void setONSConfiguration(final String onsConfigStr)
		  throws UniversalConnectionPoolException {

    // The configuration string is logged only in the form returned by
    // Util.maskONSConfigurationString, not as passed in.
    logger.log(Level.FINEST, "onsConfigStr: {0}",
        Util.maskONSConfigurationString(onsConfigStr));
    // Set the ONS Configuration String to the Connection Pool.
    if (m_oracleJDBCConnectionPool != null) {
      // Only an Oracle pool holds an ONS configuration. The string, null included, is handed over
      // as is, with no check in this method.
      m_oracleJDBCConnectionPool.setONSConfiguration(onsConfigStr);
    } else {
      // The onsConfiguration is not supported, throw an exception.
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_ORACLEPOOL_NULL);
    }
  }

  /**
   * getONSConfiguration() Attribute method.
   * Retrieve the ONS configuration.
   * @return The ONS configuration.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  public String getONSConfiguration() throws UniversalConnectionPoolException {
    // Stays null unless an Oracle pool is present to supply a value.
    String onsConfigString = null;
    // Retrieve the ONS Configuration String.
    if (m_oracleJDBCConnectionPool != null) {
      // Read from the Oracle pool on every call, so the result reflects the pool's current
      // configuration.
      onsConfigString = m_oracleJDBCConnectionPool.getONSConfiguration();
    } else {
      // The onsConfiguration is not supported, throw an exception.
    	  UCPErrorHandler.throwUniversalConnectionPoolException(
          UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_ORACLEPOOL_NULL);
    }
    return onsConfigString;
  }

  /**
   * getMBeanInfo() method.
   * Retrieve the ModelMBeanInfo.
   * This is the overriding of getMBeanInfo() in the base class.
   * @param mbeanObjName
   *        The mBean object name.
   * @param mbeanDisplayName
   *        The name used to identify the mBean to a human user.
   * @return jdbcPoolMBeanInfo
   *          Instance of ModelMBeanInfo.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  @Override
  public ModelMBeanInfo getMBeanInfo(final ObjectName mbeanObjName,
      final String mbeanDisplayName) throws UniversalConnectionPoolException {
    logger.finest("constructing MBeanInfo");
    // Both arguments are checked before any metadata is built. Each null gets its own error code,
    // object name or display name, so a caller can tell which one was missing.
    if (mbeanObjName == null) {
      // Invalid object name of the JDBC MBean.
    	  throw UCPErrorHandler.newUniversalConnectionPoolException(
          UCPErrorHandler.UCP_ADMIN_MBEAN_OBJNAME_NULL);
    }
    if (mbeanDisplayName == null) {
      // Invalid display name of the JDBC MBean.
    	  throw UCPErrorHandler.newUniversalConnectionPoolException(
          UCPErrorHandler.UCP_ADMIN_MBEAN_DISPLAYNAME_NULL);
    }
    ModelMBeanInfo jdbcPoolMBeanInfo = null;
    try {
      // The MBean-level descriptor given to setMBeanDescriptor must have descriptorType "mbean"
      // for ModelMBeanInfoSupport to accept it.
      final String descriptorType = "mbean";
      final String mbeanName =
    	  "oracle.repackaged.ucp.admin.JDBCUniversalConnectionPoolMBeanImpl";
      final String mbeanDescription = "JDBCUniversalConnectionPoolMBeanImpl Object";
      // Each argument is a "field=value" pair. The ObjectName enters through string concatenation,
      // that is, in its toString form.
      Descriptor modelMBeanDescriptor =
          new DescriptorSupport("name=" + mbeanObjName, "descriptorType="
              + descriptorType, "displayName=" + mbeanDisplayName);
      // The helper calls run in argument order: attributes, constructors, operations,
      // notifications. Each of the first three reports its own error code if building its array
      // fails.
      jdbcPoolMBeanInfo =
          new ModelMBeanInfoSupport(mbeanName, mbeanDescription,
              getJDBCPoolAttributesInfo(), getConstructorsInfo(),
              getJDBCPoolOperationsInfo(), getNotificationsInfo());
      // The descriptor is attached after construction so that it carries the caller's object name
      // and display name. A descriptor rejected here surfaces as RuntimeOperationsException or
      // MBeanException.
      jdbcPoolMBeanInfo.setMBeanDescriptor(modelMBeanDescriptor);
    } catch (RuntimeOperationsException e) {
      // The two JMX exception types map to distinct UCP error codes, and the JMX exception is
      // passed along as the cause.
      UCPErrorHandler.throwUniversalConnectionPoolException(
          UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_MBEANINFO_EXCEPTION, e);
    } catch (MBeanException e) {
      UCPErrorHandler.throwUniversalConnectionPoolException(
          UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_DESCRIPTOR_EXCEPTION, e);
    }

    // Nothing is cached, so every call rebuilds all descriptors and info arrays from scratch.
    return jdbcPoolMBeanInfo;
  }

  /**
   * getConstructorsInfo() helper method.
   * @return Constructor information of the JDBCUniversalConnectionPoolMBeanImpl class.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  private static ModelMBeanConstructorInfo[] getConstructorsInfo() throws UniversalConnectionPoolException {
    // One slot, matching the single public constructor this class declares.
    final ModelMBeanConstructorInfo[] jdbcPoolConstructorsInfo =
        new ModelMBeanConstructorInfo[1];
    logger.finest("constructing ConstructorsInfo");
    try {
      Class mBeanClass = JDBCUniversalConnectionPoolMBeanImpl.class;
      // getConstructors returns public constructors in no particular order. Index 0 below is well
      // defined only because this class declares exactly one; a second public constructor would
      // make the choice arbitrary.
      Constructor[] constructors = mBeanClass.getConstructors();
      Descriptor jdbcPoolConstructor = new DescriptorSupport();
      jdbcPoolConstructor.setField("name",
    		  "oracle.repackaged.ucp.admin.JDBCUniversalConnectionPoolMBeanImpl");
      // Under the model MBean convention, a constructor descriptor has descriptorType "operation"
      // and role "constructor". Its name field holds the fully qualified class name.
      jdbcPoolConstructor.setField("descriptorType", "operation");
      jdbcPoolConstructor.setField("role", "constructor");
      // The description text comes from UCPErrorHandler's message lookup by key, as do all display
      // names and descriptions in this class.
      jdbcPoolConstructorsInfo[0] =
          new ModelMBeanConstructorInfo(UCPErrorHandler
              .findMessage("JDBCMBeanConstructorDescription"),
              constructors[0], jdbcPoolConstructor);

    } catch (RuntimeOperationsException ex) {
      UCPErrorHandler.throwUniversalConnectionPoolException
      (UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_CONINFO_EXCEPTION,	ex);
    }
    return jdbcPoolConstructorsInfo;
  }

  /**
   * Dynamically constructs the Attributes arrays.
   * @return jdbcPoolAttributesInfo - Array of JDBCUniversalConnectionPoolMBeanImpl attributes.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  private ModelMBeanAttributeInfo[] getJDBCPoolAttributesInfo() throws UniversalConnectionPoolException {

    // 22 slots: the 16 entries taken from the base class plus the 6 JDBC attributes placed at
    // indexes 16 to 21.
    final ModelMBeanAttributeInfo[] jdbcPoolAttributesInfo =
        new ModelMBeanAttributeInfo[22];
    logger.finest("constructing AttributesInfo");
    try {
      ModelMBeanAttributeInfo[] universalPoolAttributesInfo =
          getUCPMBeanAttributes();
      // Copies exactly the first 16 base entries, and any base entries past index 15 are dropped.
      // If the base array holds fewer than 16, arraycopy throws an IndexOutOfBoundsException,
      // which the RuntimeOperationsException handler below does not catch.
      System.arraycopy(universalPoolAttributesInfo, 0,
          jdbcPoolAttributesInfo, 0, 16);

      // Each attribute is described in two parts. The descriptor carries the name, display name
      // and getMethod/setMethod names the model MBean uses to dispatch reads and writes.
      // ModelMBeanAttributeInfo carries the type and access flags.
      Descriptor sqlForValidateConnectionAttribute = new DescriptorSupport();
      sqlForValidateConnectionAttribute.setField("name",
          "SQLForValidateConnection");
      sqlForValidateConnectionAttribute.setField("descriptorType",
          "attribute");
      sqlForValidateConnectionAttribute.setField("displayName",
          UCPErrorHandler.findMessage
          ("SQLForValidateConnectionAttrDisplayName"));
      // getMethod and setMethod must name the public accessors exactly, and
      // getJDBCPoolOperationsInfo registers a matching operation for each. Renaming an accessor
      // means updating both places.
      sqlForValidateConnectionAttribute.setField("getMethod",
          "getSQLForValidateConnection");
      sqlForValidateConnectionAttribute.setField("setMethod",
          "setSQLForValidateConnection");
      // The three flags mean readable, writable, and not an "is"-style getter. All six JDBC
      // attributes use true, true, false.
      jdbcPoolAttributesInfo[16] =
          new ModelMBeanAttributeInfo("SQLForValidateConnection",
              "java.lang.String",
              UCPErrorHandler.findMessage("SQLForValidateConnectionAttrDescription"), true,
              true, false, sqlForValidateConnectionAttribute);

      Descriptor maxStatementsAttribute = new DescriptorSupport();
      // Clients address attributes by this exact string, case included, so "maxStatements" and the
      // upper-case "SQLForValidateConnection" above must be used as written.
      maxStatementsAttribute.setField("name", "maxStatements");
      maxStatementsAttribute.setField("descriptorType",	"attribute");
      maxStatementsAttribute.setField("displayName", UCPErrorHandler
          .findMessage("MaxStatementsAttrDisplayName"));
      maxStatementsAttribute.setField("getMethod", "getMaxStatements");
      maxStatementsAttribute.setField("setMethod", "setMaxStatements");
      jdbcPoolAttributesInfo[17] =
          new ModelMBeanAttributeInfo("maxStatements", "int", UCPErrorHandler
              .findMessage("MaxStatementsAttrDescription"), true, true, false,
              maxStatementsAttribute);

      Descriptor maxIdleTimeAttribute = new DescriptorSupport();
      // maxIdleTime and propertyCycle are published as attributes of their own, even though their
      // accessors read and write inherited timeout settings.
      maxIdleTimeAttribute.setField("name", "maxIdleTime");
      maxIdleTimeAttribute.setField("descriptorType", "attribute");
      maxIdleTimeAttribute.setField("displayName", UCPErrorHandler
          .findMessage("MaxIdleTimeAttrDisplayName"));
      maxIdleTimeAttribute.setField("getMethod", "getMaxIdleTime");
      maxIdleTimeAttribute.setField("setMethod", "setMaxIdleTime");
      jdbcPoolAttributesInfo[18] =
          new ModelMBeanAttributeInfo("maxIdleTime", "int", UCPErrorHandler
              .findMessage("MaxIdleTimeAttrDescription"), true, true, false,
              maxIdleTimeAttribute);

      Descriptor propertyCycleAttribute = new DescriptorSupport();
      propertyCycleAttribute.setField("name", "propertyCycle");
      propertyCycleAttribute.setField("descriptorType", "attribute");
      propertyCycleAttribute.setField("displayName", UCPErrorHandler
          .findMessage("PropertyCycleAttrDisplayName"));
      propertyCycleAttribute.setField("getMethod", "getPropertyCycle");
      propertyCycleAttribute.setField("setMethod", "setPropertyCycle");
      jdbcPoolAttributesInfo[19] =
          new ModelMBeanAttributeInfo("propertyCycle", "int", UCPErrorHandler
              .findMessage("PropertyCycleAttrDescription"), true, true, false,
              propertyCycleAttribute);

      Descriptor failoverEnabledAttribute = new DescriptorSupport();
      failoverEnabledAttribute.setField("name", "failoverEnabled");
      failoverEnabledAttribute.setField("descriptorType", "attribute");
      failoverEnabledAttribute.setField("displayName", UCPErrorHandler
          .findMessage("FailoverEnabledAttrDisplayName"));
      failoverEnabledAttribute.setField("getMethod",
          "getFastConnectionFailoverEnabled");
      failoverEnabledAttribute.setField("setMethod",
          "setFastConnectionFailoverEnabled");
      // failoverEnabled is a boolean, but the is-getter flag stays false because its getter is
      // named getFastConnectionFailoverEnabled.
      jdbcPoolAttributesInfo[20] =
          new ModelMBeanAttributeInfo("failoverEnabled", "boolean",
				  UCPErrorHandler.findMessage("FailoverEnabledAttrDescription"),
              true, true, false, failoverEnabledAttribute);

      Descriptor onsConfigurationAttribute = new DescriptorSupport();
      onsConfigurationAttribute.setField("name", "onsConfiguration");
      onsConfigurationAttribute.setField("descriptorType", "attribute");
      onsConfigurationAttribute.setField("displayName", UCPErrorHandler
          .findMessage("ONSConfigurationAttrDisplayName"));
      onsConfigurationAttribute.setField("getMethod", "getONSConfiguration");
      onsConfigurationAttribute.setField("setMethod", "setONSConfiguration");
      // Declared readable and writable for every pool. On a non-Oracle pool, the error comes only
      // when a client actually invokes one of the accessors.
      jdbcPoolAttributesInfo[21] =
          new ModelMBeanAttributeInfo("onsConfiguration", "java.lang.String",
          UCPErrorHandler.findMessage("ONSConfigurationAttrDescription"),
          true, true,
              false, onsConfigurationAttribute);

    } catch (RuntimeOperationsException ex) {
      // Only RuntimeOperationsException, which the JMX info constructors and setField raise for
      // invalid arguments, is turned into UCP_ADMIN_JDBCPOOLMBEAN_ATTRINFO_EXCEPTION.
      UCPErrorHandler.throwUniversalConnectionPoolException
      (UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_ATTRINFO_EXCEPTION, ex);

    }
    return jdbcPoolAttributesInfo;
  }

  /**
   * Dynamically constructs the operations arrays.
   * @return jdbcPoolOperationsInfo - Array of JDBCUniversalConnectionPoolMBeanImpl operations.
   * @throws UniversalConnectionPoolException Universal Connection Pool exceptions.
   */
  private ModelMBeanOperationInfo[] getJDBCPoolOperationsInfo()
      throws UniversalConnectionPoolException {

    // 49 slots: the 37 base operations plus 12 JDBC ones. Each of the six attributes gets a getter
    // and a setter, filling indexes 37 to 48 in get/set pairs.
    final ModelMBeanOperationInfo[] jdbcPoolOperationsInfo =
        new ModelMBeanOperationInfo[49];
    logger.finest("constructing OperationsInfo");
    try {
      ModelMBeanOperationInfo[] universalPoolOperationsInfo =
          getUCPMBeanOperations();
      // As with attributes, the base array must hold at least 37 entries, and only the first 37
      // are kept.
      System.arraycopy(universalPoolOperationsInfo, 0,
          jdbcPoolOperationsInfo, 0, 37);
      // MBeanOperationInfo treats a null signature the same as an empty parameter list, so every
      // getter below is declared with no arguments.
      MBeanParameterInfo[] params = null;
      // Stored as the "class" field of each operation descriptor, naming the class that declares
      // the operation's method.
      String mBeanName =
    	  "oracle.repackaged.ucp.admin.JDBCUniversalConnectionPoolMBeanImpl";
      Descriptor getSQLForValidateConnectionOperation =
          new DescriptorSupport();
      getSQLForValidateConnectionOperation.setField("name",
          "getSQLForValidateConnection");
      getSQLForValidateConnectionOperation.setField("descriptorType",
          "operation");
      getSQLForValidateConnectionOperation.setField("class", mBeanName);
      // Getters use role "getter" with impact INFO. Setters use role "setter" with impact ACTION.
      getSQLForValidateConnectionOperation.setField("role", "getter");
      jdbcPoolOperationsInfo[37] =
          new ModelMBeanOperationInfo("getSQLForValidateConnection",
              UCPErrorHandler
                  .findMessage("GetSQLForValidateConnectionOperationDescription"), params,
              "String", MBeanOperationInfo.INFO, getSQLForValidateConnectionOperation);

      Descriptor setSQLForValidateConnectionOperation =
          new DescriptorSupport();
      setSQLForValidateConnectionOperation.setField("name",
          "setSQLForValidateConnection");
      setSQLForValidateConnectionOperation.setField("descriptorType",
          "operation");
      setSQLForValidateConnectionOperation.setField("class", mBeanName);
      setSQLForValidateConnectionOperation.setField("role", "setter");
      String setSQLForValidateConnectionOperationDescription =
          UCPErrorHandler
              .findMessage("SetSQLForValidateConnectionOperationDescription");
      // The parameter's type string must match the setter's Java parameter type, because the model
      // MBean resolves the method by name and signature.
      MBeanParameterInfo[] sqlForValidateConnectionParams =
          { new MBeanParameterInfo("SQLForValidateConnection",
              "java.lang.String",
              setSQLForValidateConnectionOperationDescription) };
      jdbcPoolOperationsInfo[38] =
          new ModelMBeanOperationInfo("setSQLForValidateConnection",
            setSQLForValidateConnectionOperationDescription,
              sqlForValidateConnectionParams, "void", MBeanOperationInfo.ACTION,
              setSQLForValidateConnectionOperation);

      Descriptor getMaxStatementsOperation = new DescriptorSupport();
      getMaxStatementsOperation.setField("name", "getMaxStatements");
      getMaxStatementsOperation.setField("descriptorType", "operation");
      getMaxStatementsOperation.setField("class", mBeanName);
      getMaxStatementsOperation.setField("role", "getter");
      jdbcPoolOperationsInfo[39] =
          new ModelMBeanOperationInfo("getMaxStatements",
              UCPErrorHandler
                  .findMessage("GetMaxStatementsOperationDescription"), params,
              "int", MBeanOperationInfo.INFO, getMaxStatementsOperation);

      Descriptor setMaxStatementsOperation = new DescriptorSupport();
      setMaxStatementsOperation.setField("name", "setMaxStatements");
      setMaxStatementsOperation.setField("descriptorType", "operation");
      setMaxStatementsOperation.setField("class", mBeanName);
      setMaxStatementsOperation.setField("role", "setter");
      // The description is looked up once and shared by the operation and its single parameter.
      String setMaxStatementsOperationDescription =
          UCPErrorHandler.findMessage("SetMaxStatementsOperationDescription");
      MBeanParameterInfo[] maxStatementsParams =
          { new MBeanParameterInfo("maxStatements", "int",
              setMaxStatementsOperationDescription) };
      jdbcPoolOperationsInfo[40] =
          new ModelMBeanOperationInfo("setMaxStatements",
              setMaxStatementsOperationDescription, maxStatementsParams,
              "void", MBeanOperationInfo.ACTION, setMaxStatementsOperation);

      Descriptor getMaxIdleTimeOperation = new DescriptorSupport();
      getMaxIdleTimeOperation.setField("name", "getMaxIdleTime");
      getMaxIdleTimeOperation.setField("descriptorType", "operation");
      getMaxIdleTimeOperation.setField("class", mBeanName);
      getMaxIdleTimeOperation.setField("role", "getter");
      // Slot 41 follows the pattern at indexes 37 to 48: each odd index is a getter and the next
      // even index is its setter.
      jdbcPoolOperationsInfo[41] =
          new ModelMBeanOperationInfo("getMaxIdleTime",
              UCPErrorHandler.findMessage("GetMaxIdleTimeOperationDescription"),
              params, "int", MBeanOperationInfo.INFO, getMaxIdleTimeOperation);

      Descriptor setMaxIdleTimeOperation = new DescriptorSupport();
      setMaxIdleTimeOperation.setField("name", "setMaxIdleTime");
      setMaxIdleTimeOperation.setField("descriptorType", "operation");
      setMaxIdleTimeOperation.setField("class", mBeanName);
      setMaxIdleTimeOperation.setField("role", "setter");
      String setMaxIdleTimeOperationDescription =
          UCPErrorHandler.findMessage("SetMaxIdleTimeOperationDescription");
      MBeanParameterInfo[] maxIdleParams =
          { new MBeanParameterInfo("maxIdleTime", "int",
              setMaxIdleTimeOperationDescription) };
      jdbcPoolOperationsInfo[42] =
          new ModelMBeanOperationInfo("setMaxIdleTime",
              setMaxIdleTimeOperationDescription, maxIdleParams, "void",
              MBeanOperationInfo.ACTION, setMaxIdleTimeOperation);

      Descriptor getPropertyCycleOperation = new DescriptorSupport();
      getPropertyCycleOperation.setField("name", "getPropertyCycle");
      getPropertyCycleOperation.setField("descriptorType", "operation");
      getPropertyCycleOperation.setField("class", mBeanName);
      getPropertyCycleOperation.setField("role", "getter");
      jdbcPoolOperationsInfo[43] =
          new ModelMBeanOperationInfo("getPropertyCycle",
              UCPErrorHandler.findMessage("GetPropertyCycleOperationDescription"), params,
              "int", MBeanOperationInfo.INFO, getPropertyCycleOperation);

      Descriptor setPropertyCycleOperation = new DescriptorSupport();
      setPropertyCycleOperation.setField("name", "setPropertyCycle");
      setPropertyCycleOperation.setField("descriptorType", "operation");
      setPropertyCycleOperation.setField("class", mBeanName);
      setPropertyCycleOperation.setField("role", "setter");
      String setPropertyCycleOperationDescription =
          UCPErrorHandler.findMessage("SetPropertyCycleOperationDescription");
      MBeanParameterInfo[] propertyCycleParams =
          { new MBeanParameterInfo("propertyCycle", "int",
              setPropertyCycleOperationDescription) };
      jdbcPoolOperationsInfo[44] =
          new ModelMBeanOperationInfo("setPropertyCycle",
              setPropertyCycleOperationDescription, propertyCycleParams,
              "void", MBeanOperationInfo.ACTION, setPropertyCycleOperation);

      Descriptor getFastConnectionFailoverEnabledOperation =
          new DescriptorSupport();
      getFastConnectionFailoverEnabledOperation.setField("name",
          "getFastConnectionFailoverEnabled");
      getFastConnectionFailoverEnabledOperation.setField("descriptorType",
          "operation");
      getFastConnectionFailoverEnabledOperation.setField("class", mBeanName);
      getFastConnectionFailoverEnabledOperation.setField("role", "getter");
      jdbcPoolOperationsInfo[45] =
          new ModelMBeanOperationInfo("getFastConnectionFailoverEnabled",
              UCPErrorHandler.findMessage
              ("GetFastConnectionFailoverEnabledOperationDescription"),
              params, "boolean", MBeanOperationInfo.INFO,
              getFastConnectionFailoverEnabledOperation);

      Descriptor setFastConnectionFailoverEnabledOperation =
          new DescriptorSupport();
      setFastConnectionFailoverEnabledOperation.setField("name",
          "setFastConnectionFailoverEnabled");
      setFastConnectionFailoverEnabledOperation.setField("descriptorType",
          "operation");
      setFastConnectionFailoverEnabledOperation.setField("class", mBeanName);
      setFastConnectionFailoverEnabledOperation.setField("role", "setter");
      String setFastConnectionFailoverEnabledOperationDescription =
          UCPErrorHandler.findMessage
          ("SetFastConnectionFailoverEnabledOperationDescription");
      // "boolean" names the primitive parameter type of setFastConnectionFailoverEnabled, not
      // java.lang.Boolean, so the signature resolves to that method.
      MBeanParameterInfo[] fastConnectionFailoverEnabledParams =
          { new MBeanParameterInfo("failoverEnabled", "boolean",
              setFastConnectionFailoverEnabledOperationDescription) };
      jdbcPoolOperationsInfo[46] =
          new ModelMBeanOperationInfo("setFastConnectionFailoverEnabled",
              setFastConnectionFailoverEnabledOperationDescription,
              fastConnectionFailoverEnabledParams, "void",
              MBeanOperationInfo.ACTION, setFastConnectionFailoverEnabledOperation);

      Descriptor getONSConfigurationOperation = new DescriptorSupport();
      getONSConfigurationOperation.setField("name", "getONSConfiguration");
      getONSConfigurationOperation.setField("descriptorType", "operation");
      getONSConfigurationOperation.setField("class", mBeanName);
      getONSConfigurationOperation.setField("role", "getter");
      jdbcPoolOperationsInfo[47] =
          new ModelMBeanOperationInfo("getONSConfiguration",
              UCPErrorHandler.findMessage("GetONSConfigurationOperationDescription"), params,
              "String", MBeanOperationInfo.INFO, getONSConfigurationOperation);

      Descriptor setONSConfigurationOperation = new DescriptorSupport();
      setONSConfigurationOperation.setField("name", "setONSConfiguration");
      setONSConfigurationOperation
          .setField("descriptorType", "operation");
      setONSConfigurationOperation.setField("class", mBeanName);
      setONSConfigurationOperation.setField("role", "setter");
      // Unlike the other setters, the same message key is looked up twice here, once for the
      // parameter and once for the operation.
      MBeanParameterInfo[] onsConfigurationParams =
          { new MBeanParameterInfo("onsConfiguration",
              "java.lang.String",
              UCPErrorHandler.findMessage("SetONSConfigurationOperationDescription")) };
      jdbcPoolOperationsInfo[48] =
          new ModelMBeanOperationInfo("setONSConfiguration",
              UCPErrorHandler.findMessage("SetONSConfigurationOperationDescription"),
              onsConfigurationParams,
              "void", MBeanOperationInfo.ACTION, setONSConfigurationOperation);

    } catch (RuntimeOperationsException e) {
      // Same mapping as for attributes, under UCP_ADMIN_JDBCPOOLMBEAN_OPERINFO_EXCEPTION, with the
      // JMX exception passed along as the cause.
      UCPErrorHandler.throwUniversalConnectionPoolException
      (UCPErrorHandler.UCP_ADMIN_JDBCPOOLMBEAN_OPERINFO_EXCEPTION, e);
    }
    return jdbcPoolOperationsInfo;
  }

  /**
   * JDBC pool specific MBeanNotifications Info.
   * @return Array of JDBC specific notifications Info.
   */
  private static ModelMBeanNotificationInfo[] getNotificationsInfo() {
    // The JDBC pool adds no notifications of its own, so ModelMBeanInfoSupport receives a
    // zero-length array rather than null.
    return new ModelMBeanNotificationInfo[0];
  }

}
