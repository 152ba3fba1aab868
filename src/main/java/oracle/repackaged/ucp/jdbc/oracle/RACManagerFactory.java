/*
 * Returns a new RACManagerImpl on every call; nothing is cached or shared.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.UniversalConnectionPoolException;

public class RACManagerFactory {
    public static RACManager getRACManager() throws UniversalConnectionPoolException {
        return new RACManagerImpl();
    }

}
