package cytetro.ui;

import cytetro.model.ChartData;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Plots the chart series of picked polygons with JFreeChart; the series are named by PolygonID.
 */
public class MainChartPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private ChartData data;
	private XYSeriesCollection dataset;
	private JFreeChart chart;
	private ChartPanel chartView;

	public MainChartPanel() {
		super(new BorderLayout());
		this.initChart(false);
	}

	/**
	 * A new, empty chart; with isTimeFormat the x axis shows dates.
	 */
	public void initChart(boolean isTimeFormat) {
		this.dataset = new XYSeriesCollection();
		this.chart = ChartFactory.createXYLineChart(null, null, null, this.dataset);
		if (isTimeFormat) {
			this.chart.getXYPlot().setDomainAxis(new DateAxis());
		}
		if (this.chartView != null) {
			this.remove(this.chartView);
		}
		this.chartView = new ChartPanel(this.chart);
		this.add(this.chartView, BorderLayout.CENTER);
		this.revalidate();
	}

	public void setData(ChartData data) {
		this.data = data;
	}

	public void setChartInfo(String title, String xLabel, String yLabel) {
		this.chart.setTitle(title);
		this.chart.getXYPlot().getDomainAxis().setLabel(xLabel);
		this.chart.getXYPlot().getRangeAxis().setLabel(yLabel);
	}

	/**
	 * Adds the series of a polygon (0-based), named by its 1-based PolygonID, once.
	 */
	public void addPolygonID(int polygon) {
		Integer key = polygon + 1;
		if (this.dataset.getSeriesIndex(key) >= 0) {
			return;
		}
		XYSeries series = new XYSeries(key, false);
		for (int i = 0; i < this.data.xValues.length; i++) {
			series.add(this.data.xValues[i], this.data.yValues[polygon][i]);
		}
		this.dataset.addSeries(series);
	}

	/**
	 * Removes the plotted series; the data stays for the next addPolygonID.
	 */
	public void clearData() {
		this.dataset.removeAllSeries();
	}

	/**
	 * Writes the chart as a PNG where MainPanel.saveImage writes its pictures.
	 */
	public void saveChart() {
		try {
			ChartUtils.saveChartAsPNG(MainPanel.pngFile(), this.chart, 800, 600);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Can't save the image. \n[" + e.getMessage() + "]", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
