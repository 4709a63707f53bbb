/*
 * Starts the whole program once through Main.main on the data set in target/testdata and finds the
 * MainPanel inside the "CyteTro" frame. It then waits until the spectrum list holds two names and
 * the animator has paused. Every test shares this static panel and view, so tests that change the
 * screen or the data set put them back before they end. Each test works on the event thread
 * through onEdt and polls with waitFor for results that it reads back from the drawn view or from
 * saved PNG files.
 */
package cytetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cytetro.Main;
import cytetro.TestData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.jfree.chart.ChartPanel;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own window on the data set that test/resources/CyteTro.properties names.
 */
public class MainPanelTest {

	private static MainPanel panel;
	private static GLPanelCytetro view;

	/**
	 * Runs the call on the event thread and waits for it. get() returns its result or rethrows its
	 * failure wrapped in an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms for up to 30 s. The last check runs again as an assertion, so a
		// timeout fails the test.
		for (int i = 0; i < 300 && !onEdt(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(onEdt(condition));
	}

	@BeforeClass
	public static void start() throws Exception {
		TestData.dataSet(new File("target/testdata"), "SHAPE=shape.obj\nCHARTDATA=chart.txt\n");
		// Header, column line, then four "1,2"/"2,4" pairs, which give eight data rows.
		TestData.write(new File("target/testdata"), "chart.txt", "MAPNAME=Albedo\nX,1,2\n" + "1,2\n2,4\n".repeat(4));
		// The tests look for savePng and saveChart output in this folder.
		new File("target/testpng").mkdirs();
		Main.main(new String[0]);
		// The first component in the content pane of the frame titled CyteTro is the program's
		// MainPanel.
		panel = onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals("CyteTro")) {
					return (MainPanel) ((JFrame) f).getContentPane().getComponent(0);
				}
			}
			return null;
		});
		view = panel.panel_glview[0];
		// the animator pauses after a drawn frame
		waitFor(() -> panel.spectrumList.nameList.getModel().getSize() == 2 && view.fpsAnimator.isPaused());
	}

	/** Red, green and blue of the view's centre; call on the event thread. */
	private static Color centrePixel() {
		// Samples the pixel at half the width and half the height of the GL panel.
		return new Color(panel.createImage(view.panel_gl).getRGB(view.panel_gl.getWidth() / 2, view.panel_gl.getHeight() / 2));
	}

	/**
	 * Returns the series count of the first ChartPanel child, or -1 if there is none.
	 */
	private static int seriesCount(MainChartPanel chart) {
		for (Component c : chart.getComponents()) {
			if (c instanceof ChartPanel) {
				return ((ChartPanel) c).getChart().getXYPlot().getDataset().getSeriesCount();
			}
		}
		return -1;
	}

	@Test
	public void startLoadsTheDataSetAndDrawsTheModel() throws Exception {
		assertEquals("Albedo", panel.spectrumList.nameList.getModel().getElementAt(1));
		// A centre that is not black shows that the model was drawn.
		assertNotEquals(Color.BLACK, onEdt(() -> centrePixel()));
	}

	@Test
	public void theScreenListOpensOnScreenAndScreen4ShowsFourViews() throws Exception {
		JList<?> list = onEdt(() -> {
			panel.jcomboScreen.showPopup();
			// In Swing's basic combo UI, accessible child 0 is the popup, and its JList holds the
			// entries.
			return ((ComboPopup) panel.jcomboScreen.getUI().getAccessibleChild(panel.jcomboScreen, 0)).getList();
		});
		waitFor(() -> list.isShowing());
		assertEquals(3, list.getModel().getSize());
		// Equal visible and full heights mean all three entries show without scrolling.
		assertTrue(onEdt(() -> list.getHeight() > 0 && list.getVisibleRect().height == list.getHeight()));
		onEdt(() -> {
			panel.jcomboScreen.hidePopup();
			panel.jcomboScreen.setSelectedItem("screen4");
			return null;
		});
		waitFor(() -> panel.panel_glview[3].panel_gl.isShowing() && panel.panel_glview[0].panel_gl.isShowing());

		// save_png puts each view where the screen shows it: view 1, colored by Albedo, top right
		GLPanelCytetro right = panel.panel_glview[1];
		right.changeSpectrum("ModelLow0");
		right.resume();
		waitFor(() -> right.fpsAnimator.isPaused() && panel.panel_glview[2].fpsAnimator.isPaused());
		// Clearing the folder makes listFiles()[0] the picture that is saved next.
		for (File f : new File("target/testpng").listFiles()) {
			f.delete();
		}
		onEdt(() -> {
			panel.jbuttonSavePng.doClick();
			return null;
		});
		BufferedImage saved = ImageIO.read(new File("target/testpng").listFiles()[0]);
		// w and h are half the saved size, so each quadrant is w × h. For 800 × 600, topRight is
		// (630, 120) and bottomLeft is (230, 420), each a little right of and above its quadrant's
		// centre.
		int w = saved.getWidth() / 2, h = saved.getHeight() / 2;
		Color topRight = new Color(saved.getRGB(w + w / 2 + h / 10, h / 2 - h / 10));
		Color bottomLeft = new Color(saved.getRGB(w / 2 + h / 10, h + h / 2 - h / 10));
		assertTrue(topRight.toString(), topRight.getBlue() > topRight.getRed() + 50);
		assertTrue(bottomLeft.toString(), bottomLeft.getRed() > 100 && bottomLeft.getRed() == bottomLeft.getBlue());
		onEdt(() -> {
			panel.jcomboScreen.setSelectedItem("screen1");
			return null;
		});
		waitFor(() -> !panel.panel_glview[3].panel_gl.isShowing() && view.fpsAnimator.isPaused());
	}

	@Test
	public void imageSetPaintsAMapImageAndTheImageCheckTurnsItOff() throws Exception {
		// An 8 × 4 picture made only of red pixels, so any texel that gets drawn is pure red.
		BufferedImage red = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 4; y++) {
				red.setRGB(x, y, 0xff0000);
			}
		}
		File image = new File("target/testdata/map.png");
		ImageIO.write(red, "png", image);
		MainPanel.ImagePath = image.getPath();
		onEdt(() -> {
			panel.jbuttonSettingReset.doClick();
			MainPanelDesign.jradioMap.setSelected(true);
			panel.jbuttonImageOk.doClick();
			return null;
		});
		// The centre must turn red with the map on, then get green back once the image check turns
		// it off.
		waitFor(() -> view.fpsAnimator.isPaused() && centrePixel().getGreen() < 10 && centrePixel().getRed() > 50);
		onEdt(() -> {
			panel.jcheckImageReset.doClick();
			return null;
		});
		waitFor(() -> view.fpsAnimator.isPaused() && centrePixel().getGreen() > 50);
	}

	@Test
	public void aMapColoursThePolygonsAndAPickShowsTheDetailsAndTheChart() throws Exception {
		// right of and above the centre lies polygon 1, (+x, +y, +z), whose Albedo is 0
		Callable<Void> pick = () -> {
			Component gl = view.panel_gl;
			// For a 400 × 300 panel the click lands at (230, 120).
			int x = gl.getWidth() / 2 + gl.getHeight() / 10, y = gl.getHeight() / 2 - gl.getHeight() / 10;
			gl.dispatchEvent(new MouseEvent(gl, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			return null;
		};
		// a pick before the map is chosen must not keep the side chart from being laid out later
		onEdt(pick);
		onEdt(() -> {
			// one final event, as a key press or the end of a click gives
			panel.spectrumList.nameList.setSelectedIndex(1);
			return null;
		});
		assertEquals(1, view.registeredModels.getModel("ModelLow").rgba[7][0], 0);
		assertTrue(panel.jbuttonChart.isVisible());
		assertTrue(panel.chartToolBar.isShowing());

		onEdt(pick);
		String details = panel.jtareaPolygonDetails.getText();
		assertTrue(details, details.startsWith("PolygonID : 1\nAlbedo : 0.0 [percent]\nLatitude : 35.26"));
		assertEquals(1, view.registeredModels.getModel("ModelLow").rgba[0][0], 0);
		assertEquals(1, seriesCount(panel.chartPanel));
		assertTrue(onEdt(() -> panel.chartPanel.getWidth() > 0 && panel.chartPanel.getHeight() > 0));

		onEdt(() -> {
			panel.jbuttonChart.doClick();
			return null;
		});
		assertEquals(1, seriesCount(ChartFrame.chartPanel));

		// closing the chart window empties it; the button plots the picked polygon again
		int shown = onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals("CyteTro -Chart-")) {
					f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
				}
			}
			int cleared = seriesCount(ChartFrame.chartPanel);
			panel.jbuttonChart.doClick();
			return cleared * 10 + seriesCount(ChartFrame.chartPanel);
		});
		assertEquals(1, shown);
	}

	@Test
	public void aFailedReloadDrawsNothingUntilADataSetLoads() throws Exception {
		File bad = TestData.dataSet(new File("target/testbadchart"), "SHAPE=shape.obj\nCHARTDATA=chart.txt\n");
		TestData.write(bad, "chart.txt", "MAPNAME=Other\nX,1,2\n" + "1,2\n".repeat(8));
		try {
			view.loadData(bad.getPath(), panel);
			fail();
		} catch (Exception expected) {
		}
		// After the failed load, a resumed frame must draw only black.
		view.resume();
		waitFor(() -> centrePixel().equals(Color.BLACK));

		// Reloading the shared data set puts things back for the other tests.
		view.loadData("target/testdata", panel);
		view.resume();
		waitFor(() -> view.fpsAnimator.isPaused() && !centrePixel().equals(Color.BLACK));
	}

	@Test
	public void savePngAndSaveChartWritePictures() throws Exception {
		File[] before = new File("target/testpng").listFiles();
		for (File f : before) {
			f.delete();
		}
		onEdt(() -> {
			panel.jbuttonSavePng.doClick();
			return null;
		});
		File[] saved = new File("target/testpng").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("CyteTro_.*\\.png"));
		// With the PNG deleted, the one file left must come from saveChart.
		saved[0].delete();
		panel.chartPanel.saveChart();
		assertEquals(1, new File("target/testpng").listFiles().length);
	}
}
