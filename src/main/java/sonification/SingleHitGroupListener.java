package sonification;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

import javax.sound.sampled.Clip;

public class SingleHitGroupListener implements UpdateListener{

	private Clip clip;
	private int threshold;
	private String errorMessage;  //null if unspecified
	
	public SingleHitGroupListener(Clip clip, int threshold){
		this.clip = clip;
		this.errorMessage = null;
		this.threshold = threshold;
	}
	
	public SingleHitGroupListener(Clip clip, String errorMessage, int threshold){
		this.clip = clip;
		this.errorMessage = errorMessage;
		this.threshold = threshold;
	}
	
	@Override
	public void update(EventBean[] newEvents, EventBean[] oldEvents) {
		
		EventBean event = newEvents[0];
		// Only the first new event is read; newEvents must be non-null and non-empty.
		long count =  (long) event.get("countValue");  				//Note that the count was named countValue in the select statement.
		
        // Only notify once the error has happened more than threshold times
		if (count > threshold){
			// A clip already playing is not restarted, so bursts give one sound rather than
			// overlapping restarts.
			if (!clip.isRunning()){
				clip.setFramePosition(0);
				clip.start();
			}
		}
        
	}

}
