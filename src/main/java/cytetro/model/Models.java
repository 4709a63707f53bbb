package cytetro.model;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The loaded models by key ("ModelLow", "ModelHigh") and the maps of each model. Colors a model
 * from a map, finds the polygon under a window point and keeps the models' GL buffers.
 */
public class Models {

	/** Color stops from the minimum to the maximum, as in CyteTro.drawColorBar. */
	private static final float[][] STOPS = {{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}};
	/** Color of every polygon under the "#None" placeholder. */
	private static final float[] NONE_COLOR = {0.8f, 0.8f, 0.8f, 1.0f};

	private LinkedHashMap<String, Model> models = new LinkedHashMap<String, Model>();
	private HashMap<String, SpectrumMaps> maps = new HashMap<String, SpectrumMaps>();

	public void addModel(String modelKey, Model model) {
		this.models.put(modelKey, model);
		this.maps.put(modelKey, new SpectrumMaps());
	}

	public Model getModel(String modelKey) {
		return this.models.get(modelKey);
	}

	public int getSize() {
		return this.models.size();
	}

	public int getNFace(String modelKey) {
		return this.getModel(modelKey).getNFace();
	}

	/**
	 * Adds the map to the model's maps under mapKey.
	 */
	public void addSpectrumMap(String modelKey, String mapKey, SpectrumMap map) {
		this.maps.get(modelKey).put(mapKey, map);
	}

	public SpectrumMap getSpectrumMap(String modelKey, String mapKey) {
		SpectrumMaps m = this.maps.get(modelKey);
		return (m == null) ? null : m.get(mapKey);
	}

	public SpectrumMaps getAvailableSpectrumMaps(String modelKey) {
		return this.maps.get(modelKey);
	}

	/**
	 * Recolors the model's rgba from the map: minColor blue through cyan, green and yellow to
	 * maxColor red, or black to white in grayscale; values outside the range take the end color.
	 */
	public void changeSpectrumMap(String modelKey, String mapKey, boolean isGrayscale) {
		Model model = this.getModel(modelKey);
		SpectrumMap map = this.getSpectrumMap(modelKey, mapKey);
		if (model == null || map == null) {
			return;
		}
		double range = map.maxColor - map.minColor;
		for (int i = 0; i < model.rgba.length; i++) {
			if (map.data == null) {
				model.rgba[i] = NONE_COLOR.clone();
				continue;
			}
			double t = (range == 0) ? 0 : (map.data[i] - map.minColor) / range;
			t = Math.max(0, Math.min(1, t));
			if (isGrayscale) {
				model.rgba[i] = new float[] {(float) t, (float) t, (float) t, 1.0f};
			} else {
				int s = Math.min((int) (t * 4), 3);
				float f = (float) (t * 4 - s);
				model.rgba[i] = new float[4];
				for (int k = 0; k < 3; k++) {
					model.rgba[i][k] = STOPS[s][k] + f * (STOPS[s + 1][k] - STOPS[s][k]);
				}
				model.rgba[i][3] = 1.0f;
			}
		}
	}

	/**
	 * The polygon under window point p (origin bottom-left) nearest to the viewer, after projecting
	 * the vertices with the given column-major matrices and viewport; -1 when none is hit.
	 */
	public int getID(String modelKey, Point2D.Double p, double[] modelview, double[] projection, int[] viewport) {
		Model model = this.getModel(modelKey);
		if (model == null) {
			return -1;
		}
		double[][] win = new double[model.vertices.length][];
		for (int j = 0; j < win.length; j++) {
			win[j] = project(model.vertices[j], modelview, projection, viewport);
		}
		int id = -1;
		double nearest = Double.MAX_VALUE;
		for (int i = 0; i < model.faces.length; i++) {
			double[] a = win[model.faces[i][0]], b = win[model.faces[i][1]], c = win[model.faces[i][2]];
			if (a == null || b == null || c == null) continue;
			double area = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
			if (area == 0) continue;
			double u = ((b[0] - p.x) * (c[1] - p.y) - (c[0] - p.x) * (b[1] - p.y)) / area;
			double v = ((c[0] - p.x) * (a[1] - p.y) - (a[0] - p.x) * (c[1] - p.y)) / area;
			double w = 1 - u - v;
			if (u < 0 || v < 0 || w < 0) continue;
			double z = u * a[2] + v * b[2] + w * c[2];
			if (z < nearest) {
				nearest = z;
				id = i;
			}
		}
		return id;
	}

	/** Window x, y and depth of a point, or null when it lies behind the viewer. */
	private static double[] project(float[] v, double[] mv, double[] proj, int[] vp) {
		double[] eye = new double[4];
		double[] clip = new double[4];
		for (int r = 0; r < 4; r++) {
			eye[r] = mv[r] * v[0] + mv[4 + r] * v[1] + mv[8 + r] * v[2] + mv[12 + r];
		}
		for (int r = 0; r < 4; r++) {
			clip[r] = proj[r] * eye[0] + proj[4 + r] * eye[1] + proj[8 + r] * eye[2] + proj[12 + r] * eye[3];
		}
		if (clip[3] <= 0) {
			return null;
		}
		return new double[] {vp[0] + vp[2] * (clip[0] / clip[3] + 1) / 2, vp[1] + vp[3] * (clip[1] / clip[3] + 1) / 2,
				(clip[2] / clip[3] + 1) / 2};
	}

	/**
	 * The contents of a model's four vertex buffers, 3 vertices a polygon: positions and RGBA
	 * colors followed by the grid points (GRIDW white, GRIDR red), flat normals, and texture
	 * coordinates (east longitude / 360, (latitude + 90) / 180) for an equirectangular map image.
	 */
	static FloatBuffer[] buffers(Model model) {
		int n = 3 * model.getNFace();
		int nGrid = model.gridW.length + model.gridR.length;
		FloatBuffer position = Buffers.newDirectFloatBuffer(3 * (n + nGrid));
		FloatBuffer normal = Buffers.newDirectFloatBuffer(3 * n);
		FloatBuffer color = Buffers.newDirectFloatBuffer(4 * (n + nGrid));
		FloatBuffer texCoord = Buffers.newDirectFloatBuffer(2 * n);
		for (int i = 0; i < model.faces.length; i++) {
			float[] a = model.vertices[model.faces[i][0]], b = model.vertices[model.faces[i][1]], c = model.vertices[model.faces[i][2]];
			float[] nv = {(b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]),
					(b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]),
					(b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])};
			float len = (float) Math.sqrt(nv[0] * nv[0] + nv[1] * nv[1] + nv[2] * nv[2]);
			LatLon[] ll = new LatLon[3];
			float[] s = new float[3];
			for (int k = 0; k < 3; k++) {
				float[] p = model.vertices[model.faces[i][k]];
				ll[k] = new LatLon(p[0], p[1], p[2]);
				// A vertex on the polar axis takes the longitude of its polygon's centre.
				s[k] = (float) ((p[0] == 0 && p[1] == 0) ? model.getLatLon()[i] : ll[k]).longitude / 360f;
			}
			// A polygon across longitude 0 goes on past s = 1, which the repeating map image wraps.
			boolean wraps = Math.max(s[0], Math.max(s[1], s[2])) - Math.min(s[0], Math.min(s[1], s[2])) > 0.5f;
			for (int k = 0; k < 3; k++) {
				position.put(model.vertices[model.faces[i][k]]);
				normal.put(nv[0] / len).put(nv[1] / len).put(nv[2] / len);
				color.put(model.rgba[i]);
				texCoord.put((wraps && s[k] < 0.5f) ? s[k] + 1 : s[k]).put((float) ((ll[k].latitude + 90.0) / 180.0));
			}
		}
		for (float[] p : model.gridW) {
			position.put(p);
			color.put(new float[] {1, 1, 1, 1});
		}
		for (float[] p : model.gridR) {
			position.put(p);
			color.put(new float[] {1, 0, 0, 1});
		}
		FloatBuffer[] result = {position, normal, color, texCoord};
		for (FloatBuffer buffer : result) {
			buffer.rewind();
		}
		return result;
	}

	/**
	 * Creates every model's vertex buffer objects in the current context; runs again for each new
	 * context.
	 */
	public void compile(GL2 gl) {
		for (Model model : this.models.values()) {
			FloatBuffer[] data = buffers(model);
			gl.glGenBuffers(4, model.vboIds, 0);
			for (int i = 0; i < 4; i++) {
				gl.glBindBuffer(GL.GL_ARRAY_BUFFER, model.vboIds[i]);
				gl.glBufferData(GL.GL_ARRAY_BUFFER, data[i].capacity() * Buffers.SIZEOF_FLOAT, data[i], GL.GL_DYNAMIC_DRAW);
			}
		}
	}

	public int getVboId(String modelKey, int i) {
		return this.getModel(modelKey).vboIds[i];
	}

	/**
	 * Writes each polygon's current rgba into its 3 vertices of the mapped color buffer, leaving
	 * the grid colors after them; true when it wrote.
	 */
	public boolean rewriteColor(String modelKey, ByteBuffer mapped) {
		if (mapped == null) {
			return false;
		}
		FloatBuffer color = mapped.order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (float[] rgba : this.getModel(modelKey).rgba) {
			color.put(rgba).put(rgba).put(rgba);
		}
		return true;
	}

	public float[] getSurfaceSpecular(String modelKey) {
		return this.getModel(modelKey).surfaceSpecular;
	}

	public float[] getSurfaceDiffuse(String modelKey) {
		return this.getModel(modelKey).surfaceDiffuse;
	}

	public float[] getSurfaceAmbient(String modelKey) {
		return this.getModel(modelKey).surfaceAmbient;
	}

	public float getSurfaceShininess(String modelKey) {
		return this.getModel(modelKey).surfaceShininess;
	}

	public ArrayList<Float[]> getColorlist(String modelKey) {
		return this.getModel(modelKey).colorlist;
	}

	public ArrayList<Float> getSizelist(String modelKey) {
		return this.getModel(modelKey).sizelist;
	}

	public ArrayList<Float[][][]> getLinelist(String modelKey) {
		return this.getModel(modelKey).linelist;
	}

	public int getNLatlonW(String modelKey) {
		return this.getModel(modelKey).gridW.length;
	}

	public int getNLatlonR(String modelKey) {
		return this.getModel(modelKey).gridR.length;
	}
}
