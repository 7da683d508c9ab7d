package at.theapp.unitedoptics.domain;

/**
 * A tip shown on one page of the home screen's tip pager.
 */
public class Tip {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
