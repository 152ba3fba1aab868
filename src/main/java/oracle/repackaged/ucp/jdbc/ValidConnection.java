package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;

/**
 * Allows checking and flagging the validity of a connection.
 */
public interface ValidConnection {

	/**
	 * tests if the underlying connection is valid.
	 * 
	 * @exception SQLException if an error occurs in determining if the underlying
	 *                         connection is valid.
	 */
	public boolean isValid() throws SQLException;

	/**
	 * Flag the JDBC wrapper SQL connection as being invalid.
	 * 
	 * @exception SQLException if an error occurs in flagging the underlying
	 *                         connection as being invalid.
	 */
	public void setInvalid() throws SQLException;

}
