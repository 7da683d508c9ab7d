/*
 * Carries one order tracking as plain fields with a getter and setter each, with no checks or
 * conversion. finished reads false until setFinished is called, and every String field reads null
 * until set, so a tracking built without setters looks unfinished.
 */
package at.theapp.unitedoptics.domain;

/**
 * An order tracking from the backend; due is a "yyyy-MM-dd" date, timestamp "yyyy-MM-dd HH:mm:ss".
 */
public class Tracking {

	private long id;
	private String customerID;
	private String type;
	private String text;
	/**
	 * Stored as text and never parsed here.
	 */
	private String due;
	/**
	 * Its getter is named isFinished, not getFinished, as usual for a boolean property.
	 */
	private boolean finished;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDue() {
		return due;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
