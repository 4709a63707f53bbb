/*
 * Checks that ChartLoader reads the header and data lines of a generated chart file, picks the
 * model whose polygon count matches the number of y lines, and reads time x values as
 * milliseconds.
 */
package cytetro.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cytetro.TestData;
import cytetro.model.ChartData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChartLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String chart(String timeFormat, String x, int lines) throws Exception {
		StringBuilder text = new StringBuilder("MAPNAME=Albedo\nXLABEL=time\nYLABEL=flux\nTIMEFORMAT=" + timeFormat + "\n" + x + "\n");
		for (int i = 0; i < lines; i++) {
			// Line i holds i and i + 0.5, so polygon 3's second value is 3.5.
			text.append(i).append(",").append(i + 0.5).append("\n");
		}
		return TestData.write(tmp.getRoot(), "chart.txt", text.toString()).getPath();
	}

	@Test
	public void theLineCountChoosesTheModel() throws Exception {
		ChartData low = ChartLoader.load(chart("FALSE", "X,1,2.5", 4), 4, 8, null);
		assertEquals("ModelLow", low.mapType);
		assertEquals("Albedo", low.mapName);
		assertEquals("flux", low.yLabel);
		assertEquals(2.5, low.xValues[1], 0);
		assertEquals(3.5, low.yValues[3][1], 0);
		// Eight lines match nHigh rather than nLow.
		assertEquals("ModelHigh", ChartLoader.load(chart("FALSE", "X,1,2.5", 8), 4, 8, null).mapType);
	}

	@Test
	public void timeXValuesAreReadAsDates() throws Exception {
		// An nHigh of -1 means there is no high model.
		ChartData data = ChartLoader.load(chart("TRUE", "X,2020-01-01T00:00:00,2020-01-01T01:00:00", 4), 4, -1, null);
		assertTrue(data.isTimeFormat);
		// One hour apart gives 3,600,000 milliseconds.
		assertEquals(3600000, data.xValues[1] - data.xValues[0], 0);
	}
}
