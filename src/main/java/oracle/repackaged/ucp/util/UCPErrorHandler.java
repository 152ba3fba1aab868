/*
 * Turns numeric UCP and SQL error numbers into exceptions whose messages come from a resource
 * bundle, and logs each throw against the calling code. A UCP error number n becomes vendor code
 * 45000 + n and message key "UCP-<vendor code>". The vendor code then selects an exception id from
 * the mappings table, and that id selects the exception class. The throw methods build the
 * exception, find the first stack frame outside this class, log through a logger named after that
 * class, and throw. The SQL path keys messages as "SQL-n" and builds a plain SQLException. All
 * lookups share one lazily loaded bundle, which clearBundle discards.
 */
package oracle.repackaged.ucp.util;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import oracle.repackaged.ucp.NoAvailableConnectionsException;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Error handler is used to manage UCP SQLExceptions and UniversalConnectionPoolExceptions.
 * It provides error IDs for common SQL errors (SQL-nnn) and UCP specific errors (UCP-nnn).
 */
public class UCPErrorHandler {
    /**
     * Base name passed to ResourceBundle.getBundle, and also quoted in the fallback texts that
     * findMessage builds when the bundle or a key cannot be found.
     */
    private static final String messageFile = "oracle.repackaged.ucp.util.UCPMessages";
    
    /**
     * Cached bundle shared by every lookup. It stays null while loading fails, so getBundle tries
     * again on each call, and clearBundle sets it back to null to force a reload.
     */
    private static ResourceBundle m_bundle;
    /**
     * Added to a UCP error number to form both the vendor code and the message key, so error
     * number 2 becomes vendor code 45002 and key "UCP-45002".
     */
    public static final int UCP_ERROR_CODE_BASE = 45000;
    /**
     * getVendorCode maps any error number at or above this value to UCP_UTIL_ERROR_OUT_OF_RANGE
     * instead of adding it to the base.
     */
    public static final int UCP_MAX_ERRORS  = 500; /* we reserve the first 500 codes for errors... */
    /**
     * Error number 0 means no error: the throw methods return quietly on it, while the
     * newUniversalConnectionPoolException factories reject it with IllegalArgumentException.
     */
    public static final int UCP_SUCCESS = 0;
    
 /**
  * Pool level error codes
  */
    public static final int UCP_GENERIC_ERROR          = 1;
    /**
     * Its vendor code, 45002, is the only entry in the mappings table that produces
     * NoAvailableConnectionsException rather than the base exception class.
     */
    public static final int UCP_NO_AVAILABLE_CONNECTIONS  = 2;
    public static final int UCP_POOL_ALREADY_EXISTS    = 3;
    public static final int UCP_INVALID_RETRIEVAL_CREDENTIALS = 4;
    public static final int UCP_CALLBACK_ALREADY_REGISTERED = 5;
    public static final int UCP_INVALID_POOL_CONFIGURATION = 6;
    
    /**
     * CommonPool error codes:
     */
    public static final int UCP_RANGED_MAPPING_BASE = 50;
    /**
     * Vendor codes from UCP_ERROR_CODE_BASE + UCP_RANGED_MAPPING_BASE upward (45050 and above)
     * skip the table search in findExceptionId and get the default exception id.
     */
    public static final int UCP_COMMON_POOL_INACTIVE_TIMER_SCHEDULE = 51;
    public static final int UCP_COMMON_POOL_ABANDONED_TIMER_SCHEDULE = 52;
    public static final int UCP_COMMON_POOL_TTL_TIMER_SCHEDULE = 53;
    public static final int UCP_COMMON_POOL_NULL = 54;
    public static final int UCP_COMMON_POOL_RM_AVAIL_CONN = 55;
    public static final int UCP_COMMON_POOL_AVAILABLECONNECTIONS_NULL = 57;
    public static final int UCP_COMMON_POOL_FAILOVERABLE_NULL = 58;
    public static final int UCP_COMMON_POOL_NOCONNECTIONS = 59;
    public static final int UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE = 60;
    public static final int UCP_COMMON_POOL_NOTSTARTED = 61;
    public static final int UCP_COMMON_POOL_SETAVAILABLECONNECTIONS = 62;
    public static final int UCP_COMMON_POOL_SHUTDOWN = 63;
    public static final int UCP_COMMON_POOL_ALLCONNECTIONS_INUSE = 64;
    public static final int UCP_COMMON_POOL_BORROW_RETURNS_NULL = 65;
    public static final int UCP_COMMON_POOL_INSUFFICIENT_INITIAL_CONNECTIONS = 66;
    
    // label callback
    public static final int UCP_COMMON_POOL_LABELING_CBK_REGISTERED=91;
    public static final int UCP_COMMON_POOL_NO_LABELING_CBK=92;
    public static final int UCP_COMMON_POOL_LABEL_BORROW_MISMATCH=93;
    
    // harvest request error
    public static final int UCP_COMMON_POOL_HARVEST_TIMER_SCHEDULE = 97;

    /**
     * CFA error codes
     */
    public static final int UCP_COMMON_CFA_RETURNED_NULL = 100;
    public static final int UCP_COMMON_CFA_INSTANCE_ERROR1 = 103;
    public static final int UCP_COMMON_CFA_NULL = 104;
    public static final int UCP_COMMON_CFA_INSTANCE_ERROR2 = 105;
    public static final int UCP_COMMON_CFA_INSTANCE_ERROR3 = 106;

    /**
     * UPC error codes
     */
    public static final int UCP_COMMON_UPC_NULL = 150;
    public static final int UCP_COMMON_UPC_WRONG_SQL = 151;
    public static final int UCP_COMMON_UPC_STATUS_NULL = 152;
    public static final int UCP_COMMON_UPC_LABEL_KEY_EMPTY = 153;
    public static final int UCP_COMMON_UPC_CLOSED = 154;
    // harvest connection callbacks
    public static final int UCP_COMMON_UPC_HARVESTING_CBK_REGISTERED = 155;
    public static final int UCP_COMMON_UPC_ABANDONED_CBK_REGISTERED = 156;
    public static final int UCP_COMMON_UPC_TTL_CBK_REGISTERED = 157;

    /**
     * CRI error codes
     */
    public static final int UCP_COMMON_CRI_LABEL_KEY_EMPTY = 201;
    public static final int UCP_COMMON_CRI_NOLABEL_CLONE_FAILURE = 202;
    public static final int UCP_COMMON_CRI_NULL = 203;


    /**
     * JDBC error codes
     */
    public static final int UCP_JDBC_CONNECTIONPOOLDATASOURCE_NULL = 251;
    public static final int UCP_JDBC_INVALID_CONNECTIONRETRIEVALINFO_OBJECT = 252;
    public static final int UCP_JDBC_CONNECTIONPOOLDATASOURCE_SQLEXCEPTION = 253;
    public static final int UCP_JDBC_INVALID_CONNECTIONTYPE = 254;
    public static final int UCP_JDBC_CONNECTIONCLOSE_EXCEPTION = 255;
    public static final int UCP_JDBC_DATASOURCE_NULL = 256;
    public static final int UCP_JDBC_GETCONNECTION_EXCEPTION = 257;
    public static final int UCP_JDBC_INVALID_PROXY_CONNECTIONTYPE = 258;
    public static final int UCP_JDBC_PROXY_CONNECTION_EXCEPTION = 259;
    public static final int UCP_JDBC_NOT_XADATASOURCE_NULL = 260;
    public static final int UCP_JDBC_XADATASOURCE_SQLEXCEPTION = 261;
    public static final int UCP_JDBC_INVALID_XACONNECTIONTYPE = 262;
    public static final int UCP_JDBC_XACONNECTIONCLOSE_EXCEPTION = 263;
    public static final int UCP_JDBC_CONNECTION_NULL = 264;
    public static final int UCP_JDBC_PROXY_STATEMENT_EXCEPTION = 265;
    public static final int UCP_JDBC_PROXY_RESULTSET_EXCEPTION = 266;
    public static final int UCP_JDBC_PROXY_XACONNECTION_EXCEPTION = 267;
    public static final int UCP_JDBC_DRIVER_NULL = 268;
    public static final int UCP_JDBC_URL_NULL = 269;
    public static final int UCP_JDBC_ORACLE_FOVR_CONN_NULL = 301;
    public static final int UCP_JDBC_ORACLE_FOVR_CONN_QUERY = 302;
    public static final int UCP_JDBC_ORACLE_FOVR_CONN_SQLEXC = 303;
    public static final int UCP_JDBC_ORACLE_EVENTTYPE_NULL = 304;
    public static final int UCP_JDBC_ORACLE_INVALID_EVENTTYPE = 305;
    public static final int UCP_JDBC_ORACLE_INVALID_FAILOVER_EVENTTYPE =306;
    public static final int UCP_JDBC_ORACLE_INVALID_AFFINITY_CXT =307;
    public static final int UCP_JDBC_ORACLE_REMOTE_ONS_PRIVILEGE = 308;

    /**
     * Admin manager and MBean error codes
     */
    public static final int UCP_ADMIN_MGR_POOL_ALREADY_EXISTS = 350;
    public static final int UCP_ADMIN_MGR_POOL_DOESNOT_EXIST = 351;
    public static final int UCP_ADMIN_MGR_CANNOT_GETINSTANCE = 352;
    public static final int UCP_ADMIN_MGRMBEAN_CANNOT_GETINSTANCE = 353;
    public static final int UCP_ADMIN_MBEAN_MALFORM_OBJECTNAME = 354;
    public static final int UCP_ADMIN_MBEAN_REG_UNREG_EXCEPTION = 355;
    public static final int UCP_ADMIN_MBEAN_INSTANCE_EXISTS = 356;
    public static final int UCP_ADMIN_MBEAN_NOT_COMPLIANT = 357;
    public static final int UCP_ADMIN_MBEAN_INSTANCE_NOTFOUND = 358;
    public static final int UCP_ADMIN_MBEAN_INVALID_TARGET = 359;
    public static final int UCP_ADMIN_MGRMBEAN_DESCRIPTOR_EXCEPTION = 360;
    public static final int UCP_ADMIN_MGRMBEAN_MBEANINFO_EXCEPTION = 361;
    public static final int UCP_ADMIN_MGRMBEAN_CONINFO_EXCEPTION = 362;
    public static final int UCP_ADMIN_MGRMBEAN_ATTRINFO_EXCEPTION = 363;
    public static final int UCP_ADMIN_MGRMBEAN_OPERINFO_EXCEPTION = 364;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_INSTANCE = 365;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_DESCRIPTOR_EXCEPTION = 366;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_MBEANINFO_EXCEPTION = 367;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_CONINFO_EXCEPTION = 368;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_ATTRINFO_EXCEPTION = 369;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_OPERINFO_EXCEPTION = 370;
    public static final int UCP_ADMIN_COMMONPOOLMBEAN_ATTRINFO_EXCEPTION = 371;
    public static final int UCP_ADMIN_COMMONPOOLMBEAN_OPERINFO_EXCEPTION = 372;
    public static final int UCP_ADMIN_COMMONPOOLMBEAN_DESCRIPTOR_EXCEPTION = 373;
    public static final int UCP_ADMIN_COMMONPOOLMBEAN_MBEANINFO_EXCEPTION = 374;
    public static final int UCP_ADMIN_STOP_METRIC_COLLECTION = 375;
    public static final int UCP_ADMIN_METRIC_UPDATE_TIMER = 376;
    public static final int UCP_ADMIN_METRIC_UPDATE_SENSORS = 377;
    public static final int UCP_ADMIN_JDBCPOOLMBEAN_ORACLEPOOL_NULL = 378;
    public static final int UCP_ADMIN_COMMONPOOLMBEAN_CANNOT_SET_POOLNAME = 379;
    public static final int UCP_ADMIN_MBEAN_NULL = 380;
    public static final int UCP_ADMIN_MBEAN_OBJNAME_NULL = 381;
    public static final int UCP_ADMIN_MBEAN_DISPLAYNAME_NULL = 382;
    public static final int UCP_ADMIN_MGR_INVALID_ADAPTER = 383;
    public static final int UCP_ADMIN_MGRMBEAN_INVALID_ADAPTER = 384;
    public static final int UCP_ADMIN_MGR_POOL_CREATION = 385;
    public static final int UCP_ADMIN_MGRMBEAN_POOL_CREATION = 386;

    public static final int UCP_WTP_MIN_WAITING_THREADS_NEGATIVE = 401;
    public static final int UCP_WTP_MAX_WAITING_THREADS_NEGATIVE = 402;
    public static final int UCP_WTP_MAX_TOTAL_THREADS_NEGATIVE   = 403;
    public static final int UCP_WTP_QUEUE_POLL_TIMEOUT_NEGATIVE  = 404;
    public static final int UCP_WTP_WAITING_THREADS_MIN_GT_MAX = 405;
    public static final int UCP_WTP_TOTAL_THREADS_LT_WAITING = 406;
    /**
     * getVendorCode returns the vendor code built from this number, 45407, for every error number
     * of 500 or more.
     */
    public static final int UCP_UTIL_ERROR_OUT_OF_RANGE=407;  //Parameter out of range exception
    public static final int UCP_UTIL_NULL_LOGGER    = 408;             //The UCP logger is null

    /**
     * Common SQL error codes:
     */
    public static final int SQL_CANNOT_START_POOL = 0;
    /**
     * SQL numbers form their own space, separate from the UCP numbers above, and are not offset by
     * the base. Number 29 becomes the key "SQL-29", and 29 is also the SQLException vendor code.
     */
    public static final int SQL_CANNOT_BUILD_POOL = 1;
    public static final int SQL_INVALID_MIN_POOL_SIZE = 2;
    public static final int SQL_INVALID_MAX_POOL_SIZE = 3;
    public static final int SQL_INVALID_INACTIVE_TIMEOUT = 4;
    public static final int SQL_INVALID_CONN_WAIT_TIMEOUT=5;
    public static final int SQL_INVALID_TIMETO_LIVE_CONN_TIMEOUT=6;
    public static final int SQL_INVALID_ABAN_CONN_TIMEOUT=7;
    public static final int SQL_INVALID_TIME_CHK_INTERVAL=8;
    public static final int SQL_FAILED_ENABLE_FAILOVER=9;
    public static final int SQL_FAILED_MAX_STATEMENTS=10;
    public static final int SQL_FAILED_SQL_STRING=11;
    public static final int SQL_INVALID_CONN_HARVEST_TRIGGER_COUNT=12;
    public static final int SQL_INVALID_CONN_HARVEST_MAX_COUNT=13;
    public static final int SQL_POOL_ALREADY_CREATED=14;
    public static final int SQL_POOL_DESTROY_ERROR=15;
    public static final int SQL_POOL_ORACLE_ONS_CONFIG_ERROR=16;
    public static final int SQL_POOL_ONS_CONFIG_ERROR=17;
    public static final int SQL_POOL_REG_LABEL_CB_ERROR=18;
    public static final int SQL_POOL_REMOVE_LABEL_CB_ERROR=19;
    public static final int SQL_POOL_REG_AFFI_CB_ERROR=20;
    public static final int SQL_POOL_REMOVE_AFFI_CB_ERROR=21;
    public static final int SQL_INVALID_POOL_CONFIGURATION=22;
    public static final int SQL_CANNOT_CREATE_FACTORY_CLASS=23;
    public static final int SQL_CANNOT_SET_USER=24;
    public static final int SQL_CANNOT_SET_PWD=25;
    public static final int SQL_CANNOT_SET_URL=26;
    public static final int SQL_FACTORY_INSTANCE=27;
    public static final int SQL_NO_AVAIL_CONN_ERROR=28;
    public static final int SQL_CANNOT_GET_CONNECTION=29;
    public static final int SQL_COMMON_POOL_NOTSTARTED=30;
    public static final int SQL_CONNECTION_CLOSED=31;
    public static final int SQL_APPLY_CONNECTION_LABEL=32;
    public static final int SQL_REMOVE_CONNECTION_LABEL=33;
    public static final int SQL_LABELS_ERROR=34;
    public static final int SQL_UNMATCHED_LABELS_ERROR=35;
    public static final int SQL_CONN_HARVEST_ERROR=36;
    public static final int SQL_REG_HARVEST_CB_ERROR=37;
    public static final int SQL_REMOVE_HARVEST_CB_ERROR=38;
    public static final int SQL_REG_ABAN_CB_ERROR=39;
    public static final int SQL_REMOVE_ABAN_CB_ERROR=40;
    public static final int SQL_REG_TIME_CB_ERROR=41;
    public static final int SQL_REMOVE_TIME_CB_ERROR=42;
    public static final int SQL_RS_CLOSED = 43;
    public static final int SQL_STATEMENT_CLOSED = 44;
    public static final int SQL_CANNOT_SET_NAME = 45;
    public static final int SQL_STRING_NULL = 46;
    public static final int SQL_SETINVALID_ERROR = 47;
    public static final int SQL_CANNOT_SET_CONNECTION_PROPERTIES = 48;
    public static final int SQL_CANNOT_SET_DATABASE_SERVER_NAME = 49;
    public static final int SQL_CANNOT_SET_DATABASE_PORTNUMBER = 50;
    public static final int SQL_CANNOT_SET_DATABASE_NAME = 51;
    public static final int SQL_CANNOT_SET_DATASOURCE_NAME = 52;
    public static final int SQL_CANNOT_SET_DATASOURCE_DESCRIPTION = 53;
    public static final int SQL_CANNOT_SET_DATASOURCE_NETWORKPROTOCOL = 54;
    public static final int SQL_CANNOT_SET_DATASOURCE_ROLENAME = 55;
    public static final int SQL_INVALID_MAX_CONN_REUSE_TIME = 56;
    public static final int SQL_INVALID_MAX_CONN_REUSE_COUNT = 57;
    public static final int SQL_DISABLED_METHOD = 58;
    public static final int SQL_CANNOT_SET_CONN_FACTORY_PROPERTIES = 59;
    public static final int SQL_INVALID_VALIDATION_SQL = 60;
    
    /**
     * Map Exception ID to UCP error code in mappings
     * add mappings in response to additional UCP error codes:
     */
    public static final int UNIVERSAL_CONNECTION_POOL_EXCEPTION = 1; // same as DEFAULT_EXCEPTION_ID
    /**
     * Exception ids use the same values as the matching UCP error numbers, but they only choose
     * the class that newUniversalConnectionPoolException builds. The vendor code stored in the
     * exception is passed separately.
     */
    public static final int NO_AVAILABLE_CONNECTIONS_EXCEPTION = 2;
    public static final int POOL_ALREADY_EXISTS_EXCEPTION = 3;
    public static final int INVALID_RETRIEVAL_CREDENTIALS_EXCEPTION = 4;
    public static final int CALLBACK_ALREADY_REGISTERED_EXCEPTION = 5;
    public static final int INVALID_POOL_CONFIGURATION_EXCEPTION = 6;
    
    /**
     * findExceptionId returns this id when a vendor code is not in mappings or lies in the ranged
     * part. It produces a plain UniversalConnectionPoolException.
     */
    private static final int DEFAULT_EXCEPTION_ID = 1;
    // vendor code -> exception id
    private static final int mappings[][] =
        {
         { UCP_ERROR_CODE_BASE + UCP_GENERIC_ERROR, UNIVERSAL_CONNECTION_POOL_EXCEPTION },
         { UCP_ERROR_CODE_BASE + UCP_NO_AVAILABLE_CONNECTIONS, NO_AVAILABLE_CONNECTIONS_EXCEPTION },
         { UCP_ERROR_CODE_BASE + UCP_POOL_ALREADY_EXISTS, POOL_ALREADY_EXISTS_EXCEPTION },
         { UCP_ERROR_CODE_BASE + UCP_INVALID_RETRIEVAL_CREDENTIALS, INVALID_RETRIEVAL_CREDENTIALS_EXCEPTION },
         { UCP_ERROR_CODE_BASE + UCP_CALLBACK_ALREADY_REGISTERED, CALLBACK_ALREADY_REGISTERED_EXCEPTION },
         { UCP_ERROR_CODE_BASE + UCP_INVALID_POOL_CONFIGURATION, INVALID_POOL_CONFIGURATION_EXCEPTION } };

    /**
     * Expects a ready message and a full vendor code such as 45002. Passing a bare error number
     * such as 2 finds no table entry and falls back to the default exception id.
     */
    public static void throwUniversalConnectionPoolException(String reason, int vendorCode) throws UniversalConnectionPoolException {
        UniversalConnectionPoolException e = newUniversalConnectionPoolException(findExceptionId(vendorCode), reason, vendorCode);
        // callerFrame skips every frame of this class, so the log entry names the outside caller
        // even when the call arrives through another overload, such as
        // throwUniversalConnectionPoolException(int).
        StackTraceElement ste = callerFrame(); // immediate caller
        String cn = ste.getClassName();
        String mn = ste.getMethodName();
        
        // log it
        Logger logger = UCPLoggerFactory.createLogger(cn);
        // Logger.throwing records the exception at FINER level under the caller's class and method
        // names before it is thrown.
        logger.throwing(cn, mn, e);
        
        throw e;
    }
        
    /**
     * Builds the message from key "UCP-<vendor code>", with obj's toString as the detail, then
     * passes message and vendor code to the String overload. Example: (2, "pool1") gives the
     * bundle text for UCP-45002 followed by ": pool1", vendor code 45002, and a
     * NoAvailableConnectionsException.
     */
    public static void throwUniversalConnectionPoolException(int errorNumber, Object obj) throws UniversalConnectionPoolException {
        
        if (errorNumber == UCP_SUCCESS){
            // just return in case of the UCP success
            return;
        }
    
        String msg = UCPErrorHandler.findMessage(errorNumber, obj);
        int vendorErrorCode = UCPErrorHandler.getVendorCode(errorNumber);
        
        throwUniversalConnectionPoolException(msg, vendorErrorCode);
    }
        
    public static void throwUniversalConnectionPoolException(UniversalConnectionPoolException cause) throws UniversalConnectionPoolException {
        // The cause's error code is already a full vendor code such as 45002, and is kept as it
        // is, so the exception type follows it too.
        int vendorErrorCode = cause.getErrorCode();
        // A cause whose error code is 0 is not rethrown, and the call returns normally.
        if (vendorErrorCode == UCP_SUCCESS){
            // just return in case of the UCP success
            return;
        }
        
        String msg = cause.getMessage();
        int exceptionId = UCPErrorHandler.findExceptionId(vendorErrorCode);
        // The new exception copies the cause's message and vendor code and chains the cause.
        // Callers get an exception raised from here, and the original stays reachable through
        // getCause.
        UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(exceptionId, msg, vendorErrorCode);
        ucpe.initCause(cause);
        
        // log the exception
        StackTraceElement ste = callerFrame(); // immediate caller
        String cn = ste.getClassName();
        String mn = ste.getMethodName();
        Logger logger = UCPLoggerFactory.createLogger(cn);
        logger.throwing(cn, mn, ucpe);
            
        throw ucpe;
    }

    public static void throwUniversalConnectionPoolException(int errorNumber) throws UniversalConnectionPoolException {
        // A literal null matches only the (int, Object) overload here, so the message carries no
        // detail part.
        throwUniversalConnectionPoolException(errorNumber, null);
    }
        
    public static void throwUniversalConnectionPoolException(Throwable e) throws UniversalConnectionPoolException {
        // Uses generic error 1, vendor code 45001. e reaches findMessage through the Object
        // parameter, so its toString is appended to the message as detail instead of being chained
        // as the cause.
        throwUniversalConnectionPoolException(UCP_GENERIC_ERROR, e);
    }
    
    /**
     * code is an SQL number. newSQLException's Throwable overload puts t's text in the message and
     * also chains t as the cause, and the result is logged against the caller before it is thrown.
     */
    public static void throwSQLException(int code,Throwable t) throws SQLException{
        StackTraceElement ste = callerFrame(); // immediate caller
        String cn = ste.getClassName();
        String mn = ste.getMethodName();
        Logger logger = UCPLoggerFactory.createLogger(cn);
        SQLException sqle=UCPErrorHandler.newSQLException(code,t);
        logger.throwing(cn, mn, sqle);
        throw sqle;
    }

    /**
     * The first frame outside this class: the code that asked for the exception, whichever
     * overload it called.
     */
    private static StackTraceElement callerFrame() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 1; // stack[0] is Thread.getStackTrace
        // Frames for callerFrame itself and for the public method of this class that called it are
        // skipped by the class-name test. The bound stack.length - 1 keeps i inside the array, so
        // if every remaining frame belongs to this class, the last frame is returned.
        while (i < stack.length - 1 && stack[i].getClassName().equals(UCPErrorHandler.class.getName()))
            i++;
        return stack[i];
    }

    static ResourceBundle getBundle() {
        // Loads lazily, using the default locale. Any exception leaves the cache null and makes
        // this method return null, which findMessage reports as a missing message file.
        if( null == m_bundle ) {
            try {
                m_bundle = ResourceBundle.getBundle(messageFile);
            } catch( Exception e ) {}
        }
        return m_bundle;
    }
    
    public static void clearBundle() {
        // The next lookup calls ResourceBundle.getBundle again.
        m_bundle = null;
    }

    /**
     * Always returns a non-null string. That is the bundle text, followed by ": " and details when
     * details are not null; for a key missing from the bundle, a "Message [key] not found" text;
     * and when there is no bundle, a "Message file ... is missing" text.
     */
    public static String findMessage(String key, String details) {
        StringBuffer sb = new StringBuffer();
        ResourceBundle bundle = getBundle();
        if( null != bundle ) {
            try {
                // getString throws MissingResourceException for an absent key before anything is
                // appended, so the catch writes only the fallback text and the details are
                // dropped.
                sb.append(bundle.getString(key));
                if( null != details ) {
                    sb.append(": ").append(details);
                }
            } catch( Exception e ) {
                sb.append("Message [").append(key).append("] not found in '").append(messageFile).append("'.");
            }
        } else {
            sb.append("Message file '").append(messageFile).append("' is missing.");
        }
        return sb.toString();
    }
    
    public static String findMessage(int errorNumber, Object obj) {
    
        // A null obj gives a message with no ": details" suffix.
        return findMessage(getMsgKey(errorNumber), null != obj ? obj.toString() : null);
    }

    public static String findMessage(int errorNumber, Throwable cause) {
    
        // Chosen over the Object overload whenever the argument's static type is Throwable,
        // including a literal null, because it is the more specific match. It appends
        // cause.toString the same way.
        return findMessage(getMsgKey(errorNumber), null != cause ? cause.toString() : null);
    }
    public static String findMessage(String key)
    {
        return findMessage(key, null);
    }
        
    public static String findSQLMessage(int errorNumber, Object obj) {
    
        // The key uses the raw number without the base, so 29 looks up "SQL-29".
        return findMessage(getSQLMsgKey(errorNumber), null != obj ? obj.toString() : null);
    }

    /**
     * Examples: 45002 matches the table and returns 2. 45010 is below the ranged base but not in
     * the table, so it returns 1. 45051 is at or above 45050 and returns 1 without searching.
     */
    public static int findExceptionId(int vendorCode) {
    
        if (vendorCode >= UCP_ERROR_CODE_BASE + UCP_RANGED_MAPPING_BASE)
            return DEFAULT_EXCEPTION_ID;
        
        for (int i = 0; i < mappings.length; i++)
        {
            if (mappings[i][0] == vendorCode)
                return mappings[i][1];
        }
        return DEFAULT_EXCEPTION_ID;
    }

    /**
     * Rejects 0 because there is no error to build an exception for. Otherwise obj's text becomes
     * the message detail, and the vendor code chooses the exception class.
     */
    public static UniversalConnectionPoolException newUniversalConnectionPoolException(int errorNumber, Object obj) {
        if (errorNumber == UCP_SUCCESS){
            throw new IllegalArgumentException("wrong errorNumber");
        }
        
        // find the error message
        String msg = UCPErrorHandler.findMessage(errorNumber, obj);
        
        // get the error vendor code
        int vendorErrorCode = UCPErrorHandler.getVendorCode(errorNumber);
        
        // construct an exception
        int exceptionId = UCPErrorHandler.findExceptionId(vendorErrorCode);
        return UCPErrorHandler.newUniversalConnectionPoolException(exceptionId, msg, vendorErrorCode);
    }
  
    /**
     * The cause is not added to the message text; the message has only the bundle text, and the
     * cause is attached through initCause.
     */
    public static UniversalConnectionPoolException newUniversalConnectionPoolException(int errorNumber, Throwable cause) {
        
        if (errorNumber == UCP_SUCCESS){
            throw new IllegalArgumentException("wrong errorNumber");
        }
        
        // find the error message
        String msg = UCPErrorHandler.findMessage(errorNumber, null);
        
        // get the error vendor code
        int vendorErrorCode = UCPErrorHandler.getVendorCode(errorNumber);

        // construct an exception
        int exceptionId = UCPErrorHandler.findExceptionId(vendorErrorCode);
        UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(exceptionId, msg, vendorErrorCode);
        
        // chain the cause to it
        ucpe.initCause(cause);
        
        return ucpe;
    }

    public static UniversalConnectionPoolException newUniversalConnectionPoolException(int errorNumber) {
        // A literal null resolves to the (int, Throwable) overload, so the exception has no
        // message detail and a null cause.
        return newUniversalConnectionPoolException(errorNumber, null);
    }
    
    public static UniversalConnectionPoolException newUniversalConnectionPoolException(int exceptionId, String reason, int vendorCode) {
        
        // Only NO_AVAILABLE_CONNECTIONS_EXCEPTION selects a subclass. Every other id, known or
        // unknown, yields the base class carrying the same reason and vendorCode.
        switch(exceptionId)
        {
            case NO_AVAILABLE_CONNECTIONS_EXCEPTION:
                return new NoAvailableConnectionsException(reason, vendorCode);
            case POOL_ALREADY_EXISTS_EXCEPTION:
                return new UniversalConnectionPoolException(reason, vendorCode);
            case INVALID_RETRIEVAL_CREDENTIALS_EXCEPTION:
                return new UniversalConnectionPoolException(reason, vendorCode);
            case CALLBACK_ALREADY_REGISTERED_EXCEPTION:
                return new UniversalConnectionPoolException(reason, vendorCode);
            case INVALID_POOL_CONFIGURATION_EXCEPTION:
                return new UniversalConnectionPoolException(reason, vendorCode);
        }
        return new UniversalConnectionPoolException(reason, vendorCode);
    }

    /**
     * Examples: 2 gives 45002, and 600 gives 45407. Numbers below 500 are added to the base
     * without any further check.
     */
    public static int getVendorCode(int errorNumber)
    {
        if (errorNumber >= UCP_MAX_ERRORS){
            return UCP_ERROR_CODE_BASE + UCP_UTIL_ERROR_OUT_OF_RANGE;
        }
        // each error number must have a distinct vendor code
        return UCP_ERROR_CODE_BASE + errorNumber;
    }
    
    private static String getMsgKey(int errorNumber)
    {
        // For example, 4 gives "UCP-45004". All error numbers of 500 or more share the key
        // "UCP-45407".
        return "UCP-" + Integer.toString(getVendorCode(errorNumber));
    }

    private static String getSQLMsgKey(int errorNumber)
    {
        return "SQL-" + Integer.toString(errorNumber);
    }

    public static SQLException newSQLException(int errorNumber){
        String msg    = findSQLMessage(errorNumber, null);
        // SQLState is null, and the vendor code is the SQL number itself, for example 29, with no
        // base added.
        return new SQLException(msg,null,errorNumber);
    }

    public static SQLException newSQLException(int errorNumber,Object obj){
        String msg    = findSQLMessage(errorNumber, obj);
        return new SQLException(msg,null,errorNumber);
    }
    
    public static SQLException newSQLException(int errorNumber,Throwable e){
        // e reaches findSQLMessage through its Object parameter, so e's toString appears in the
        // message, and e is also chained as the cause.
        String msg    = findSQLMessage(errorNumber, e);
        SQLException sqle= new SQLException(msg,null,errorNumber);
        sqle.initCause(e);
        return sqle;
    }

}
