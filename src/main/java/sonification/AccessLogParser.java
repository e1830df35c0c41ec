package sonification;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the lines contained in the access log file and sends each log entry as an event to the Esper runtime.
 */

public class AccessLogParser implements Runnable{

	private boolean _running = true;
	private long _updateInterval = 1000;
	private long _filePointer;
	private RandomAccessFile _file;
	private String fileName;
	
	private RandomAccessFile file;
	private String logEntryPattern;
	private Pattern p;
	private EPServiceProvider epService;
	private boolean demoMode;
	private int acceleration = 1;
	private Date referenceDate;
	private boolean debug = false;
	
	
	/* The number of capturing groups in the log entry pattern. */
	public static final int NUM_FIELDS = 9;

	public AccessLogParser(String fileName, boolean readExistingLines, Date referenceDate) throws FileNotFoundException{
		this.referenceDate = referenceDate;
		this.fileName = fileName;
		file = new RandomAccessFile(fileName, "r");
		epService = EPServiceProviderManager.getDefaultProvider();		
		
		logEntryPattern = "^([\\d.]+) (\\S+) (\\S+) \\[([\\w:/]+\\s[+\\-]\\d{4})\\] \"(.+?)\" (\\d{3}) (\\d+) \"([^\"]+)\" \"([^\"]+)\"";
		
		p = Pattern.compile(logEntryPattern);

		demoMode  = true;
	}


	public void run() 
	{
		// Date format used to compare the elapsed time between hits
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd/MMM/yyyy:HH:mm:ss z", Locale.ENGLISH);
		
		try {
			while (_running) {
				if (demoMode){
					// Demo mode replays the file from its current position, pacing events by the
					// timestamps in the log.
					_filePointer = 0;
					

					// Read next line. If no more lines, end demo.
					String line = file.readLine();
					// Lines before the first matching one are reported and skipped, so the first
					// matching line seeds the dates below.
					while (line != null && !p.matcher(line).matches()){
						System.err.println("Bad log entry (or problem with RE?):");
						System.err.println(line);
						line = file.readLine();
					}
					// An empty file or one fully replayed ends the whole process, not just this
					// thread.
					if (line == null){
						System.out.println("Reached the end of the file");
						System.exit(0);
					}
					
					Matcher matcher = p.matcher(line);
					/* Use the groups in the pattern to get the respective
					 * time in order to calculate the difference  */
						matcher.matches();
							// The first line's time seeds both the pacing baseline and the shared
							// reference date, so the first event causes no sleep.
							Date d1 = sdf.parse(matcher.group(4));
							referenceDate.setTime(d1.getTime());

					while (line != null){

						matcher = p.matcher(line);

						// Both checks are needed for a line to count: matches() for the line, and
						// the group count, which is fixed by the pattern, to keep it equal to
						// NUM_FIELDS.
						if (matcher.matches() == true && NUM_FIELDS == matcher.groupCount())
						{
							
							
							Access a = new Access(
									matcher.group(1),  //IP
									matcher.group(4),  //date-time
									matcher.group(5),  //get
									matcher.group(6),  //status
									matcher.group(7),  //amount
									matcher.group(8),  //unspecified
									matcher.group(9)); //unspecified
							
							
							String d = matcher.group(4);
							
							Date d2 = d1;

							d1 = sdf.parse(d);

							  // The next line is read before sleeping, so the loop condition sees
							  // end of file right after the last event is sent.
							  line = file.readLine();

							// Replay the entries with the time gaps found in the log
							long diff = d1.getTime() - d2.getTime();
							// Out-of-order or equal timestamps give diff <= 0 and are sent without
							// delay; acceleration divides the gap, so 2 halves a 3000 ms gap to
							// 1500 ms.
							if (diff > 0) {
								if (debug){
									System.out.println("Sleeping for " + (diff/acceleration) + " ms");
								}
								Thread.sleep(diff/acceleration);
							}

							epService.getEPRuntime().sendEvent(a);

						} else {
							System.err.println("Bad log entry (or problem with RE?):");
							System.err.println(line);
							System.err.println(matcher.groupCount());
							line = file.readLine();
						}
					}


				}else{
					//Polls the file for new lines. Suitable for running over an empty log file
					Thread.sleep(_updateInterval);
					// A shorter file resets the read position to its new end; only bytes beyond
					// _filePointer are parsed.
					long len = file.length();
					if (len < _filePointer) {
						// Log must have been jibbled or deleted.
						_filePointer = len;
					}
					else if (len > _filePointer) {
						// File must have had something added to it!
						RandomAccessFile raf = new RandomAccessFile(fileName, "r");
						raf.seek(_filePointer);
						String line = null;

						while ((line = raf.readLine()) != null) { 

							Matcher matcher = p.matcher(line); 
							if (matcher.matches() == true && NUM_FIELDS == matcher.groupCount()) {
								Access a = new Access(
										matcher.group(1),	//IP 
										matcher.group(4),	//date-time 
										matcher.group(5),	//get 
										matcher.group(6),	//status 
										matcher.group(7),	//amount 
										matcher.group(8), 	//unspecified
										matcher.group(9)); 	//unspecified
								
								System.out.println("Eventp IP: "+a.getIP());
								epService.getEPRuntime().sendEvent(a);
							}
						}
						// The position after the last full read is kept so the next poll starts
						// where this one stopped.
						_filePointer = raf.getFilePointer();
						raf.close();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Fatal error reading log file: " + e.getMessage());
			e.printStackTrace();
		}
	}


}
