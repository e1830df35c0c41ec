/*
 * Declares the ways a log pattern can be tied to a sound given by URL. The windowed patterns also
 * take a span in seconds, and the grouped and load patterns also take a threshold or interval
 * bounds. Each may fail while reading or opening its sound.
 */
package sonification;

import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/** The patterns of the logs that can be turned into sound.
 */
public interface LogExample {

	public void monitorPageView(String method, String url, URL sound) throws UnsupportedAudioFileException, IOException;

	public void monitorGroupPageView(String method, String url, int seconds, int threshold, URL sound) throws UnsupportedAudioFileException, IOException;

	public void monitorError(String errorString, URL sound) throws LineUnavailableException, UnsupportedAudioFileException, IOException;

	public void monitorActiveUsers(int[] loadIntervals, int seconds, URL sound) throws UnsupportedAudioFileException, IOException, LineUnavailableException;

	public void monitorFunnel(String[] urls, int seconds, URL sound) throws LineUnavailableException, UnsupportedAudioFileException, IOException;
}
