/*
 * Tests how a data set loads into the first GL view of a new MainPanel. Most tests write a
 * settings file and data into a temporary folder, call loadData and then check the error message,
 * the registered models, the chart data, how a drag switches models, or the colour range. Before
 * each test, setUp prepares the loading frame and writes an albedo map under MapDataHigh. One test
 * instead runs the real startup through Swing: it dismisses the error dialog, then approves a
 * folder in the file chooser.
 */
package cytetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cytetro.TestData;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainPanel mainPanel = new MainPanel();
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh MainPanel and its
	 * first view.
	 */
	private GLPanelCytetro view = mainPanel.panel_glview[0];
	private File dir;

	@Before
	public void setUp() throws Exception {
		mainPanel.makeLoadingFrame();
		dir = tmp.getRoot();
		TestData.write(dir, "MapDataHigh/albedo.txt", TestData.ALBEDO);
	}

	/**
	 * Writes the settings, expects loadData to throw and returns that exception's message. fail()
	 * throws an AssertionError, which is an Error, so the catch does not take it and the test
	 * fails. The final return null is only there to satisfy the compiler.
	 */
	private String loadError(String settings) {
		try {
			TestData.dataSet(dir, settings);
			view.loadData(dir.getPath(), mainPanel);
			fail();
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void loadingFailsWithoutShapeOrWithABadMapOrChart() throws Exception {
		assertEquals("Lack of parameter:SHAPE", loadError("GRID=grid.txt\n"));

		// A map file that cannot be read makes the load fail, and no model may stay registered
		// afterwards.
		TestData.write(dir, "MapData/bad.txt", "Bad\nm\n1\nx\n");
		loadError("SHAPE=shape.obj\n");
		assertEquals(0, view.registeredModels.getSize());
		// Deleting the bad map keeps it from breaking the chart load that follows.
		new File(dir, "MapData/bad.txt").delete();

		// The chart file has a MAPNAME header, a column line and eight "1,2" rows, and names a map
		// that does not exist.
		TestData.write(dir, "chart.txt", "MAPNAME=Other\nX,1,2\n" + "1,2\n".repeat(8));
		assertTrue(loadError("SHAPE=shape.obj\nCHARTDATA=chart.txt\n").contains("\"Other\" is not defined"));
	}

	@Test
	public void aFailedLoadAtStartBringsBackTheChooser() throws Exception {
		// the data set that test/resources/CyteTro.properties names, without SHAPE for now
		TestData.write(new File("target/testdata"), "CyteTro_setting.txt", "GRID=grid.txt\n");
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(mainPanel);
			mainPanel.init(frame);
		});
		// With no SHAPE, init shows an error dialog, and setting its value to OK closes it.
		JOptionPane error = waitForShowing(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
		JFileChooser chooser = waitForShowing(JFileChooser.class);

		// The folder gets a valid data set before it is chosen, so the second load works.
		TestData.dataSet(new File("target/testdata"), "SHAPE=shape.obj\n");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File("target/testdata").getAbsoluteFile());
			chooser.approveSelection();
		});
		// Polls for up to 100 × 100 ms, that is 10 s, until the list shows two names.
		for (int i = 0; i < 100 && mainPanel.spectrumList.nameList.getModel().getSize() != 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, mainPanel.spectrumList.nameList.getModel().getSize());
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/** The first showing dialog's component of the given type. */
	private static <T extends Component> T waitForShowing(Class<T> type) throws Exception {
		// Polls every showing dialog for up to 10 s and returns the first content-pane child of
		// the given type.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					for (Component c : ((JDialog) w).getContentPane().getComponents()) {
						if (type.isInstance(c)) {
							return type.cast(c);
						}
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shows");
	}

	@Test
	public void aReloadWithoutChartDataDropsTheOldChart() throws Exception {
		TestData.dataSet(dir, "SHAPE=shape.obj\nCHARTDATA=chart.txt\n");
		TestData.write(dir, "chart.txt", "MAPNAME=Albedo\nX,1,2\n" + "1,2\n".repeat(8));
		view.loadData(dir.getPath(), mainPanel);
		// The second load leaves out CHARTDATA, so the chart from the first load must not carry
		// over.
		TestData.dataSet(dir, "SHAPE=shape.obj\n");
		view.loadData(dir.getPath(), mainPanel);
		view.changeSpectrum("ModelLow0");
		assertNull(view.getChartData());
	}

	@Test
	public void aDragShowsTheLowModelWithoutMapAndTheReleaseRestoresBoth() throws Exception {
		// Both shapes use the same obj file, and CHANGEMODEL=TRUE turns off single mode, so the
		// high model starts as current.
		TestData.dataSet(dir, "SHAPE=shape.obj\nSHAPEHIGH=shape.obj\nCHANGEMODEL=TRUE\n");
		view.loadData(dir.getPath(), mainPanel);
		assertFalse(view.isSingleMode());
		assertEquals("ModelHigh", view.getCurrentModel());
		view.changeSpectrum("ModelHigh0");

		// The handlers take null events here, so the switch does not depend on any event data.
		view.mouseDragged(null);
		assertEquals("ModelLow", view.getCurrentModel());
		assertEquals("#None", view.getCurrentSpectrum());
		view.mouseReleased(null);
		assertEquals("ModelHigh", view.getCurrentModel());
		assertEquals("ModelHigh0", view.getCurrentSpectrum());
	}

	@Test
	public void rescaleRangeTakesTheMaximumFirstAndResetRestoresTheData() throws Exception {
		TestData.dataSet(dir, "SHAPE=shape.obj\n");
		view.loadData(dir.getPath(), mainPanel);
		view.changeSpectrum("ModelLow0");
		// as MainPanel passes the dialog's values: maximum, then minimum
		view.setCustomRange(60, 20);
		assertEquals(60, view.getMaxColor(), 0);
		assertEquals(20, view.getMinColor(), 0);
		// Clearing the custom range brings back the range of the loaded data, which is 70 to 0.
		view.clearCustomRange();
		assertEquals(70, view.getMaxColor(), 0);
		assertEquals(0, view.getMinColor(), 0);
	}
}
