package sonification;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

import javax.sound.sampled.Clip;

/** Plays the clip from the start each time the statement notifies events.
 */
public class SequenceHitListener implements UpdateListener{
	
	private Clip clip;

	public SequenceHitListener(Clip clip){
		this.clip = clip;
	}
	
	@Override
	public void update(EventBean[] newEvents, EventBean[] oldEvents) {
        // Rewinding first restarts the clip from the start even if it was playing or had reached
        // its end.
        clip.setFramePosition(0);
        clip.start();
		
	}

}
