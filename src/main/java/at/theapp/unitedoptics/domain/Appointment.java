/*
 * Carries one appointment as plain fields with a getter and setter each; no method checks or
 * converts a value. datetime and datetimeUnix are set separately and nothing keeps them in
 * agreement, so code that changes one must set the other itself.
 */
package at.theapp.unitedoptics.domain;

/**
 * An appointment from the backend; datetime and timestamp are "yyyy-MM-dd HH:mm:ss" strings, datetimeUnix is in seconds.
 */
public class Appointment {

	/**
	 * Zero until setId is called, as Java gives a long field no other start value.
	 */
	private long id;
	private String customerID;
	private String text;
	private String datetime;
	private long datetimeUnix;
	private String timestamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public long getDatetimeUnix() {
		return datetimeUnix;
	}

	public void setDatetimeUnix(long datetimeUnix) {
		this.datetimeUnix = datetimeUnix;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
