package oracle.repackaged.ucp;

import java.util.Properties;

/**
 * Describes what a borrower asks of the pool, mainly a set of name/value labels. Since equals and
 * hashCode are redeclared, implementations must keep them consistent: two infos that are equal
 * must return the same hash code. getCopyWithNoLabels keeps the rest of the request but drops
 * every label.
 */
public interface ConnectionRetrievalInfo 
{
    /**
     * Checks if two ConnectionRetrievalInfo objects are equal.
     * 
     * @param info
     *        The ConnectionRetrievalInfo object to compare with this
     *        ConnectionRetrievalInfo object.
     * @return boolean
     *          true if the two object are identical, false otherwise
     */
    public boolean equals(Object info);

    /**
     * Returns the hash code of the object.
     * 
     * @return int
     *          hash code value for the object
     */
    public int hashCode();

    /**
     * Adds a new label to the ConnectionRetrievalInfo object.
     * 
     * @param name
     *        The name of the label to add.
     * @param value
     *        The value of the label to add.
     * @throws UniversalConnectionPoolException
     *         Thrown when the given name or value is null, when the name
     *         already exist in the ConnectionRetrievalInfo object, or when an
     *         error occurs.
     */
    public void addLabel(String name, String value)
    throws UniversalConnectionPoolException;

    /**
     * Removes a label from the ConnectionRetrievalInfo object.
     * 
     * @param name
     *        The name of the label to remove.
     * @throws UniversalConnectionPoolException
     *         Thrown when the given name is null, when the name does not exist
     *         in the ConnectionRetrievalInfo object, or when an error occurs.
     */
    public void removeLabel(String name)
    throws UniversalConnectionPoolException;

    /**
     * Returns a copy of the ConnectionRetrievalInfo object with no labels.
     * 
     * @return ConnectionRetrievalInfo
     *          A copy of the ConnectionRetrievalInfo object with no labels.
     */
    public ConnectionRetrievalInfo getCopyWithNoLabels();

    /**
     * Returns the labels of the ConnectionRetrievalInfo.
     * 
     * @return Properties object 
     * 
     */
    public Properties getLabels();    
}
