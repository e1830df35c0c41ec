package sonification;

/** One entry of the error log, sent as an event to the Esper runtime.
 */
public class Error {

	private String process;
	private String dateTime;
	private String message;

	/**
	 * Only the message has a getter; process and dateTime are never read.
	 */
	public Error(String process, String dateTime, String message) {
		this.process = process;
		this.dateTime = dateTime;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
