package sonification;

/** One entry of the access log, sent as an event to the Esper runtime.
 */
public class Access {

	private String IP;
	private String dateTime;
	private String request;
	private String status;
	private String amount;
	private String referrer;
	private String userAgent;

	/**
	 * Every field is kept as the log's text, status and amount too; only IP and request have
	 * getters for statements to read.
	 */
	public Access(String IP, String dateTime, String request, String status, String amount, String referrer, String userAgent) {
		this.IP = IP;
		this.dateTime = dateTime;
		this.request = request;
		this.status = status;
		this.amount = amount;
		this.referrer = referrer;
		this.userAgent = userAgent;
	}

	public String getIP() {
		return IP;
	}

	public String getRequest() {
		return request;
	}
}
