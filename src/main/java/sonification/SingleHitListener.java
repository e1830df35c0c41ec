package sonification;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

import javax.sound.sampled.Clip;

/** Plays the clip for each notified event unless it is already playing.
 */

public class SingleHitListener implements UpdateListener{

	private Clip clip;

	private String errorMessage;  //null if unspecified
	
	/** Constructor without message which stores the sonification preferences.
	 * @param clip - javax.sound.sampled.Clip: the sound to be played.
	 */
	public SingleHitListener(Clip clip){
		this.clip = clip;
		this.errorMessage = null;
	}
	
	public SingleHitListener(Clip clip, String errorMessage){
		this.clip = clip;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Every notification rings at most once while the clip plays; event contents are not read.
	 */
	@Override
	public void update(EventBean[] newEvents, EventBean[] oldEvents) {
		
		// Reading index 0 fails on a null or empty array even though the event is unused.
		EventBean event = newEvents[0];
				if (!clip.isRunning()){
					clip.setFramePosition(0);
					clip.start();
				}

	}

}
