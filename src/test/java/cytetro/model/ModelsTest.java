/*
 * Exercises Models and Model on the TestData octahedron, plus the grid and line-set files that
 * setUp writes. It covers map coloring and clamping, picking under a window point, polygon centres
 * as latitude and longitude, buffer layout and color rewriting, and null fields in line sets.
 */
package cytetro.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cytetro.TestData;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private Models models = new Models();

	@Before
	public void setUp() throws Exception {
		dir = TestData.dataSet(tmp.getRoot(), "");
		TestData.write(dir, "gridw.txt", "0 0 2\n\n0 2 0\n");
		TestData.write(dir, "gridr.txt", "2,0,0\n");
		// The first polyline has 9 fields, so 3 points with an empty fourth field; the x field of
		// the second set's polyline fails to parse.
		TestData.write(dir, "grid.txt", "SET,1,0,0,1,2\n1,2,3,,5,6,7,8,9\n\nSET,0,1,0,0.5,1\n0,0,1,0,x,0\n");
		models.addModel("ModelLow", new Model(new File(dir, "shape.obj").getPath(), new File(dir, "gridw.txt").getPath(),
				new File(dir, "gridr.txt").getPath(), new File(dir, "grid.txt").getPath()));
	}

	private float[] rgba(int polygon) {
		return models.getModel("ModelLow").rgba[polygon];
	}

	@Test
	public void mapColoursRunFromBlueToRedAndClampOutsideTheRange() throws Exception {
		SpectrumMap map = new SpectrumMap(new File(dir, "MapData/albedo.txt").getPath());
		models.addSpectrumMap("ModelLow", "#None", new SpectrumMap(8, "#None"));
		models.addSpectrumMap("ModelLow", "ModelLow0", map);
		// values are 10 * polygon; the maximum comes first
		map.setCustomRange(60, 20);
		models.changeSpectrumMap("ModelLow", "ModelLow0", false);
		// t = (value - 20) / 40: polygon 3 gives 0.25, exactly cyan, and polygon 4 gives 0.5,
		// green; values below 20 clamp to blue, and those at 60 or above give red.
		float[][] expected = {{0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 1, 1, 1}, {0, 1, 0, 1}, {1, 1, 0, 1}, {1, 0, 0, 1}, {1, 0, 0, 1}};
		for (int i = 0; i < 8; i++) {
			assertArrayEquals("polygon " + i, expected[i], rgba(i), 1e-6f);
		}
		models.changeSpectrumMap("ModelLow", "ModelLow0", true);
		// Polygon 4's t of 0.5 gives middle gray.
		assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 1}, rgba(4), 1e-6f);

		models.changeSpectrumMap("ModelLow", "#None", false);
		// The placeholder has no data, so every polygon takes the same gray.
		assertArrayEquals(rgba(0), rgba(7), 0);
		assertEquals("Albedo : 30.0", map.getSpectrumData(3));
	}

	@Test
	public void pickFindsTheNearestPolygonUnderThePointOrNone() {
		double[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
		// glOrtho(-1, 1, -1, 1, -1, 1): the viewer looks down -z
		double[] ortho = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
		double[] turnedAboutX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
		int[] viewport = {0, 0, 100, 100};
		Point2D.Double p = new Point2D.Double(60, 60);
		// Pixel (60, 60) is normalized (0.2, 0.2), where polygons 0 (+z) and 4 (-z) overlap; this
		// projection makes depth (1 - z) / 2, so polygon 0 is nearer.
		assertEquals(0, models.getID("ModelLow", p, identity, ortho, viewport));
		// Negating y and z brings polygon 7 (+x, -y, -z) to the front under the point.
		assertEquals(7, models.getID("ModelLow", p, turnedAboutX, ortho, viewport));
		// The octahedron's outline is the diamond |x| + |y| <= 1, and 0.98 + 0.98 lies outside it.
		assertEquals(-1, models.getID("ModelLow", new Point2D.Double(99, 1), identity, ortho, viewport));
	}

	@Test
	public void polygonsKnowTheirCentreAsLatitudeAndLongitude() {
		Model model = models.getModel("ModelLow");
		LatLon first = model.getLatLon()[0];
		// Polygon 0's centre is (1/3, 1/3, 1/3), and asin(1/sqrt 3) is about 35.264 degrees.
		assertEquals(35.264, first.latitude, 1e-3);
		assertEquals(45, first.longitude, 1e-9);
		LatLon seventh = model.getLatLon()[6];
		assertEquals(-35.264, seventh.latitude, 1e-3);
		assertEquals(225, seventh.longitude, 1e-9);
		assertEquals(-1 / 3.0, seventh.zPosition, 1e-9);
	}

	@Test
	public void buffersHoldTrianglesThenGridAndColoursAreRewritten() {
		Model model = models.getModel("ModelLow");
		model.rgba[1] = new float[] {1, 0, 0, 1};
		FloatBuffer[] b = Models.buffers(model);
		// 8 polygons of 3 vertices plus 3 grid points, 3 floats each.
		assertEquals(3 * (24 + 3), b[0].capacity());
		assertEquals(2, models.getNLatlonW("ModelLow"));
		assertEquals(1, models.getNLatlonR("ModelLow"));
		// polygon 0 is (+x, +y, +z): its second vertex is +y, at latitude 0 and longitude 90
		assertEquals(0, b[0].get(3), 0);
		assertEquals(1, b[0].get(4), 0);
		assertEquals(1 / Math.sqrt(3), b[1].get(0), 1e-6);
		assertEquals(0.25, b[3].get(2), 1e-6);
		assertEquals(0.5, b[3].get(3), 1e-6);
		// polygon 3 runs from longitude 270 past 360; its pole vertex takes the centre's 315
		assertArrayEquals(new float[] {0.75f, 1, 0.875f}, new float[] {b[3].get(18), b[3].get(20), b[3].get(22)}, 1e-6f);
		// grid colors after the 24 triangle vertices: GRIDW white, GRIDR red
		assertEquals(1, b[2].get(4 * 25 + 1), 0);
		// Vertex 25 is the second GRIDW point (green 1) and vertex 26 the GRIDR point (green 0),
		// at x = 2.
		assertEquals(0, b[2].get(4 * 26 + 1), 0);
		assertEquals(2, b[0].get(3 * 26), 0);

		ByteBuffer mapped = ByteBuffer.allocateDirect(4 * b[2].capacity()).order(ByteOrder.nativeOrder());
		// Fill a native-order byte buffer with the current colors, since rewriteColor reads it in
		// native order.
		mapped.asFloatBuffer().put(b[2]);
		model.rgba[1] = new float[] {0, 0, 1, 1};
		assertTrue(models.rewriteColor("ModelLow", mapped));
		FloatBuffer written = mapped.asFloatBuffer();
		// Polygon 1 covers vertices 3 to 5, now blue; the grid color at vertex 25 stays.
		assertEquals(0, written.get(4 * 3), 0);
		assertEquals(1, written.get(4 * 5 + 2), 0);
		assertEquals(1, written.get(4 * 25 + 1), 0);
	}

	@Test
	public void general3DLineSetsKeepMissingCoordinatesAsNull() {
		assertEquals(2, models.getColorlist("ModelLow").size());
		assertArrayEquals(new Float[] {0f, 1f, 0f, 0.5f}, models.getColorlist("ModelLow").get(1));
		assertEquals(2f, models.getSizelist("ModelLow").get(0), 0);
		// Fields 1,2,3 / ,5,6 / 7,8,9 give three points, the second with a null x.
		Float[][] line = models.getLinelist("ModelLow").get(0)[0];
		assertEquals(3, line.length);
		assertNull(line[1][0]);
		assertEquals(5f, line[1][1], 0);
		assertEquals(9f, line[2][2], 0);
		assertEquals(1, models.getLinelist("ModelLow").get(1).length);
		assertNull(models.getLinelist("ModelLow").get(1)[0][1][1]);
	}
}
