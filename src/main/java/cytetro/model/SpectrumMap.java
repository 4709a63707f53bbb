package cytetro.model;

import java.util.ArrayList;

/**
 * One value a polygon, read from a map file: line 1 the name, line 2 the unit, then one number a
 * line in polygon order. maxColor and minColor are the ends of the color range.
 */
public class SpectrumMap {

	private String name;
	private String unit;
	double[] data;
	private double dataMax;
	private double dataMin;

	public double maxColor;
	public double minColor;

	public SpectrumMap(String path) throws Exception {
		ArrayList<String> lines = Model.readLines(path);
		ArrayList<Double> values = new ArrayList<Double>();
		for (String line : lines.subList(2, lines.size())) {
			if (!line.trim().isEmpty()) {
				values.add(Double.parseDouble(line.trim()));
			}
		}
		this.name = lines.get(0);
		this.unit = lines.get(1);
		this.data = new double[values.size()];
		this.dataMax = -Double.MAX_VALUE;
		this.dataMin = Double.MAX_VALUE;
		for (int i = 0; i < this.data.length; i++) {
			this.data[i] = values.get(i);
			this.dataMax = Math.max(this.dataMax, this.data[i]);
			this.dataMin = Math.min(this.dataMin, this.data[i]);
		}
		this.clearCustomRange();
	}

	/**
	 * The placeholder map: no data and no unit, so no color bar is drawn for it.
	 */
	public SpectrumMap(int nFace, String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getUnitRepresentation() {
		return this.unit;
	}

	public String getSpectrumData(int polygon) {
		return this.name + " : " + this.data[polygon];
	}

	public void setCustomRange(double max, double min) {
		this.maxColor = max;
		this.minColor = min;
	}

	public void clearCustomRange() {
		this.maxColor = this.dataMax;
		this.minColor = this.dataMin;
	}
}
