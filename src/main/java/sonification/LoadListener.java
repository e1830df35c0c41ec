/*
 * Maps the active-user count in each statement update to one of five player levels, using the
 * first four loadIntervals entries as bounds.
 */
package sonification;

import audio.Looper;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

/** Receives the count of active users from the EPL statement and sets the player's load level accordingly.
 */
public class LoadListener implements UpdateListener {

	private Looper player;
	private int[] loadIntervals;
	
	public LoadListener(Looper player, int[] loadIntervals){
		this.player = player;
		this.loadIntervals  = loadIntervals;
	}
	
	public void update(EventBean[] newEvents, 
            EventBean[] oldEvents) {
		
		EventBean event = newEvents[0];
		long load =  (long) event.get("countValue"); 
		
		System.out.println("Active users: " + load);
		
        // The first bound the count is below wins: with bounds {5,10,20,40}, a count of 12 passes
        // 5 and 10, so low is called.
        if (load < loadIntervals[0]){
        	player.down();
        }else if (load < loadIntervals[1]){
        	player.veryLow();
        }else if (load < loadIntervals[2]){
        	player.low();
        	System.out.println("Load: low(" + load + ")");
        }else if (load < loadIntervals[3]){
        	player.fine();
        }else {
        	player.high();
        }
    }

}
