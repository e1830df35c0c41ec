/*
 * Reads a space-separated configuration file and turns each recognised line into an Esper EPL
 * statement over Access or Error events. Each statement gets a listener that plays a preloaded
 * sound clip or drives a looping player. After that, one thread is started for each log file, the
 * access log and the error log. The configuration must be read first, because it may replace the
 * default log file names. A malformed line with a known keyword ends the process, while any other
 * exception stops reading and leaves the monitors added so far in place.
 */
package sonification;

import audio.Looper;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * All work happens in the constructor, so creating an instance registers the monitors and starts
 * both parser threads.
 */
public class testParser implements LogExample { 
	
	private Logger logger = Logger.getAnonymousLogger();
	/**
	 * Every monitor method registers its statement on this one provider, obtained once in the
	 * constructor.
	 */
	private EPServiceProvider epService;
	
	/**
	 * Assigned only by monitorActiveUsers, so a second active_users line replaces the reference to
	 * the first looper.
	 */
	Looper player; // looper object that plays the sound of the active users monitor
	/**
	 * Defaults that the access_log_file and error_log_file configuration lines can overwrite
	 * before the parsers start.
	 */
	String accessLogFileName = "access.log";
	String errorLogFileName = "error.log";
	
	public testParser() {
		
		String configFileName = "config.dat";
		epService = EPServiceProviderManager.getDefaultProvider();
		
		// Must run before the parser setup below, since it may change accessLogFileName and
		// errorLogFileName.
		initConfiguration(configFileName);	// reads and processes the config file
		// Date(0) is the Unix epoch.
		Date referenceDate = new Date(0);	// reference date handed to the log parsers
		
		// creates a thread for each one of the logs
		initAccessLogParser(accessLogFileName, referenceDate);
		initErrorLogParser(errorLogFileName, referenceDate);
	}
	
	private void initConfiguration(String fileName) {
		
		try {
			// A missing file throws FileNotFoundException into the catch below, so the program
			// continues with default log names and no monitors.
			BufferedReader file = new BufferedReader(new FileReader(fileName));
			
			String line;
			
			while ((line = file.readLine()) != null) {
				
				if (line.startsWith("#"))
					continue;
				
				// Splits on single spaces, so two spaces in a row produce an empty token and
				// change the token count that each branch checks. An empty line gives one empty
				// token that matches no keyword and is ignored, as is any unknown keyword.
				String[] tokens = line.split(" ");
				
				if (tokens[0].equals("access_log_file")) {
					if (tokens.length == 2) {
						accessLogFileName = tokens[1];
					}
					else {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}
				}
				else if (tokens[0].equals("error_log_file")) {
					if (tokens.length == 2) {
						errorLogFileName = tokens[1];
					}
					else {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}
				}
				else if (tokens[0].equals("pageview")) {
					
					URL url;
					
					// Five tokens give a windowed count, for example "pageview home 60 10
					// ding.wav" gives a 60-second window with threshold 10. Three tokens give a
					// monitor for single hits.
					if (tokens.length == 5) {
						// A malformed URL or a non-numeric field throws into the outer catch,
						// which stops reading further lines without exiting.
						url = new URL(tokens[4]);
						int timeInterval = Integer.parseInt(tokens[2]);
						int threshold = Integer.parseInt(tokens[3]);
						
						monitorGroupPageView("GET", tokens[1], timeInterval, threshold, url);
						// create pageviews event (GET)
						// (page url, timewindow, hits threshold, sound file link)
						
						System.out.println("Added group page view event");
					}
					else if (tokens.length == 3) {
						url = new URL(tokens[2]);
						monitorPageView("GET", tokens[1], url);
						// create pageviews event (GET)
						// (page url, sound file link)
						
						System.out.println("Added page view event");
					}
					else {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}
				}
				else if (tokens[0].equals("goal_conversion")) {
					
					URL url;
					
					// The method token is passed through, and monitorPageView silently skips
					// anything other than GET or POST. In the six-token form, monitorGroupPageView
					// acts only on GET.
					if (tokens.length == 4) {
						url = new URL(tokens[3]);
						monitorPageView(tokens[1], tokens[2], url);
						// create a single hit event (action, url, link to sound)
						
						System.out.println("Added goal conversion event");						
					}
					else if (tokens.length == 6) {
						int timeInterval = Integer.parseInt(tokens[3]);
						int threshold = Integer.parseInt(tokens[4]);
						url = new URL(tokens[5]);
						monitorGroupPageView(tokens[1], tokens[2], timeInterval, threshold, url);
						// create a goal conversion event (action, url, timewindow, hits threshold, link to sound)
						
						System.out.println("Added group goal conversion event");
					}
					else {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);					
					}
				}
				else if (tokens[0].equals("error")) {
					
					URL url;
					if (tokens.length == 2) {
						url = new URL(tokens[1]);
						monitorError("*", url);
						// create monitor for any error (link to sound)
						
						System.out.println("Added error event");
					}
					else {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}
				}
				else if (tokens[0].equals("funnel")) {
					
					// At least five tokens means at least two pages. For "funnel 30 a b c s.wav",
					// seqLen is 6-3=3, so seq holds a, b, c and the sound is s.wav.
					if (tokens.length < 5) {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}
					
					int seconds = Integer.parseInt(tokens[1]);
					int seqLen = tokens.length - 3;
					String[] seq = Arrays.copyOfRange(tokens, 2, 2 + seqLen);
					URL url = new URL(tokens[tokens.length - 1]);
					
					monitorFunnel(seq, seconds, url);
					// create monitor for funnel (timewindow, seq, url2sound)
					
					System.out.println("Added funnel event");
				}
				else if (tokens[0].equals("active_users")) {
					
					// Needs the window seconds, exactly four interval values and the sound URL.
					if (tokens.length != 7) {
						System.out.println("The format of the configuration file is wrong");
						System.exit(-1);
					}

					int seconds = Integer.parseInt(tokens[1]);
					
					int[] intervals = new int[4];
					
					for (int i = 0; i < intervals.length; i++) {
						intervals[i] = Integer.parseInt(tokens[2+i]);
					}
					
					URL url = new URL(tokens[tokens.length - 1]);
					
					monitorActiveUsers(intervals, seconds, url);
					// create monitor for active users (timewindow, vector indicating which value for each range, url2sound)
					
					System.out.println("Added active users event");
				}
			}
			file.close();
		}
		catch (Exception e) {	
			// Monitors registered before the failing line stay active, and the constructor goes on
			// to start the parsers.
			System.err.println("Error; " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void initAccessLogParser(String fileName, Date referenceDate) {
		System.out.println("Using access log file: " + fileName);
		try {
			// A FileNotFoundException from the parser constructor ends the process before any
			// thread is started for that log.
			new Thread(new AccessLogParser(fileName, true, referenceDate)).start();
		}
		catch (FileNotFoundException e) {
			System.out.println("Access log file " + fileName + " not found, exiting ...");
			System.exit(-1);
		}
	}
	
	private void initErrorLogParser(String fileName, Date referenceDate) {
		System.out.println("Using error log file: " + fileName);
		try {
			new Thread(new ErrorLogParser(fileName, true, referenceDate)).start();
		}
		catch (FileNotFoundException e) {
			System.out.println("Error log file " + fileName + " not found, exiting ...");
			System.exit(-1);
		}
	}
	
	/**
	 * The parser threads are created from the non-daemon main thread, so the JVM keeps running
	 * after main returns.
	 */
	public static void main(String[] argv) {
		new testParser();
	}
	
	public void monitorPageView(String method, String url, URL sound) throws UnsupportedAudioFileException, IOException {
		
		System.out.println("MPV: " + method);
		
		String expression;
		// The request string must match exactly. GET is matched with HTTP/1.1 and POST with
		// HTTP/1.0, so url "index.html" gives 'GET /index.html HTTP/1.1'. Any other method returns
		// without a statement.
		if (method.equals("GET")) {
			expression = "select * from sonification.Access(request='GET /" + url + " HTTP/1.1')";
		}
		else if (method.equals("POST")) {
			expression = "select * from sonification.Access(request='POST /" + url + " HTTP/1.0')";
		}
		else {
			return;
		}
			
		logger.finest("Single hit monitor added: " + expression);
        // The statement exists before the clip loads, so if loading the sound throws, it stays
        // registered with no listener.
        EPStatement statement = epService.getEPAdministrator().createEPL(expression);

        try {
	        // The clip is opened once here and kept by the listener for every match. Because the
	        // audio is loaded into memory on open, the stream can be closed right away.
	        Clip clip = AudioSystem.getClip();
			AudioInputStream ais = AudioSystem.getAudioInputStream(sound);
			clip.open(ais);
			ais.close();
			
	        statement.addListener(new SingleHitListener(clip, "PageView"));
        } catch (LineUnavailableException ex) {
            System.err.println("Error: " + ex.getMessage());
            ex.printStackTrace();
            System.exit(-1);
        }		
	}
	
	
	public void monitorGroupPageView(String method, String url, int seconds, int threshold, URL sound) throws UnsupportedAudioFileException, IOException {

		// Methods other than GET create nothing and report nothing.
		if (method.equals("GET")) {
			// Counts matching requests over a sliding window of the given number of seconds; the
			// listener compares the count with the threshold.
			String expression = "select count(*) as countValue from sonification.Access.win:time(" + seconds + " sec) as access where access.request='" + method + " /" + url + " HTTP/1.1'";
			
			System.out.println(expression);
			logger.finest("Group hit monitor added: " + expression);
			System.out.println(expression);
	        EPStatement statement = epService.getEPAdministrator().createEPL(expression);
	        
	        try {
		        Clip clip = AudioSystem.getClip();
				AudioInputStream ais = AudioSystem.getAudioInputStream(sound);
				clip.open(ais);
				ais.close();
				
		        statement.addListener(new SingleHitGroupListener(clip, "PageView", threshold));
		        System.out.println("Event added");
	        } catch (LineUnavailableException ex) {
	            System.err.println("Error: " + ex.getMessage());
	            ex.printStackTrace();
	            System.exit(-1);
	        }
		}
	}
	
	public void monitorError(String errorString, URL sound) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		String expression;
		// LIKE '%' matches any non-null message. Any other string matches messages that contain
		// it.
		if (errorString.equals("*")) {
			expression = "select * from sonification.Error where message LIKE '%'";
		}
		else {
			expression = "select * from sonification.Error where message LIKE '%" + errorString + "%'";
		}
		logger.finest("Error monitor added: " + expression);
		System.out.println("Error monitor added: " + expression);

        EPStatement statement = epService.getEPAdministrator().createEPL(expression); // answer is sent to SingleHitListener()

        Clip clip = AudioSystem.getClip();
		AudioInputStream ais = AudioSystem.getAudioInputStream(sound);
		clip.open(ais);
		ais.close();

        statement.addListener(new SingleHitListener(clip, "Error"));
	}
	
	public void monitorActiveUsers(int[] loadIntervals, int seconds, URL sound) throws UnsupportedAudioFileException, IOException, LineUnavailableException {

		// The loop starts playing at once, before any event arrives. LoadListener then receives
		// this player together with the interval bounds.
		player = new Looper();
        player.setSound(sound);
        player.play();
	
		// Counts the distinct IPs in the window, one for each active user.
		String expression = "select count(distinct IP) as countValue from sonification.Access.win:time(" + seconds + " sec)";
	
		logger.finest("Load monitor added: " + expression);
	
		EPStatement statement = epService.getEPAdministrator().createEPL(expression); // answer is sent to LoadListener()
	
		statement.addListener(new LoadListener(player, loadIntervals));

	}
	
	
	
	public void monitorFunnel(String[] urls, int seconds, URL sound) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		String expression;
		
		// An empty sequence registers nothing.
		if (urls.length == 0) return;
		
        //construct event pattern from the url sequence, all hits from the same IP
        expression = "select * from pattern[every a=sonification.Access(request='GET /" + urls[0] + " HTTP/1.1')";
        
        // Tags run a, b, c, and so on. For urls x, y, z this yields "every a=...x... -> (b=...y...
        // and a.IP=b.IP) -> c=...z... and a.IP=b.IP and b.IP=c.IP) ) where timer:within(n
        // seconds)]". Index i-'b'+1 maps tag b to urls[1].
        for (char i = 'b'; i - 'b' < urls.length - 1; i++) {
        	expression += (i == 'b' ? " -> (" : " -> ") + i + "=sonification.Access(request='GET /" + urls[i - 'b'+1] + " HTTP/1.1'";
            // For step c this adds a.IP=b.IP and b.IP=c.IP, a chain of equalities that ties every
            // step to the IP of the first hit.
            for (char j = 'a'; j - 'a' < i - 'b'+1; j++)
                expression += " and " + j + ".IP=" + (char)(j+1) + ".IP";
            expression += ") ";
        }
        // The steps after the first are guarded together, so the time window covers the whole
        // sequence from the first hit, not each single step.
        if (urls.length > 1) expression += ") ";
        expression += "where timer:within(" + seconds + " seconds)]";

        logger.finest("Multiple hits monitor added: " + expression);

        EPStatement statement = epService.getEPAdministrator().createEPL(expression);
        
        // Loaded after the statement is created, so a sound failure leaves the pattern registered
        // without a listener.
        Clip clip = AudioSystem.getClip();
		AudioInputStream ais = AudioSystem.getAudioInputStream(sound);
		clip.open(ais);
		ais.close();

        statement.addListener(new SequenceHitListener(clip));
	}
}
