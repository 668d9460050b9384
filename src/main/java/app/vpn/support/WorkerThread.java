/*
 * Runs posted Runnables one after another on its own background thread, which starts as soon as
 * the object is constructed.
 */
package app.vpn.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerThread extends HandlerThread 
{
    private Handler handler;
    
    public WorkerThread(String name)
    {
        super(name);
        start();
        
        // getLooper waits until the started thread has prepared its Looper, so the handler is
        // ready before the constructor returns.
        Looper looper = getLooper();
        
        handler = new Handler(looper);
    }
    
    public void post(Runnable runnable)
    {
        handler.post(runnable);
    }
}
