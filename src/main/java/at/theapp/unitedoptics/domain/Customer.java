package at.theapp.unitedoptics.domain;

/**
 * The customer as the backend sends it on login and receives it on updateUser (push token).
 */
public class Customer {

	private String operatingSystem;
	private String pushToken;

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}
}
