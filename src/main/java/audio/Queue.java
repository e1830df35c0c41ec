/*
 * Blocking FIFO queue: put appends and wakes waiters; get removes the oldest element.
 */
package audio;

import java.util.Vector;

public class Queue 
{
	private Vector vec = new Vector();
	
	public synchronized int numWaiting() 
	{
		return( vec.size() );
	}

	public synchronized void put( Object o )
	{
		vec.addElement( o );
		notifyAll();
	}
	
	public synchronized Object get()
	{
		while( true )
		{
			if( vec.size() > 0 )
			{
				Object o = vec.elementAt(0);
				vec.removeElementAt(0);
				return( o );
			}
			try 
			{
				// Interrupts are ignored, so get returns only once an element exists.
				wait();
			} catch( InterruptedException e ) {}
		}	
	}
}
