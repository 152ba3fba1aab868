package oracle.repackaged.ucp.common;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;

/**
 * Per-retrieval-info FIFO of waiting borrowers; each waiter blocks on its own lock object, so one
 * notify wakes exactly the oldest waiter for that key.
 */
class BorrowRequestQueue 
{
    private Map<ConnectionRetrievalInfo, LinkedList<Object>> mapRequests = new HashMap<>();
    
    void waitAvailable(ConnectionRetrievalInfo cri, long timeout)
            throws InterruptedException 
    {
        LinkedList<Object> list = null;
        Object obj = new Object();
        
        // The waiter holds its own lock from before it is queued until it waits, so a notify
        // cannot land in between and be lost.
        synchronized (obj)
        {
            synchronized (this)
            {
                list = mapRequests.get(cri);
              
                if (null == list) 
                {
                    list = new LinkedList<>();
                    mapRequests.put(cri, list);
                }

                list.addLast(obj);
            }
	
            try
            {
                obj.wait(timeout);
            }
            finally
            {
                synchronized (this) 
                {
                    // Runs after a timeout or an interrupt too, so a waiter that was not notified
                    // still leaves the queue.
                    list.remove(obj);        
                }
            }
        }
    }

    void notifyAvailable(ConnectionRetrievalInfo cri)
    {
        Object obj;
        
        synchronized (this)
        {
            LinkedList<Object> list = mapRequests.get(cri);
            
            if (null == list)
            {
                return;
            }
            if (0 == list.size())
            {
                return;
            }
            // Removing the waiter here means a later notify goes to the next waiter and not the
            // same one again.
            obj = list.removeFirst();
        }
        
        synchronized (obj)
        {
            obj.notify();
        }
    }
}
