/*
 * Drives the listeners through a count(*) statement over Access events in Esper's default runtime,
 * where each hit raises the count. The tests check how a LoadListener steers a playing Looper,
 * read back from the sample rates printed to standard error, and when a SingleHitGroupListener
 * starts its clip.
 */
package sonification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

import audio.Looper;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.UpdateListener;

/** The rules that the listeners apply to the counts of a statement. */
public class ListenersTest {

	private EPServiceProvider epService = EPServiceProviderManager.getDefaultProvider();

	/**
	 * The default provider is shared by every test, so destroying statements keeps an earlier
	 * listener from hearing later hits and restarts the count.
	 */
	@After
	public void destroyStatements() {
		epService.getEPAdministrator().destroyAllStatements();
	}

	@Test(timeout = 30000)
	public void loadThresholdsSetTheLoopersLevels() throws Exception {
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(heard, true));
		try {
			Looper player = new Looper();
			player.setSound(new File("sample/sounds/users.wav").toURI().toURL());
			player.play();
			countAccesses(new LoadListener(player, new int[] { 2, 3, 4, 5 }));
			hits(5);	// 1 is below the first threshold: down, then veryLow, low, fine and high
			// Waits for the rate of the last level; the test timeout ends the wait if it never
			// comes.
			while (!heard.toString().contains("12000.0")) {
				Thread.sleep(50);
			}
			// Leaves time for any further rate to print, so an extra one would fail the exact list
			// below.
			Thread.sleep(300);
		} finally {
			System.setErr(err);
		}
		List<String> rates = new ArrayList<>();
		for (String line : heard.toString().split("\n")) {
			if (line.contains("sample rate set to ")) {
				rates.add(line.replaceAll(".* to ", ""));
			}
		}
		// The sound's own rate is 8000 Hz, so levels 0.5, 0.75, 1 and 1.5 give 4000, 6000, 8000
		// and 12000; down sets no rate, which leaves four entries for five hits.
		assertEquals("[4000.0 Hz, 6000.0 Hz, 8000.0 Hz, 12000.0 Hz]", rates.toString());
	}

	@Test
	public void groupListenerPlaysAboveItsThreshold() throws Exception {
		Clip clip = AudioSystem.getClip();
		clip.open(AudioSystem.getAudioInputStream(new File("sample/sounds/popular.wav")));
		countAccesses(new SingleHitGroupListener(clip, "PageView", 2));
		hits(2);
		// Two hits give a count of 2, which is not above the threshold; the third gives 3 and
		// starts the clip.
		assertFalse(clip.isRunning());
		hits(1);
		assertTrue(clip.isRunning());
	}

	private void countAccesses(UpdateListener listener) {
		epService.getEPAdministrator().createEPL("select count(*) as countValue from sonification.Access").addListener(listener);
	}

	private void hits(int times) {
		for (int i = 0; i < times; i++) {
			epService.getEPRuntime().sendEvent(new Access("10.0.0.1", "12/Dec/2026:10:00:00 +0000", "GET /index.html HTTP/1.1", "200", "100", "-", "Mozilla/5.0"));
		}
	}
}
