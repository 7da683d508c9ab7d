/*
 * Stand-in for the SatelliteMenu library, which no registry serves: one entry of SatelliteMenu,
 * an id reported to the click listener and the drawable its button shows.
 */
package android.view.ext;

public class SatelliteMenuItem {

	final int id;
	final int drawableRes;

	public SatelliteMenuItem(int id, int drawableRes) {
		this.id = id;
		this.drawableRes = drawableRes;
	}
}
