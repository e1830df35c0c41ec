package sonification;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class TestAudioControl {
	/**
	 * Plays remix.wav with a changed sample rate.
	 */
	public static void main( String[] args )
	{
		try {
			String filename = "remix.wav";
			// From file
			AudioInputStream stream = AudioSystem.getAudioInputStream(new File(filename));

			AudioFormat format = stream.getFormat();
			// The 1 is the requested buffer size in bytes.
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format,
					1);
			SourceDataLine soundLine = (SourceDataLine) AudioSystem.getLine(info);
			soundLine.open(format);

			// Volume
			FloatControl volCtrl = (FloatControl) soundLine.getControl(FloatControl.Type.MASTER_GAIN);

			//Sample rate
			FloatControl sampleRateCtrl =  (FloatControl) soundLine.getControl(FloatControl.Type.SAMPLE_RATE);
			// A rate of 50000 changes pitch and speed relative to the file's own rate, if the line
			// supports this control.
			sampleRateCtrl.setValue(50000);

			// Continuously read the file and output it to the speakers
			soundLine.start();
			int BUFFER_SIZE = 128000;
			int nBytesRead = 0;
			byte[] abData = new byte[BUFFER_SIZE] ;
			// The loop never ends; at end of stream the file is read again from its beginning.
			while ( true )  {
				if ( nBytesRead == -1 ) {
					stream.close();
					stream = AudioSystem.getAudioInputStream(new File(filename));
				}
				try {
					nBytesRead = stream.read(abData, 0, abData.length);
				} catch ( IOException e )
				{
					e.printStackTrace();
				}
				// Only non-negative counts are written, so the -1 end marker never reaches write.
				if ( nBytesRead >= 0 ) {
					soundLine.write(abData, 0, nBytesRead);
				}
			}
		}
		catch ( LineUnavailableException e ) {
			e.printStackTrace();
		}
		catch ( UnsupportedAudioFileException e ) {
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}
}
