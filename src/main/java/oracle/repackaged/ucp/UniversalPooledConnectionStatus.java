package oracle.repackaged.ucp;

/**
 * Defines the various states of Universal Pooled Connection object. 
 * 
 */
public class UniversalPooledConnectionStatus
{
    /** The connection is a normal connection. */
    public static final String STATUS_NORMAL_DESC = "Normal";
    /** The connection is closed */
    public static final String STATUS_CLOSED_DESC = "Closed";
    /** The connection is marked bad */
    public static final String STATUS_BAD_DESC = "Bad";
    /** The connection is to be closed when returned to the pool  */
    public static final String STATUS_CLOSE_ON_RETURN_DESC = 
      "Close connection when returned to pool";
    /** The connection is to be closed and replaced when returned to the pool.*/
    public static final String STATUS_REPLACE_ON_RETURN_DESC = 
      "Close and replace connection when returned to pool";

    /**
     * Codes run 0 to 4 and must stay distinct, because equals compares the code alone.
     */
    public static final UniversalPooledConnectionStatus STATUS_NORMAL = 
      new UniversalPooledConnectionStatus(0, STATUS_NORMAL_DESC);
    public static final UniversalPooledConnectionStatus STATUS_CLOSE_ON_RETURN =
      new UniversalPooledConnectionStatus(1, STATUS_CLOSE_ON_RETURN_DESC);
    public static final UniversalPooledConnectionStatus STATUS_REPLACE_ON_RETURN =
      new UniversalPooledConnectionStatus(2, STATUS_REPLACE_ON_RETURN_DESC);
    public static final UniversalPooledConnectionStatus STATUS_CLOSED = 
      new UniversalPooledConnectionStatus(3, STATUS_CLOSED_DESC);
    public static final UniversalPooledConnectionStatus STATUS_BAD = new UniversalPooledConnectionStatus(4, STATUS_BAD_DESC);

  /**
   * The initial 0 is always replaced by the constructor.
   */
  private int m_status = 0;
  private String m_desc;

  /**
   * Private, so these five constants are the only instances, and comparing them with == gives the
   * same result as equals.
   */
  private UniversalPooledConnectionStatus(int status, String desc) 
  {
    m_status= status;
    m_desc = desc;
  }

  /**
   * Returns false for null and for any object that is not a UniversalPooledConnectionStatus.
   */
  public boolean equals(Object status)
  {
    if (!(status instanceof UniversalPooledConnectionStatus))
      return false;

    if (((UniversalPooledConnectionStatus)status).getStatus() == m_status)
      return true;

    return false;
  }

  /**
   * Returns the description, for example "Bad" for STATUS_BAD, not the constant name.
   */
  public String toString() 
  {
    return m_desc;
  }

  protected int getStatus() 
  {
    return m_status;
  }
}
