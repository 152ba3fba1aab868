package oracle.repackaged.ucp.jdbc;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * JDBCConnectionRetrievalInfo implements the ConnectionRetrievalInfo
 * interface and provides information for obtaining a
 * JDBC Connection such as the user and password.
 * It is used by various JDBC connectionFactoryAdapters to obtain
 * a JDBC Connection from the supplied connection factory.
 */
public class JDBCConnectionRetrievalInfo implements ConnectionRetrievalInfo
{
	// logger

	private static final Logger logger = UCPLoggerFactory.createLogger(
			JDBCConnectionRetrievalInfo.class.getCanonicalName());

	// Variables

	private final String m_user;
	private final String m_password;
	/**
	 * The hash is computed once and cached, which is consistent because user and password are
	 * final.
	 */
	private final int m_hashcode;
	/**
	 * Labels are mutable and not part of equals or hashCode, so changing them never moves the key
	 * in a hash table.
	 */
	private Properties m_labels;

	/**
	 * Constructor
	 *
	 * @param user     username for the database to which the connection is going
	 *                 to be established.
	 * @param password password to be used to connect to the database.
	 *
	 */
	public JDBCConnectionRetrievalInfo(String user, String password)
	{
		this(user, password, null);
	}

	/**
	 * Constructor
	 *
	 * @param user          username for the database to which the connection
	 *                      is going to be established.
	 * @param password      password to be used to connect to the database.
	 * @param labels        labels used to establish the connection.
	 *
	 */
	public JDBCConnectionRetrievalInfo(String user, String password, Properties labels)
	{
		m_user = user;
		m_password = password;
		if (labels == null)
			m_labels = null;
		else
		{
			m_labels = new Properties();
			// The labels are copied defensively, so later changes to the caller's Properties do
			// not affect this object.
			m_labels.putAll(labels);
		}

		String tuser, tpassword;

		if (user == null)
			tuser = "";
		else
			tuser = user;

		if (password == null)
			tpassword = "";
		else
			tpassword = password;
		// Null is treated as empty, matching equals, so (null, null) and ("", "") are equal and
		// hash alike. For example, user "a" and an empty password give 31 * 97 + 0 = 3007.
		m_hashcode = 31*tuser.hashCode() + tpassword.hashCode();
	}

	/**
	 * Overrides java.lang.Object's equals method. Compares the JDBCConnectionRetrievalInfo key values.
	 * Currently, the equality of key is based on username and password.
	 *
	 * @param obj connectionRetrievalInfo to be compared with.
	 *
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		if (obj == this)
			return true;

		if (!(obj instanceof JDBCConnectionRetrievalInfo))
			return false;

		JDBCConnectionRetrievalInfo other = (JDBCConnectionRetrievalInfo) obj;

		String user, password;
		String ouser, opassword;

		if (m_user == null)
			user = "";
		else
			user = m_user;

		if (m_password == null)
			password = "";
		else
			password = m_password;

		if (other.m_user == null)
			ouser = "";
		else
			ouser = other.m_user;

		if (other.m_password == null)
			opassword = "";
		else
			opassword = other.m_password;

		// Only user and password count toward equality; labels are ignored.
		return (user.equals(ouser) && password.equals(opassword));
	}

	/**
	 * Overrides java.lang.Object's hashCode method.
	 */
	public int hashCode()
	{
		return m_hashcode;
	}

	/**
	 * getUser method returns the username saved in the JDBCConnectionRetrievalInfo object.
	 *
	 * @return user string saved in the JDBCConnectionRetrievalInfo object
	 */
	public String getUser()
	{
		return m_user;
	}

	/**
	 * getPassword method returns the password saved in the JDBCConnectionRetrievalInfo object.
	 *
	 * @return password string saved in the JDBCConnectionRetrievalInfo object
	 */
	public String getPassword()
	{
		return m_password;
	}

	/**
	 * Adds a label for this connection to this connectionRetrievalInfo instance.
	 * If value is null, empty String "" is stored as the label value.
	 *
	 * @param key to be added.
	 * @param value to be added with "key" as its key.
	 *
	 * @throws UniversalConnectionPoolException   if the key is null or empty.
	 */
	public void addLabel(String key, String value) throws UniversalConnectionPoolException
	{
		// An empty key is refused as well as null, because Properties cannot take a null key.
		if (key == null || key.equals(""))
		{
			UniversalConnectionPoolException ucpe =
					UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CRI_LABEL_KEY_EMPTY);

			logger.throwing(getClass().getName(), "addLabel", ucpe);

			throw ucpe;
		}

		// A null value is stored as "", because Properties.setProperty does not accept null.
		String val = (value == null) ? "" : value;

		// The label set is created on first use when the instance was built without labels.
		if (m_labels == null)
			m_labels = new Properties();

		m_labels.setProperty(key, val);

		logger.log(Level.FINEST, "label added: key={0}, value={1}", new Object[] {key, val});
	}

	/**
	 * Removes a label for this connection from this connectionRetrievalInfo instance.
	 * If the specified key does not exist in this connectionRetrievalInfo, no action is made.
	 * @param key key of the label to be removed.
	 *
	 * @throws UniversalConnectionPoolException   if the key is null or empty.
	 */
	public void removeLabel(String key) throws UniversalConnectionPoolException
	{
		if (key == null || key.equals(""))
		{
			UniversalConnectionPoolException ucpe =
					UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CRI_LABEL_KEY_EMPTY);

			logger.throwing(getClass().getName(), "removeLabel", ucpe);

			throw ucpe;
		}

		// When no labels were ever set, removal does nothing and logs nothing.
		if (m_labels != null)
		{
			m_labels.remove(key);

			logger.log(Level.FINEST, "label removed successfully: key={0}", key);
		}
	}

	// getCopyWithNoLabels

	/**
	 * Creates a copy of the connectionRetrievalInfo instance without labels.
	 *
	 * @return              a copy of connetionRetrievalInfo instance.
	 */
	public ConnectionRetrievalInfo getCopyWithNoLabels()
	{
		// The copy keeps user and password, so it is equal to this instance and has the same hash.
		return new JDBCConnectionRetrievalInfo(m_user, m_password, null);
	}

	/**
	 * Returns all the labels associated with this connectionRetrievalInfo instance.
	 *
	 * @return a copy of the labels associated with this instance, or null if there are none.
	 */
	public Properties getLabels()
	{
		if (m_labels == null)
			return null;
		// This returns a copy, so callers cannot change this instance's labels through it.
		Properties labels = new Properties();
		labels.putAll(m_labels);
		return labels;
	}
}
