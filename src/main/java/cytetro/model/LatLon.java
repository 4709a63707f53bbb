package cytetro.model;

/**
 * Position of a polygon's centre, in model coordinates and as latitude (degrees, -90..90) and east
 * longitude (degrees, 0..360).
 */
public class LatLon {

	public double xPosition;
	public double yPosition;
	public double zPosition;
	public double distance;
	public double latitude;
	public double longitude;

	public LatLon(double x, double y, double z) {
		this.xPosition = x;
		this.yPosition = y;
		this.zPosition = z;
		this.distance = Math.sqrt(x * x + y * y + z * z);
		this.latitude = (this.distance == 0) ? 0 : Math.toDegrees(Math.asin(z / this.distance));
		this.longitude = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}
}
