package audio;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Plays a sound over and over on its own thread; the load level sets the sample rate it is played at.
 */
public class Looper implements Runnable {

	private URL sound;
	private byte[] data;
	private AudioFormat format;
	private SourceDataLine line;
	private FloatControl sampleRate;
	private Queue levels = new Queue(); // multiples of the sound's own rate; 0 stops the sound

	public void setSound(URL sound) {
		this.sound = sound;
	}

	/**
	 * Opens the sound and starts playing it at its own rate; returns at once.
	 */
	public void play() throws UnsupportedAudioFileException, IOException, LineUnavailableException {
		AudioInputStream stream = AudioSystem.getAudioInputStream(sound);
		format = stream.getFormat();
		data = new byte[(int) stream.getFrameLength() * format.getFrameSize()];
		new DataInputStream(stream).readFully(data);
		stream.close();

		line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		line.start();
		sampleRate = (FloatControl) line.getControl(FloatControl.Type.SAMPLE_RATE);

		// run never returns, so it gets its own thread and play returns at once.
		new Thread(this).start();
	}

	public void run() {
		// Level 1 plays the first repetition at the sound's own rate without waiting for a level.
		float level = 1;
		while (true) {
			// Between two repetitions takes the levels waiting; after down() waits for the next one.
			while (levels.numWaiting() > 0 || level == 0) {
				level = (Float) levels.get();
				if (level > 0) {
					// A level of 0 leaves the rate as it was; 1.5 on an 8000 Hz sound sets 12000
					// Hz.
					sampleRate.setValue(level * format.getSampleRate());
				}
			}
			// A new level takes effect only after the whole sound has been written.
			line.write(data, 0, data.length);
		}
	}

	public void down() {
		levels.put(0f);
	}

	public void veryLow() {
		levels.put(0.5f);
	}

	public void low() {
		levels.put(0.75f);
	}

	public void fine() {
		levels.put(1f);
	}

	public void high() {
		levels.put(1.5f);
	}
}
