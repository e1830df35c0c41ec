/*
 * Stand-in for the sound card, for machines that have none. It is not part of the program: it is on
 * the test classpath only, and Java Sound finds it through META-INF/services. Its one mixer gives
 * Clip and SourceDataLine lines that take as long as their sound lasts at the line's SAMPLE_RATE, and
 * print one line to standard error for what a listener would hear.
 */
package soundcard;

import java.io.DataInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

	private static final Mixer MIXER = new StubMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		return MIXER;
	}

	static void hear(String what) {
		System.err.println("[sound card stand-in] " + what);
	}

	static void pause(double seconds) {
		try {
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** What every line has; a line without controls or listeners. */
	static abstract class StubLine implements Line {
		boolean open;

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return find(type) != null;
		}

		public Control getControl(Control.Type type) {
			Control control = find(type);
			if (control == null) {
				throw new IllegalArgumentException("Unsupported control type: " + type);
			}
			return control;
		}

		private Control find(Control.Type type) {
			for (Control control : getControls()) {
				if (control.getType() == type) {
					return control;
				}
			}
			return null;
		}

		/**
		 * Listeners are dropped here, so none ever gets a LineEvent, unlike Java Sound lines,
		 * which send OPEN, CLOSE, START and STOP events to added listeners.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class StubMixer extends StubLine implements Mixer {
		private final Mixer.Info info = new Mixer.Info("Sound card stand-in", "none", "Prints what would be heard", "1") {};

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public Mixer.Info getMixerInfo() {
			return info;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { new Line.Info(Clip.class), new Line.Info(SourceDataLine.class) };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
		}

		public Line getLine(Line.Info info) {
			if (info.getLineClass() == Clip.class) {
				return new StubClip();
			}
			if (info.getLineClass() == SourceDataLine.class) {
				return new StubSourceDataLine();
			}
			throw new IllegalArgumentException("Unsupported line: " + info);
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		/**
		 * Does nothing here even though isSynchronizationSupported gives false, whereas the Mixer
		 * interface has synchronize throw IllegalArgumentException for lines it cannot
		 * synchronize.
		 */
		public void synchronize(Line[] lines, boolean maintainSync) {
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** A line with a format, a MASTER_GAIN and a SAMPLE_RATE control. */
	static abstract class StubDataLine extends StubLine implements DataLine {
		AudioFormat format;
		FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80, 6, 0.1f, -1, 0, "dB") {};
		FloatControl sampleRate;
		boolean running;

		void open(AudioFormat format) {
			this.format = format;
			sampleRate = new FloatControl(FloatControl.Type.SAMPLE_RATE, 0, 192000, 1, -1, format.getSampleRate(), "Hz") {
				@Override
				public void setValue(float value) {
					super.setValue(value);
					hear("sample rate set to " + value + " Hz");
				}
			};
			open = true;
		}

		public Control[] getControls() {
			return new Control[] { gain, sampleRate };
		}

		/**
		 * Returns at once in this stub, while DataLine.drain blocks until queued data has played;
		 * write here has already waited out the sound.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return isRunning();
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return 0;
		}

		public int available() {
			return 0;
		}

		public long getLongFramePosition() {
			return getFramePosition();
		}

		public long getMicrosecondPosition() {
			return 0;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	static class StubSourceDataLine extends StubDataLine implements SourceDataLine {

		public Line.Info getLineInfo() {
			return new Line.Info(SourceDataLine.class);
		}

		public void open(AudioFormat format, int bufferSize) {
			open(format);
		}

		@Override
		public void open(AudioFormat format) {
			super.open(format);
			hear("line opened at " + format.getSampleRate() + " Hz");
		}

		/** Takes as long as the bytes last at the current sample rate. */
		public int write(byte[] b, int off, int len) {
			pause(len / format.getFrameSize() / sampleRate.getValue());
			return len;
		}

		/**
		 * Always 0 in this stub, while a SourceDataLine reports how many frames it has played.
		 */
		public int getFramePosition() {
			return 0;
		}
	}

	/** A clip that keeps its frames and plays from its frame position for as long as they last. */
	static class StubClip extends StubDataLine implements Clip {
		byte[] data;
		int position;
		long startNanos;

		public Line.Info getLineInfo() {
			return new Line.Info(Clip.class);
		}

		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
			open(format);
			this.data = new byte[bufferSize];
			System.arraycopy(data, offset, this.data, 0, bufferSize);
		}

		public void open(AudioInputStream stream) throws IOException {
			byte[] data = new byte[(int) stream.getFrameLength() * stream.getFormat().getFrameSize()];
			new DataInputStream(stream).readFully(data);
			open(stream.getFormat(), data, 0, data.length);
		}

		public int getFrameLength() {
			return data.length / format.getFrameSize();
		}

		/**
		 * Gives 0 in this stub, whereas Clip.getMicrosecondLength gives the clip's length in
		 * microseconds.
		 */
		public long getMicrosecondLength() {
			return 0;
		}

		public int getFramePosition() {
			if (running) {
				double played = (System.nanoTime() - startNanos) / 1e9 * sampleRate.getValue();
				if (position + played < getFrameLength()) {
					return (int) (position + played);
				}
				// The frames are all played: the clip stops at the end position.
				position = getFrameLength();
				running = false;
			}
			return position;
		}

		public void setFramePosition(int frames) {
			position = frames;
			startNanos = System.nanoTime();
		}

		public void setMicrosecondPosition(long microseconds) {
		}

		public void setLoopPoints(int start, int end) {
		}

		/**
		 * Ignores the call in this stub, so nothing plays, whereas Clip.loop plays the clip's loop
		 * points repeatedly.
		 */
		public void loop(int count) {
		}

		@Override
		public void start() {
			if (!isRunning()) {
				startNanos = System.nanoTime();
				running = true;
				hear("clip started: " + getFrameLength() + " frames at " + sampleRate.getValue() + " Hz");
			}
		}

		@Override
		public void stop() {
			position = getFramePosition();
			running = false;
		}

		@Override
		public boolean isRunning() {
			getFramePosition();
			return running;
		}
	}
}
