package sonification;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the lines contained in the error log file and sends each log entry as an event to the Esper runtime.
 */

public class ErrorLogParser implements Runnable {

	private boolean _running = true;
	private long _updateInterval = 1000;
	private long _filePointer;
	private RandomAccessFile _file;
	private String fileName;
	
	private RandomAccessFile file;
	private String logEntryPattern;
	private Pattern p;
	private EPServiceProvider epService;
	private Date referenceDate;
	private boolean demoMode;
	private int acceleration = 1;
	private boolean debug = false;
	
	
	/* The number of capturing groups in the log entry pattern. */
	public static final int NUM_FIELDS = 4;

	/**
	 * The last assignment to logEntryPattern is the one compiled; the earlier ones are
	 * overwritten.
	 */
	public ErrorLogParser(String fileName, boolean readExistingLines, Date referenceDate) throws FileNotFoundException{

		this.fileName = fileName;
		file = new RandomAccessFile(fileName, "r");
		this.referenceDate = referenceDate;
		epService = EPServiceProviderManager.getDefaultProvider();		
		
		logEntryPattern = "^\\[([\\w:\\s]+)\\] \\[([\\w]+)\\] (\\[([\\w\\d.\\s]+)\\])?([\\w\\s/.(\")-]+[\\-:]) ([\\w/\\s].+)";
		logEntryPattern = "^(\\[[\\w:\\s]+\\]) (\\[[\\w]+\\]) (\\[[\\w\\d.\\s]+\\])?([\\w\\s\\/.(\")-]+[\\-:])\\s*>?\\s*([\\w\\/\\s.]+)(?:\\s*,(\\s*\\w+:)\\s*([\\w\\/.=?:&-]+))?$";		
		logEntryPattern = "^(\\[[\\w:\\s]+\\]) (\\[[\\w]+\\]) (\\[[\\w\\d.\\s]+\\])?([\\w\\s\\/.(\")-]+[\\-:])\\s?([\\w\\/\\s.]+)";
		// Groups 1 to 3 keep their square brackets, so callers strip the first and last characters
		// of group 1 to get the date.
		logEntryPattern = "^(\\[[^\\]]+\\]) (\\[[^\\]]+\\]) (\\[[^\\]]+\\]) (.*)$";
		
		// Three bracketed fields (date, level, process) followed by the message.
		// Each [^\\]]+ matches anything other than ], the brackets are kept in the groups.
		p = Pattern.compile(logEntryPattern);

		demoMode  = true;
	}


	public void run() 
	{
		// Date format used to compare the elapsed time between errors
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
		
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			
			while (_running) {
				if (demoMode){
					// Lines before the first matching one are reported and skipped; a log with no
					// matching line has nothing to replay and is polled from its end.
					String line = file.readLine();
					while (line != null && !p.matcher(line).matches()){
						System.out.println("Not matching");
						System.out.println("Line: " + line);
						line = file.readLine();
					}
					if (line == null){
						_filePointer = file.getFilePointer();
						demoMode = false;
						continue;
					}

					Matcher matcher = p.matcher(line);
					/* Use the groups in the pattern to get the respective
					 * time in order to calculate the difference  */
					matcher.matches();
					/* Group 1 includes the brackets, strip them before parsing the date */
					
					String date = matcher.group(1).substring(1, matcher.group(1).length()-1);
					// Parsing here only validates the first line's date; its value is replaced by
					// the reference date below.
					Date d1 = sdf.parse(date);
					
					/* Wait until the reference date has been set */
					while (this.referenceDate.getTime() == 0){
						Thread.sleep(100);
					}
					
					// Gaps are measured from the reference date, so errors before it are sent
					// immediately and later ones wait their offset.
					d1 = this.referenceDate;
					
					while (line != null){
					
					matcher = p.matcher(line);

					if (matcher.matches() == true && NUM_FIELDS == matcher.groupCount())
					{
						Error error = new Error(
								matcher.group(3), 			//Process
								matcher.group(1).substring(1, matcher.group(1).length()-1),  //date-time
								matcher.group(4).trim());	//Message
						
						
						String d = matcher.group(1).substring(1, matcher.group(1).length()-1);
								
						Date d2 = d1;

						// The date format expects text like "Mon Jan 05 10:15:30 2015" in English,
						// with brackets already removed.
						d1 = sdf.parse(d);

						
						// Reading ahead before the sleep lets the loop end on the last line
						// without an extra pass.
						line = file.readLine(); 
						
						// Replay the entries with the time gaps found in the log
						long diff = d1.getTime() - d2.getTime();
						if (diff > 0) {
							if (debug){
								System.out.println("Error sleeping for " + (diff/acceleration) + " ms");
							}
							Thread.sleep(diff/acceleration);
						}
						
						epService.getEPRuntime().sendEvent(error);
					} else {
						// matches() is run again only to choose which message to print.
						if (!matcher.matches()){
							System.out.println("Not matching");
							System.out.println("Line: " + line);
						}else {
							System.err.println("Bad log entry (or problem with RE?):");
							System.err.println(line);
						}
						line = file.readLine();
					}

				}
					// After replay the position is recorded and the file kept open; the polling
					// branch then relies on _filePointer and file.length() afterwards.
					_filePointer = file.getFilePointer();
					demoMode = false;
				}else{
					//Polls the file for new lines. Suitable for running over an empty log file
					Thread.sleep(_updateInterval);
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
								Error error = new Error(
										matcher.group(3), 			//Process
										matcher.group(1),  //date-time
										matcher.group(4).trim());	//Message
								
								epService.getEPRuntime().sendEvent(error);
								
								// Each matched line in a poll adds a full update interval pause,
								// spacing events at least one interval apart.
								Thread.sleep(_updateInterval);
							} else {
								if (!matcher.matches()){
									System.out.println("Not matching");
									System.out.println("Line: " + line);
								}else {
									System.err.println("Bad log entry (or problem with RE?):");
									System.err.println(line);
								}
							}
						}
						_filePointer = raf.getFilePointer();
						raf.close();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Fatal error reading log file: " + e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}


}
