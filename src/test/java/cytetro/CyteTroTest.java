/*
 * Checks that CyteTro turns the light to a given latitude and longitude, restores the start
 * position on reset, and sets diffuse and ambient terms from the diffuse checkbox state.
 */
package cytetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CyteTroTest {

	@Test
	public void lightMoveTurnsTheLightToTheGivenLatitudeAndLongitude() {
		CyteTro cyteTro = new CyteTro();
		// MainPanel's conversion of the input lat 0, lon 90
		cyteTro.moveLight(0 - 90, -90 - 90);
		float[] p = cyteTro.getLight().getCurrentPosition();
		// Latitude 0, longitude 90 lies on +y, at the start position's distance of 100; w stays 0
		// for a directional light.
		assertArrayEquals(new float[] {0, 100, 0, 0}, p, 1e-3f);

		cyteTro.reset();
		assertArrayEquals(new float[] {0, 0, 100, 0}, cyteTro.getLight().getCurrentPosition(), 0);
	}

	@Test
	public void theCheckedDiffuseBoxGivesDiffuseLight() {
		CyteTro cyteTro = new CyteTro();
		cyteTro.changeDiffuse(true);
		assertTrue(cyteTro.getLight().getDiffuse()[0] > 0);
		cyteTro.changeDiffuse(false);
		assertEquals(0, cyteTro.getLight().getDiffuse()[0], 0);
		assertTrue(cyteTro.getLight().getAmbient()[0] >= 0.5f);
	}
}
