package oracle.repackaged.ucp.common;

import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;

/**
 * Read-only statistics view that delegates almost every value to the pool; only remaining capacity
 * and average wait time are derived here.
 */
public class UniversalConnectionPoolStatisticsImpl implements UniversalConnectionPoolStatistics
{

    private final UniversalConnectionPoolBase m_cp;

    protected UniversalConnectionPoolStatisticsImpl(
            final UniversalConnectionPoolBase cp)
    {
        // Only checked when assertions are enabled; with them off, a null pool surfaces as a
        // NullPointerException on the first getter call.
        assert cp != null;
        this.m_cp = cp;
    }

    @Override
    public int getTotalConnectionsCount()
    {
        return m_cp.getTotalConnectionsCount();
    }

    @Override
    public int getAvailableConnectionsCount()
    {
        return m_cp.getAvailableConnectionsCount();
    }

    @Override
    public int getBorrowedConnectionsCount()
    {
        return m_cp.getBorrowedConnectionsCount();
    }

    @Override
    public int getAverageBorrowedConnectionsCount()
    {
        return m_cp.getAverageBorrowedConnectionsCount();
    }

    @Override
    public int getPeakConnectionsCount()
    {
        return m_cp.getPeakConnectionsCount();
    }

    @Override
    public int getRemainingPoolCapacityCount()
    {
        // Can go negative when the total exceeds the maximum pool size, for example max 10 with 12
        // open gives -2.
        final int count = m_cp.getMaxPoolSize()
                - m_cp.getTotalConnectionsCount();

        // Negative capacity is clamped to 0 so callers never see a deficit.
        return (count > 0) ? count : 0;
    }

    @Override
    public int getLabeledConnectionsCount()
    {
        return m_cp.getLabeledConnectionsCount();
    }

    @Override
    public int getConnectionsCreatedCount()
    {
        return m_cp.getConnectionsCreatedCount();
    }

    @Override
    public int getConnectionsClosedCount()
    {
        return m_cp.getConnectionsClosedCount();
    }

    @Override
    public long getAverageConnectionWaitTime()
    {
        long averageConnectionWaitTime = 0;

        // Successful and failed waits are averaged together, so failed waits pull the average up
        // or down as well.
        final long totalCount = (m_cp.getCumulativeSuccessfulConnectionWaitCount() + m_cp
                .getCumulativeFailedConnectionWaitCount());

        // Guards against division by zero before any wait has been recorded; the average stays 0
        // then.
        if (totalCount > 0)
        {
            final long totalTime = m_cp.getCumulativeSuccessfulConnectionWaitTime()
                    + m_cp.getCumulativeFailedConnectionWaitTime();

            // The long division truncates before Math.round sees it, so 1000 ms over 3 waits gives
            // 333, not 333.33 rounded.
            averageConnectionWaitTime = Math.round(totalTime / totalCount);
        }

        return averageConnectionWaitTime;
    }

    @Override
    public long getPeakConnectionWaitTime()
    {
        return m_cp.getPeakConnectionWaitTime();
    }

    @Override
    public int getAbandonedConnectionsCount()
    {
        return m_cp.getAbandonedConnectionsCount();
    }

    @Override
    public int getPendingRequestsCount()
    {
        return m_cp.getPendingRequestsCount();
    }

    /**
     * Returns cumulative connection wait time. Connection wait time =
     * {@link #getCumulativeSuccessfulConnectionWaitTime} +
     * {@link #getCumulativeFailedConnectionWaitTime} <br>
     * Note: this method does not reset its value internally.
     *
     * @return cumulative connection wait time in milliseconds from the time
     *         connection pool is activated
     */
    @Override
    public long getCumulativeConnectionWaitTime()
    {
        // Computed on each call from the two cumulative components, so it always equals their sum
        // at the moment of the call.
        return m_cp.getCumulativeSuccessfulConnectionWaitTime()
                + m_cp.getCumulativeFailedConnectionWaitTime();
    }

    @Override
    public long getCumulativeConnectionBorrowedCount()
    {
        return m_cp.getCumulativeConnectionBorrowedCount();
    }

    /**
     * Returns cumulative connection use time
     *
     * @return cumulative connection use time in milliseconds
     */
    @Override
    public long getCumulativeConnectionUseTime()
    {
        return m_cp.getCumulativeConnectionUseTime();
    }

    /**
     * Returns cumulative connection returned count.
     *
     * @return cumulative connection returned count
     */
    @Override
    public long getCumulativeConnectionReturnedCount()
    {
        return m_cp.getCumulativeConnectionReturnedCount();
    }

    /**
     * Returns cumulative successful connection wait time.
     *
     * @return cumulative successful connection wait time in milliseconds from
     *         the time connection pool is activated
     */
    @Override
    public long getCumulativeSuccessfulConnectionWaitTime()
    {
        return m_cp.getCumulativeSuccessfulConnectionWaitTime();
    }

    /**
     * Returns the cumulative number of connections successfully obtained.
     *
     * @return the cumulative number of connections successfully obtained.
     */
    @Override
    public long getCumulativeSuccessfulConnectionWaitCount()
    {
        return m_cp.getCumulativeSuccessfulConnectionWaitCount();
    }

    /**
     * Returns cumulative failed connection wait time.
     *
     * @return cumulative failed connection wait time in milliseconds from the
     *         time connection pool is activated
     */
    @Override
    public long getCumulativeFailedConnectionWaitTime()
    {
        return m_cp.getCumulativeFailedConnectionWaitTime();
    }

    /**
     * Returns the cumulative number of connections which were not successfully
     * obtained.
     *
     * @return the cumulative number of connections which were not successfully
     *         obtained.
     */
    @Override
    public long getCumulativeFailedConnectionWaitCount()
    {
        return m_cp.getCumulativeFailedConnectionWaitCount();
    }

    /**
     * Returns statistics in a string format for debugging purpose
     */
    @Override
    public String toString()
    {
        // Each getter is called separately and reads the pool live, so the printed values are not
        // one consistent snapshot under concurrent use.
        StringBuilder builder = new StringBuilder();
        builder.append("Statistics: ");
        builder.append("(AvailableConnectionsCount=").append(getAvailableConnectionsCount()).append("), ");
        builder.append("(BorrowedConnectionsCount=").append(getBorrowedConnectionsCount()).append("), ");
        builder.append("(TotalConnectionsCount=").append(getTotalConnectionsCount()).append("), ");
        builder.append("(ConnectionsCreatedCount=").append(getConnectionsCreatedCount()).append("), ");
        builder.append("(ConnectionsClosedCount=").append(getConnectionsClosedCount()).append("), ");
        builder.append("(AbandonedConnectionsCount=").append(getAbandonedConnectionsCount()).append("), ");
        builder.append("(LabeledConnectionsCount=").append(getLabeledConnectionsCount()).append("), ");
        builder.append("(PendingRequestsCount=").append(getPendingRequestsCount()).append("), ");
        builder.append("(RemainingPoolCapacityCount=").append(getRemainingPoolCapacityCount()).append("), ");
        builder.append("(PeakConnectionsCount=").append(getPeakConnectionsCount()).append("), ");
        builder.append("(PeakConnectionWaitTime=").append(getPeakConnectionWaitTime()).append("), ");
        builder.append("(AverageBorrowedConnectionsCount=").append(getAverageBorrowedConnectionsCount()).append("), ");
        builder.append("(AverageConnectionWaitTime=").append(getAverageConnectionWaitTime()).append("), ");
        builder.append("(CumulativeConnectionBorrowedCount=").append(getCumulativeConnectionBorrowedCount()).append("), ");
        builder.append("(CumulativeConnectionReturnedCount=").append(getCumulativeConnectionReturnedCount()).append("), ");
        builder.append("(CumulativeConnectionUseTime=").append(getCumulativeConnectionUseTime()).append("), ");
        builder.append("(CumulativeConnectionWaitTime=").append(getCumulativeConnectionWaitTime()).append("), ");
        builder.append("(CumulativeSuccessfulConnectionWaitCount=").append(getCumulativeSuccessfulConnectionWaitCount()).append("),");
        builder.append("(CumulativeSuccessfulConnectionWaitTime=").append(getCumulativeSuccessfulConnectionWaitTime()).append("), ");
        builder.append("(CumulativeFailedConnectionWaitCount=").append(getCumulativeFailedConnectionWaitCount()).append("), ");
        builder.append("(CumulativeFailedConnectionWaitTime=").append(getCumulativeFailedConnectionWaitTime()).append(')');
        return builder.toString();
    }

}
