/*
 * Carries one timer as plain fields with a getter and setter each. The two next-dates are stored
 * as given: no method here computes them from scheduledDate and the intervals, so a change to an
 * interval leaves them unchanged until they are set again. The int intervals read 0 until set,
 * while every String field reads null.
 */
package at.theapp.unitedoptics.domain;

/**
 * A timer from the backend; the dates are "yyyy-MM-dd" strings, the intervals are in days.
 */
public class Timer {

	private long id;
	private String type;
	private String scheduledDate;
	/**
	 * Set on its own; the class does not add changeInterval to scheduledDate.
	 */
	private String nextChangeScheduledDate;
	private String nextOrderScheduledDate;
	/**
	 * A plain int with no range check, so 0 or a negative count is stored as given.
	 */
	private int changeInterval;
	private int orderInterval;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public String getNextChangeScheduledDate() {
		return nextChangeScheduledDate;
	}

	public void setNextChangeScheduledDate(String nextChangeScheduledDate) {
		this.nextChangeScheduledDate = nextChangeScheduledDate;
	}

	public String getNextOrderScheduledDate() {
		return nextOrderScheduledDate;
	}

	public void setNextOrderScheduledDate(String nextOrderScheduledDate) {
		this.nextOrderScheduledDate = nextOrderScheduledDate;
	}

	public int getChangeInterval() {
		return changeInterval;
	}

	public void setChangeInterval(int changeInterval) {
		this.changeInterval = changeInterval;
	}

	public int getOrderInterval() {
		return orderInterval;
	}

	public void setOrderInterval(int orderInterval) {
		this.orderInterval = orderInterval;
	}
}
