package at.theapp.unitedoptics.domain;

/**
 * The JSON payload of a push message.
 */
public class NotificationMessage {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
