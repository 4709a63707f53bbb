package cytetro.model;

/**
 * One chart file: the x values (milliseconds with isTimeFormat) and one y series a polygon, for
 * the map mapName of the model mapType.
 */
public class ChartData {

	public String mapName;
	/** "ModelLow" or "ModelHigh". */
	public String mapType;
	public boolean isTimeFormat;
	public String xLabel;
	public String yLabel;
	public double[] xValues;
	/** yValues[polygon][i] belongs to xValues[i]. */
	public double[][] yValues;
}
