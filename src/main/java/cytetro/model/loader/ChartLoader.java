package cytetro.model.loader;

import cytetro.model.ChartData;
import cytetro.model.Model;
import cytetro.ui.MainPanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Reads a chart file: header lines MAPNAME=, XLABEL=, YLABEL=, TIMEFORMAT=, then "X,x1,x2,..." and
 * one line "y1,y2,..." a polygon, in polygon order.
 */
public class ChartLoader {

	private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * The chart belongs to the model whose polygon count equals its number of polygon lines: nLow
	 * gives "ModelLow", nHigh "ModelHigh" (-1 when there is no high model). With neither, mapType
	 * stays null and CyteTro.loadData rejects the chart.
	 */
	public static ChartData load(String path, int nLow, int nHigh, MainPanel panel) throws Exception {
		ChartData data = new ChartData();
		ArrayList<double[]> series = new ArrayList<double[]>();
		SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
		for (String line : Model.readLines(path)) {
			String value = line.substring(line.indexOf('=') + 1).trim();
			if (line.startsWith("MAPNAME=")) {
				data.mapName = value;
			} else if (line.startsWith("XLABEL=")) {
				data.xLabel = value;
			} else if (line.startsWith("YLABEL=")) {
				data.yLabel = value;
			} else if (line.startsWith("TIMEFORMAT=")) {
				data.isTimeFormat = value.equalsIgnoreCase("TRUE");
			} else if (line.startsWith("X,")) {
				String[] s = line.substring(2).split(",");
				data.xValues = new double[s.length];
				for (int i = 0; i < s.length; i++) {
					data.xValues[i] = data.isTimeFormat ? format.parse(s[i].trim()).getTime() : Double.parseDouble(s[i]);
				}
			} else if (!line.trim().isEmpty()) {
				String[] s = line.split(",");
				double[] y = new double[s.length];
				for (int i = 0; i < s.length; i++) {
					y[i] = Double.parseDouble(s[i]);
				}
				series.add(y);
			}
		}
		data.yValues = series.toArray(new double[0][]);
		if (data.yValues.length == nLow) {
			data.mapType = "ModelLow";
		} else if (data.yValues.length == nHigh) {
			data.mapType = "ModelHigh";
		}
		return data;
	}
}
