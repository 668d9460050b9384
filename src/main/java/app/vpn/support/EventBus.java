/*
 * Broadcasts events as Android Messages to every Handler registered through a single shared
 * instance. send builds a Message whose what is the event's ordinal, attaches the optional Bundle,
 * and queues a copy on each handler with the given delay. removeEvents drops still-queued messages
 * of one event from every handler, and unregister stops future delivery to a handler.
 */
package app.vpn.support;

import app.vpn.connection.EventType;

import com.belsario.sslvpn.service.LogService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EventBus
{
	private static EventBus instance = new EventBus();

	/**
	 * Iterating a synchronized set requires holding its lock, which is why dispatchDelayed and
	 * removeEvents iterate inside synchronized(handlers).
	 */
	private final Set<Handler> handlers;

	private EventBus()
	{
		handlers = Collections.synchronizedSet(new HashSet<>());
	}
	
	private void dispatchDelayed(Message message, long delayMs)
	{
		synchronized(handlers)
		{
		    Iterator<Handler> iter = handlers.iterator();
		    
			while( iter.hasNext() )
			{
				Handler handler = iter.next();
				
				// Message.obtain(message) copies the template, so each handler queues its own
				// Message; the template itself is never sent.
				handler.sendMessageDelayed(Message.obtain(message), delayMs);
			}
		}
	}

	public static EventBus getInstance()
	{
		return instance;
	}
	
	public Handler createHandler(Handler.Callback callback)
	{
	    // Handler(Callback) binds to the calling thread's Looper, so callbacks run on the thread
	    // that called createHandler.
	    Handler h = new Handler(callback);
	    handlers.add(h);
	    return h;
	}

	public void post(EventType event)
	{
		send(event, null, 0);
	}

	public void postDelayed(EventType event, long delay)
	{
		send(event, null, delay);
	}

	public void postWithData(EventType event, Bundle b)
	{
		send(event, b, 0);
	}

	public void send(EventType event, Bundle b, long delayMs)
	{
		LogService.verbose("EventBus", "Sending event: " + event + ", delay: " + delayMs);
		Message msg = Message.obtain();
		if( b != null )
			msg.setData(b);

		// The receiver identifies events by ordinal, so this depends on EventType's declaration
		// order.
		msg.what = event.ordinal();
		dispatchDelayed(msg, delayMs);
	}

	public boolean unregister(Handler handler)
	{
		// Returns false when the handler was not registered; messages it already queued stay
		// queued.
		return handlers.remove(handler);
	}

	public void removeEvents(EventType event)
	{
		LogService.verbose("EventBus", "Removing events: " + event);
		synchronized(handlers)
		{
			Iterator<Handler> iter = handlers.iterator();
			
			while( iter.hasNext() )
			{
			    Handler h = iter.next();

				// Affects only messages still waiting in the queue; one already being handled is
				// not stopped.
				h.removeMessages(event.ordinal());
			}
		}
	}
}
