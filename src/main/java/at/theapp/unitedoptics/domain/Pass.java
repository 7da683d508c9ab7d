/*
 * Holds one pass as plain fields with a getter and setter each. No method validates, converts or
 * derives anything, so every value stays the exact text it was set to, and a field never set reads
 * as null. Besides the id, customer id and descriptive fields, the class keeps two parallel groups
 * of ten values, one group with the suffix Right and one with Left.
 */
package at.theapp.unitedoptics.domain;

/**
 * A glass or lens pass from the backend with the values of the right and the left eye; date is a "yyyy-MM-dd" string.
 */
public class Pass {

	/**
	 * The only field that is not a String; it reads 0 until setId is called.
	 */
	private long id;
	private String customerID;
	private String type;
	private String text;
	private String forename;
	private String surname;
	/**
	 * Kept as text, and no method here checks or parses the format.
	 */
	private String date;
	private String amplification;
	private String auftnr;
	/**
	 * The Right group: sph, cyl, axis, add, prism1, prism2, basis1, basis2, hight and pd, each
	 * with a Left twin of the same stem, so code for one eye maps to the other by swapping the
	 * suffix.
	 */
	private String sphRight;
	private String cylRight;
	private String axisRight;
	private String addRight;
	private String prism1Right;
	private String prism2Right;
	private String basis1Right;
	private String basis2Right;
	/**
	 * The field and its accessors are spelled hight, so any code that maps them by name must use
	 * that spelling.
	 */
	private String hightRight;
	private String pdRight;
	/**
	 * The Left group, in the same order as the Right group above.
	 */
	private String sphLeft;
	private String cylLeft;
	private String axisLeft;
	private String addLeft;
	private String prism1Left;
	private String prism2Left;
	private String basis1Left;
	private String basis2Left;
	/**
	 * Spelled hight like its right-eye twin.
	 */
	private String hightLeft;
	private String pdLeft;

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

	public String getForename() {
		return forename;
	}

	public void setForename(String forename) {
		this.forename = forename;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAmplification() {
		return amplification;
	}

	public void setAmplification(String amplification) {
		this.amplification = amplification;
	}

	public String getAuftnr() {
		return auftnr;
	}

	public void setAuftnr(String auftnr) {
		this.auftnr = auftnr;
	}

	/**
	 * Returns the text unchanged; a caller that needs a number parses it and must handle null or
	 * non-numeric text.
	 */
	public String getSphRight() {
		return sphRight;
	}

	/**
	 * Any string, including an empty one, is accepted as is.
	 */
	public void setSphRight(String sphRight) {
		this.sphRight = sphRight;
	}

	public String getCylRight() {
		return cylRight;
	}

	public void setCylRight(String cylRight) {
		this.cylRight = cylRight;
	}

	public String getAxisRight() {
		return axisRight;
	}

	public void setAxisRight(String axisRight) {
		this.axisRight = axisRight;
	}

	public String getAddRight() {
		return addRight;
	}

	public void setAddRight(String addRight) {
		this.addRight = addRight;
	}

	public String getPrism1Right() {
		return prism1Right;
	}

	public void setPrism1Right(String prism1Right) {
		this.prism1Right = prism1Right;
	}

	public String getPrism2Right() {
		return prism2Right;
	}

	public void setPrism2Right(String prism2Right) {
		this.prism2Right = prism2Right;
	}

	public String getBasis1Right() {
		return basis1Right;
	}

	public void setBasis1Right(String basis1Right) {
		this.basis1Right = basis1Right;
	}

	public String getBasis2Right() {
		return basis2Right;
	}

	public void setBasis2Right(String basis2Right) {
		this.basis2Right = basis2Right;
	}

	public String getHightRight() {
		return hightRight;
	}

	public void setHightRight(String hightRight) {
		this.hightRight = hightRight;
	}

	public String getPdRight() {
		return pdRight;
	}

	public void setPdRight(String pdRight) {
		this.pdRight = pdRight;
	}

	public String getSphLeft() {
		return sphLeft;
	}

	public void setSphLeft(String sphLeft) {
		this.sphLeft = sphLeft;
	}

	public String getCylLeft() {
		return cylLeft;
	}

	public void setCylLeft(String cylLeft) {
		this.cylLeft = cylLeft;
	}

	public String getAxisLeft() {
		return axisLeft;
	}

	public void setAxisLeft(String axisLeft) {
		this.axisLeft = axisLeft;
	}

	public String getAddLeft() {
		return addLeft;
	}

	public void setAddLeft(String addLeft) {
		this.addLeft = addLeft;
	}

	public String getPrism1Left() {
		return prism1Left;
	}

	public void setPrism1Left(String prism1Left) {
		this.prism1Left = prism1Left;
	}

	public String getPrism2Left() {
		return prism2Left;
	}

	public void setPrism2Left(String prism2Left) {
		this.prism2Left = prism2Left;
	}

	public String getBasis1Left() {
		return basis1Left;
	}

	public void setBasis1Left(String basis1Left) {
		this.basis1Left = basis1Left;
	}

	public String getBasis2Left() {
		return basis2Left;
	}

	public void setBasis2Left(String basis2Left) {
		this.basis2Left = basis2Left;
	}

	public String getHightLeft() {
		return hightLeft;
	}

	public void setHightLeft(String hightLeft) {
		this.hightLeft = hightLeft;
	}

	public String getPdLeft() {
		return pdLeft;
	}

	public void setPdLeft(String pdLeft) {
		this.pdLeft = pdLeft;
	}
}
