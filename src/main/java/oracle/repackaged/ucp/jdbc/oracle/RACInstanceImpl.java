/*
 * Holds one RAC instance's identity (service, instance name, host and database unique name), which
 * is fixed once the object is built. It also holds load-balancing state that stays mutable: a
 * percent, a status and an affinity hint, changed through package-private setters.
 */
package oracle.repackaged.ucp.jdbc.oracle;

class RACInstanceImpl implements RACInstance {
    private final String service;
    private final String instance;
    private final String host;
    private final String database;
    /**
     * Until a setter runs, an instance reports 0 percent, UNKNOWN status and no affinity hint.
     */
    private int          percent = 0;
    private OracleLoadBalancingEvent.InstanceStatus status = OracleLoadBalancingEvent.InstanceStatus.UNKNOWN;
    private boolean affinityHint = false;
    
    RACInstanceImpl(String svc, String inst, String hst, String dbUniqName) {
        this.service = svc;
        this.instance = inst;
        this.host = hst;
        this.database = dbUniqName;
    }
    
    /**
     * Copies the four identity fields straight from dbinfo; percent, status and hint keep their
     * defaults.
     */
    RACInstanceImpl(OracleDatabaseInstanceInfo dbinfo) {
        this.service = dbinfo.serviceName ;
        this.instance = dbinfo.instanceName;
        this.host = dbinfo.hostName;
        this.database = dbinfo.databaseUniqName;
    }

    public String getService() {
        return this.service;
    }

    public String getInstance() {
        return this.instance;
    }

    public String getHost() {
        return this.host;
    }
    
    public String getDatabase() {
        return this.database;
    }
    
    public int getPercent() {
        return this.percent;
    }
    
    public OracleLoadBalancingEvent.InstanceStatus getInstanceStatus() {
        return this.status;
    }

    void setPercent(int rlbPercent) {
        this.percent = rlbPercent;
    }
    
    void setStatus(OracleLoadBalancingEvent.InstanceStatus rlbStatus) {
        this.status = rlbStatus;
    }
    
    boolean getAffinityHint() {
        return this.affinityHint;
    }
    
    void setAffinityHint(boolean affHint) {
        this.affinityHint = affHint;
    }

    @Override
    public String toString() {
        // Prints only the identity fields, so two instances with different percent or status look
        // the same here.
        return "Service name: " + this.service + ", " +
            "Instance name: " + this.instance + ", " +
            "Host name: " + this.host + ", " +
            "Database unique name: " + this.database;
    }

}
