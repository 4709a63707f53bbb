package cytetro.model;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A shape model read from a Wavefront OBJ subset (v and f lines), with its lat-long grid points
 * (GRIDW, GRIDR) and the General 3D line sets (GRID). Polygon i is the i-th f line.
 */
public class Model {

	/** Bounding diameter: twice the largest distance of a vertex from the origin. */
	public float width;
	/** One RGBA a polygon. */
	public float[][] rgba;

	float[][] vertices;
	int[][] faces;
	private LatLon[] latLon;

	float[][] gridW;
	float[][] gridR;

	ArrayList<Float[]> colorlist = new ArrayList<Float[]>();
	ArrayList<Float> sizelist = new ArrayList<Float>();
	ArrayList<Float[][][]> linelist = new ArrayList<Float[][][]>();

	float[] surfaceSpecular = {0.2f, 0.2f, 0.2f, 1.0f};
	float[] surfaceDiffuse = {0.8f, 0.8f, 0.8f, 1.0f};
	float[] surfaceAmbient = {0.2f, 0.2f, 0.2f, 1.0f};
	float surfaceShininess = 10.0f;

	/** VBO names of the last compile: positions, normals, colors, texture coordinates. */
	int[] vboIds = new int[4];

	public Model(String shapePath, String gridW, String gridR, String grid) throws IOException {
		ArrayList<float[]> v = new ArrayList<float[]>();
		ArrayList<int[]> f = new ArrayList<int[]>();
		for (String line : readLines(shapePath)) {
			String[] s = line.trim().split("\\s+");
			if (s[0].equals("v")) {
				v.add(new float[] {Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3])});
			} else if (s[0].equals("f")) {
				f.add(new int[] {index(s[1]), index(s[2]), index(s[3])});
			}
		}
		this.vertices = v.toArray(new float[0][]);
		this.faces = f.toArray(new int[0][]);
		this.rgba = new float[this.faces.length][4];

		float radius = 0;
		for (float[] p : this.vertices) {
			radius = Math.max(radius, (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]));
		}
		this.width = 2 * radius;

		this.latLon = new LatLon[this.faces.length];
		for (int i = 0; i < this.faces.length; i++) {
			double[] c = new double[3];
			for (int k = 0; k < 3; k++) {
				c[k] = (this.vertices[this.faces[i][0]][k] + this.vertices[this.faces[i][1]][k] + this.vertices[this.faces[i][2]][k]) / 3.0;
			}
			this.latLon[i] = new LatLon(c[0], c[1], c[2]);
		}

		this.gridW = readPoints(gridW);
		this.gridR = readPoints(gridR);
		if (grid != null) {
			readGeneral3D(grid);
		}
	}

	/** "a", "a/t" and "a/t/n" all give the 0-based vertex index of a. */
	private static int index(String s) {
		return Integer.parseInt(s.split("/")[0]) - 1;
	}

	public static ArrayList<String> readLines(String path) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static float[][] readPoints(String path) throws IOException {
		ArrayList<float[]> points = new ArrayList<float[]>();
		if (path != null) {
			for (String line : readLines(path)) {
				if (line.trim().isEmpty()) continue;
				String[] s = line.trim().split("[\\s,]+");
				points.add(new float[] {Float.parseFloat(s[0]), Float.parseFloat(s[1]), Float.parseFloat(s[2])});
			}
		}
		return points.toArray(new float[0][]);
	}

	/**
	 * "SET,r,g,b,a,width" starts a line set; each following line is one polyline x,y,z,x,y,z,...
	 * An empty or non-numeric field stays null.
	 */
	private void readGeneral3D(String path) throws IOException {
		ArrayList<ArrayList<Float[][]>> sets = new ArrayList<ArrayList<Float[][]>>();
		for (String line : readLines(path)) {
			String[] s = line.trim().split(",", -1);
			if (s[0].equals("SET")) {
				this.colorlist.add(new Float[] {toFloat(s[1]), toFloat(s[2]), toFloat(s[3]), toFloat(s[4])});
				this.sizelist.add(toFloat(s[5]));
				sets.add(new ArrayList<Float[][]>());
			} else if (!sets.isEmpty() && !line.trim().isEmpty()) {
				Float[][] polyline = new Float[(s.length + 2) / 3][3];
				for (int i = 0; i < s.length; i++) {
					polyline[i / 3][i % 3] = toFloat(s[i]);
				}
				sets.get(sets.size() - 1).add(polyline);
			}
		}
		for (ArrayList<Float[][]> set : sets) {
			this.linelist.add(set.toArray(new Float[0][][]));
		}
	}

	private static Float toFloat(String s) {
		try {
			return Float.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public float getWidth() {
		return this.width;
	}

	public int getNFace() {
		return this.faces.length;
	}

	public LatLon[] getLatLon() {
		return this.latLon;
	}
}
