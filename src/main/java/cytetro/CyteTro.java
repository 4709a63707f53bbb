/*
 * Renders a triangulated shape model with per-face map colors through JOGL's fixed-function
 * OpenGL, and keeps the view, light, selection and texture state that the UI changes. loadData
 * reads a settings file and map files into registeredModels and sets modelState. glDisplay, called
 * on each repaint, first compiles buffers or loads a texture according to that state, then draws.
 * Drawing runs glDisplay → renderMain, which picks plain, map-textured or image-projected
 * rendering by texMode, then adds grid lines, 3D lines and finally the color bar. The matrices
 * captured in glDisplay serve both polygon picking and restoring the view after the spacecraft
 * depth pass, and glInit must run before the other GL methods because it sets gl and glu.
 */
package cytetro;

import cytetro.model.ChartData;
import cytetro.model.LatLon;
import cytetro.model.Light;
import cytetro.model.Model;
import cytetro.model.Models;
import cytetro.model.Rotate;
import cytetro.model.SpectrumMap;
import cytetro.model.SpectrumMaps;
import cytetro.model.loader.ChartLoader;
import cytetro.ui.MainPanel;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.fixedfunc.GLPointerFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

public class CyteTro implements Cloneable {

	/**
	 * Run once at the end of glInit, after lighting is enabled and the light position is reset;
	 * when null, nothing is run.
	 */
	public Runnable initCallback;

	private GL2 gl;

	public Models registeredModels = new Models();
	/**
	 * Key into registeredModels; after loadData, 'ModelLow' is registered, and 'ModelHigh' is
	 * registered only when SHAPEHIGH is set.
	 */
	public String currentModel = "ModelLow";
	/**
	 * Selected map name per model: index 0 for ModelLow and index 1 for any other model, as read
	 * by getCurrentSpectrum; '#None' is the empty map that loadData adds for each model.
	 */
	public String[] currentSpectrums = new String[] {"#None", "#None"};
	private boolean singleMode = false;
	private boolean bLatLonGrid = false;
	private boolean isDisplay3D = false;

	/**
	 * Filled by glDisplay on each drawn frame with the modelview after camera, pan and rotation;
	 * picking and the restore after the depth pass both read it.
	 */
	private double[] modelview = new double[16];
	/**
	 * Overwritten by glDisplay on each drawn frame from the GL projection matrix, in OpenGL's
	 * column-major order.
	 */
	private double[] projection = new double[] {
			5, 0, 0, 0,
			0, 5, 0, 0,
			0, 0, -1.2857142686843872, -1,
			0, 0, -11.428571701049805, 0
	};
	/**
	 * Only the first four entries (x, y, width, height) are filled by glGetIntegerv and read back;
	 * glDisplay refreshes them on each frame.
	 */
	private int[] viewport = new int[] {-1,-1, 2, 2, 0,0,0,0, 0,0,0,0, 0,0,0,0};

	/**
	 * Within this class only index 2, the distance along z, is changed: by loadData, scale, reset
	 * and syncPosition. glDisplay translates by the negated vector.
	 */
	public float[] cameraPosition = new float[] {0, 0, 10};
	private Light light = new Light();
	private boolean displayLightDirection = false;
	private Rotate rotateModel = new Rotate();
	private Rotate rotateLight = new Rotate();
	/**
	 * Pan offsets in screen units; glDisplay divides them by 100, so move(50, 0) shifts the model
	 * 0.5 along x.
	 */
	private float distanceX = 0;
	private float distanceY = 0;

	/**
	 * Face last inverted by getPointInfo, with its original RGB held in prevRGBA; null when
	 * nothing is highlighted. Only the first three entries of prevRGBA are used.
	 */
	private Integer prevPolygonID = null;
	private float[] prevRGBA = new float[4];

	/**
	 * Drives glDisplay: NONE draws nothing, INIT compiles the model buffers and builds the depth
	 * texture, TEX loads the image texture, and both INIT and TEX then move to OK.
	 */
	private static final int MODEL_STATE_NONE = 0;
	private static final int MODEL_STATE_INIT = 1;
	private static final int MODEL_STATE_OK = 2;
	private static final int MODEL_STATE_TEX = 3;
	private int modelState = MODEL_STATE_NONE;
	private boolean isGrayscale = false;
	/**
	 * Charts keyed by map name followed by model name; for example, a map named 'Temp' on
	 * ModelHigh gets the key 'TempModelHigh'.
	 */
	private HashMap<String, ChartData> chartData = new HashMap<String, ChartData>();
	/**
	 * Static, so it is shared by every instance; loadData sets it from CHANGEMODEL and falls back
	 * to 'FALSE'.
	 */
	public static String isChangeModel;
	private boolean isColorBar = true;

	/**
	 * Camera distance computed in loadData from the model width; reset puts cameraPosition[2] back
	 * to this value.
	 */
	public float zoom;
	public int panelWidth;
	public int panelHeight;

	Texture tex = null;
	GLU glu;

	/**
	 * Parsed from the info file in initializeTexture and null until then; renderMain falls back to
	 * plain drawing while spacecraft_position is null.
	 */
	double[] spacecraft_position;
	double[] boresight_direction;
	double[] up_direction;
	double[] frustum1;
	double[] frustum2;
	double[] frustum3;
	double[] frustum4;

	/**
	 * 512x512 depth texture, rebuilt after each model compile and refilled by renderDepthTex on
	 * each projected frame.
	 */
	Texture depthTex = null;

	/**
	 * Values for texMode, which selects the branch taken in renderMain.
	 */
	public static final int TEX_NORMAL = 0;
	public static final int TEX_MAP = 1;
	public static final int TEX_PROJ = 2;
	public int texMode = TEX_NORMAL;
	public int texModePrev = TEX_NORMAL;

	/**
	 * Builds the same name-plus-model key that loadData used for chartData; returns null when no
	 * chart was loaded for the current map.
	 */
	public ChartData getChartData(){
		SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());


		return this.chartData.get(map.getName()+this.currentModel);
	}

	public boolean isSingleMode() {
		return this.singleMode;
	}

	/**
	 * Makes the next glDisplay recompile all registered models before drawing.
	 */
	public void modelInit() {
		this.modelState = MODEL_STATE_INIT;
	}
    
    /**
     * Makes the next glDisplay load the image named by MainPanel before drawing.
     */
    public void texInit() {
        this.modelState = MODEL_STATE_TEX;
    }
	public String getCurrentModel() {
		return this.currentModel;
	}

	/**
	 * ModelLow reads slot 0 and every other model name reads slot 1, so ModelHigh and any
	 * unregistered name share one slot.
	 */
	public String getCurrentSpectrum() {
		if(this.currentModel.equals("ModelLow")) {
			return this.currentSpectrums[0];
		}else {
			return this.currentSpectrums[1];
		}
	}

	/**
	 * Passes the negated flag on to the light.
	 */
	public void changeDiffuse(boolean isOn) {
		this.light.changeDiffuse(!isOn);
	}

	/**
	 * Reapplies the current map so its colors are recomputed with or without grayscale.
	 */
	public void changeGrayscale(boolean isGrayscale) {
		this.isGrayscale = isGrayscale;
		this.registeredModels.changeSpectrumMap(this.currentModel, this.getCurrentSpectrum(), this.isGrayscale);
	}

	/**
	 * Takes latitude and longitude in degrees and converts both to radians before building the
	 * rotation.
	 */
	public void moveCamera(float x, float y) {
		this.rotateModel.CreateRMfromLatLon((float) Math.toRadians(x), (float)Math.toRadians(y));
	}

	/**
	 * Keeps the third axis component, replaces the first two, then rebuilds the matrix.
	 */
	public void rotate(float x, float y) {
		this.rotateModel.setAxis(x, y, this.rotateModel.getAxis()[2]);
		this.rotateModel.CreateRM();
	}

	/**
	 * Copies another view's state. CreateRM runs first, so the rotation holds a matrix built from
	 * the quaternion and axis; setRMatrix then replaces that matrix with the given one. zoom_move
	 * uses the order that getZoomMove returns: distance, pan x, pan y.
	 */
	public void syncPosition(float[] rMatrix, float[] axis, float[] nowquat, Light light, float[] zoom_move) {
		this.rotateModel.setNowquat(nowquat);
		this.rotateModel.setAxis(axis[0], axis[1], axis[2]);
		this.rotateModel.CreateRM();
		this.rotateModel.setRMatrix(rMatrix);
		this.light.setCurrentPosition(light.getCurrentPosition());
		this.cameraPosition[2] = zoom_move[0];
		this.distanceX = zoom_move[1];
		this.distanceY = zoom_move[2];
	}

	public Rotate getRotateModel() {
		return this.rotateModel;
	}

	public Light getLight() {
		return this.light;
	}

	public float[] getZoomMove() {
		return new float[] {this.cameraPosition[2], this.distanceX, this.distanceY};
	}

	/**
	 * Restores the rotation, light and distance set at load time and clears the pan.
	 */
	public void reset() {
		this.rotateModel.resetLatLon();
		this.light.resetCurrentPosition();
		this.cameraPosition[2] = this.zoom;
		this.distanceX = 0;
		this.distanceY = 0;
	}

	/**
	 * Adds one tenth of move to the distance, then clamps the result to [1, 200]. For example,
	 * from 10, move 5 gives 10.5, while move -100 gives 0, which is raised to 1.
	 */
	public void scale(float move) {
		this.cameraPosition[2] += move / 10.0f;

		if(this.cameraPosition[2] <= 1.0f) {
			this.cameraPosition[2] = 1.0f;
		}else if(this.cameraPosition[2] > 200) {
			this.cameraPosition[2] = 200;
		}
	}

	public void move(float x, float y) {
		this.distanceX += x;
		this.distanceY += y;
	}

	public void moveLight(float x, float y) {
		this.rotateLight.CreateRMfromLatLon((float) Math.toRadians(x), (float)Math.toRadians(y));
		this.light.setCurrentPosition(this.rotateLight);
	}

	/**
	 * Unlike rotate, the light builds its position from the inverse rotation matrix.
	 */
	public void rotateLight(float x, float y) {
		this.rotateLight.setAxis(x, y, this.rotateLight.getAxis()[2]);
		this.rotateLight.CreateInvRM();
		this.light.setCurrentPosition(this.rotateLight);
	}

	public void showLightDirection(boolean isShow) {
		this.displayLightDirection = isShow;
	}

	public void toggleLatLonGridLine(boolean displayGLL) {
		this.bLatLonGrid = displayGLL;
	}

	public void toggleGeneral3D(boolean isDisplay3D) {
		this.isDisplay3D = isDisplay3D;
	}

	public SpectrumMaps availableSpectrum() {
		return this.registeredModels.getAvailableSpectrumMaps(this.currentModel);
	}

	/**
	 * Does nothing when the current model has no entry for the selected map; otherwise it stores
	 * the range and recomputes the colors.
	 */
	public void setCustomRange(double max, double min) {

		SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());

		if(map == null) {
			return;
		}

		map.setCustomRange(max, min);
		this.registeredModels.changeSpectrumMap(this.currentModel, this.getCurrentSpectrum(), this.isGrayscale);
	}

	public void clearCustomRange() {
		SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());

		if(map == null) {
			return;
		}

		map.clearCustomRange();
		this.registeredModels.changeSpectrumMap(this.currentModel, this.getCurrentSpectrum(), this.isGrayscale);
	}

	public void changeColorBar(boolean sw) {
		isColorBar = sw;
	}


    /**
     * Returns 0 when no map is selected for the current model, as getMinColor also does.
     */
    public double getMaxColor() {
        SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());

        if(map == null) {
            return 0;
        }
        return map.maxColor;
    }

    public double getMinColor() {
        SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());

        if(map == null) {
            return 0;
        }

        return map.minColor;
    }


	/**
	 * Divides the stored viewport width and height in place when a scale factor exceeds 1 (e.g.
	 * width 1600 with scale 2.0 becomes 800). It then asks the model for the face under mp, using
	 * the matrices from the last frame.
	 */
	public Integer getPointPolygonID(Point2D.Double mp, float[] scale) {
		if(scale[0] > 1.0f) {
			this.viewport[2] = (int) (this.viewport[2] / scale[0]);
		}
		if(scale[1] > 1.0f) {
			this.viewport[3] = (int) (this.viewport[3] / scale[1]);
		}

		return this.registeredModels.getID(this.currentModel, mp, this.modelview, this.projection, this.viewport);
	}

	public Integer getPrevPolygonID() {
		return this.prevPolygonID;
	}

	/**
	 * Highlights a picked face and describes it. A negative ID returns null without touching the
	 * highlight. Otherwise the previous face first gets its saved RGB back; then the new face's
	 * RGB is saved and inverted, so 0.2 becomes 0.8, with alpha left alone.
	 */
	public String getPointInfo(Integer ID, float[] scale) {
		if(ID < 0) {
			return null;
		}

		if(this.prevPolygonID != null) {
			for(int i = 0; i < 3; i++) {
				this.registeredModels.getModel(this.currentModel).rgba[this.prevPolygonID][i] = this.prevRGBA[i];
			}
		}

		for(int i = 0; i < 3; i++) {
			this.prevRGBA[i] = this.registeredModels.getModel(this.currentModel).rgba[ID][i];
			this.registeredModels.getModel(this.currentModel).rgba[ID][i] = 1.0f - this.registeredModels.getModel(this.currentModel).rgba[ID][i];
		}
		this.prevPolygonID = ID;


		LatLon[] latLon = this.registeredModels.getModel(this.currentModel).getLatLon();
		SpectrumMaps maps = this.registeredModels.getAvailableSpectrumMaps(this.currentModel);

		// IDs are shown 1-based, so face 0 prints as 1.
		String result_latlon = "PolygonID : " + (ID + 1);
		// Adds one line per registered map of the model, skipping the empty '#None' map.
		Iterator<Map.Entry<String, SpectrumMap>> it = maps.getEntrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, SpectrumMap> set = it.next();

			if(set.getKey().equals("#None")) continue;

			result_latlon += "\n";
			result_latlon += set.getValue().getSpectrumData(ID) + " [" + set.getValue().getUnitRepresentation() + "]";
		}
		result_latlon += "\nLatitude : " + latLon[ID].latitude + "°";
		result_latlon += "\nLongitude : " + latLon[ID].longitude + "°";
        result_latlon += "\ndistance : " + latLon[ID].distance;
		result_latlon += "\nX : " + latLon[ID].xPosition;
		result_latlon += "\nY : " + latLon[ID].yPosition;
		result_latlon += "\nZ : " + latLon[ID].zPosition;

		return result_latlon;
	}

	/**
	 * Forgets the highlighted face so the next pick doesn't write saved colors into the same index
	 * of another model.
	 */
	public void changeModel(String modelType) {
		this.prevPolygonID = null;
		this.currentModel = modelType;
		this.registeredModels.changeSpectrumMap(this.currentModel, this.getCurrentSpectrum(), this.isGrayscale);
	}

	/**
	 * Stores the name in the slot that getCurrentSpectrum reads for the current model, then
	 * recolors only that model.
	 */
	public void changeSpectrum(String mapName) {
		this.prevPolygonID = null;
		if(this.currentModel.equals("ModelLow")) {
			this.currentSpectrums[0] = mapName;
		}else {
			this.currentSpectrums[1] = mapName;
		}

		this.registeredModels.changeSpectrumMap(this.currentModel, this.getCurrentSpectrum(), this.isGrayscale);
	}


    /**
     * True when the key exists, even if its value is empty.
     */
    private boolean checkParam(Properties p, String param) {
        String v = p.getProperty(param);
        if (v == null) {
        	return false;
        }
		return true;
    }

	/**
	 * Reads CyteTro_setting.txt from dirStr. Only SHAPE is required; SHAPEHIGH switches on the
	 * two-model mode. Any map-file failure leaves registeredModels empty and rethrows.
	 */
	public void loadData(String dirStr, MainPanel mainPanel) throws Exception {
		File[] mapFiles;
		String[] splitText;

		File f = null;
		String dirSl = dirStr + File.separator;

		mainPanel.setLoadingProgress("configfile.");
		// Read as UTF-8; a missing settings file throws here, before any state is changed.
		Properties prop = new Properties();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dirSl + "CyteTro_setting.txt"), "UTF-8")) {
			prop.load(reader);
		}
		String shapefile = prop.getProperty("SHAPE");
		String shapefileHigh = prop.getProperty("SHAPEHIGH");
		String gridDataR = prop.getProperty("GRIDR");
		String gridDataW = prop.getProperty("GRIDW");
		String gridData = prop.getProperty("GRID");
		isChangeModel = prop.getProperty("CHANGEMODEL");

		// SHAPE is the only required key; every other key may be absent and then stays null.
		for(String param : new String[]{"SHAPE"}){
			if(!this.checkParam(prop, param)) {
				throw new Exception("Lack of parameter:" + param);
			}
		}

		if(isChangeModel == null) {
			isChangeModel = "FALSE";
		}

		mainPanel.setLoadingProgress(shapefile);


		// Optional grid paths are made relative to the data directory; null ones stay null and are
		// passed on as such.
		if(gridDataW != null) gridDataW = dirSl + gridDataW;
		if(gridDataR != null) gridDataR = dirSl + gridDataR;
		if(gridData != null) gridData = dirSl + gridData;

		// Nothing is drawn until the next glDisplay has compiled the new models.
		this.modelState = MODEL_STATE_NONE;
		// All previous models and charts are dropped before loading, so a failure after this point
		// leaves the old data gone.
		this.chartData.clear();
		this.registeredModels = new Models();
		this.registeredModels.addModel("ModelLow", new Model(dirSl + shapefile, gridDataW, gridDataR, gridData));
		if(shapefileHigh != null) {
			this.singleMode = false;
			mainPanel.setLoadingProgress(shapefileHigh);
			this.registeredModels.addModel("ModelHigh", new Model(dirSl + shapefileHigh, gridDataW, gridDataR, gridData));
		}else {
			this.singleMode = true;
		}

		// Camera distance comes from the model width: width 2 gives 2 / 2 / 0.08 / 0.8 = 15.625.
		// scale(0) then only applies the [1, 200] clamp.
		float r = this.registeredModels.getModel("ModelLow").getWidth();
		this.cameraPosition[2] = r / 2.0f / 0.08f / 0.8f;
		this.zoom = this.cameraPosition[2];
		this.scale(0.0f);

		// Index 0 describes ModelLow and index 1 ModelHigh; MAPDATADIR and MAPDATAHIGHDIR override
		// the default folder names.
		String[] modelType = new String[] {"ModelLow", "ModelHigh"};
		String[] mapDirs = new String[] {"MapData", "MapDataHigh"};
		String[] mapFilesProp = new String[] {"MAPDATA", "MAPDATAHIGH"};

		String mapDirLow = prop.getProperty("MAPDATADIR");
		String mapDirHigh = prop.getProperty("MAPDATAHIGHDIR");

		if(mapDirLow != null) mapDirs[0] = mapDirLow;
		if(mapDirHigh != null) mapDirs[1] = mapDirHigh;

		// Single mode loads maps only for ModelLow.
		int length = (this.singleMode) ? 1 : 2;

		List<String> mapKeys = new ArrayList<String>();
		for(int i = 0; i < length; i++) {
			String modelT = modelType[i];
			mainPanel.setLoadingProgress(mapFilesProp[i]);
			// Each model gets an empty '#None' map sized to its face count, which the UI can
			// select to show no coloring.
			this.registeredModels.addSpectrumMap(modelT, "#None", new SpectrumMap(this.registeredModels.getNFace(modelT), "#None"));

			f = new File(dirSl + mapDirs[i]);
			mapFiles = f.listFiles();

			String mapFilesProps = prop.getProperty(mapFilesProp[i]);

			// MAPDATA or MAPDATAHIGH lists extra comma-separated map files, relative to the data
			// directory, which are appended after the folder contents.
			if(mapFilesProps != null) {
				splitText = mapFilesProps.split(",", 0);
				int previousLen = mapFiles.length;
				File[] combined = new File[previousLen+splitText.length];
				System.arraycopy(f.listFiles(), 0, combined, 0, previousLen);
				for(int j = 0; j < splitText.length; j++) {
					combined[previousLen + j] = new File(dirSl + splitText[j]);
				}
				mapFiles = combined;
			}

			// Names starting with '.' are skipped. A map key is its name plus the model name, so a
			// name may appear once per model, and a second occurrence for one model throws. Maps
			// are registered under the model name plus the file index, e.g. ModelLow3.
			for(int k = 0; k < mapFiles.length; k++) {
				if(!mapFiles[k].getName().startsWith(".")) {
					try{
						SpectrumMap spectrumMap = new SpectrumMap(mapFiles[k].getPath());

						String key = spectrumMap.getName() + modelT;
						if(mapKeys.contains(key) ) {
							throw new Exception("The map name \"" + spectrumMap.getName() + "\" is duplicated in \"" + mapFiles[k].getName() + "\".");
						}else {
							mapKeys.add(key);
						}
						this.registeredModels.addSpectrumMap(modelT, modelT + k, spectrumMap);
					} catch (Exception e) {
						this.registeredModels = new Models();
						throw e;
					}
				}
			}
		}

		// Each CHARTDATA entry is loaded with the face counts of both models, or -1 for the high
		// model in single mode. Its mapName plus mapType must match a key built from a loaded map,
		// and each key may appear only once.
		List<String> chartKeys = new ArrayList<String>();
		String chartstr = prop.getProperty("CHARTDATA");
		if(chartstr != null){
			String[] paths = chartstr.split(",", 0);
			for(int i=0; i < paths.length; i++){
				mainPanel.setLoadingProgress(paths[i]);
				ChartData chart;
				if(this.registeredModels.getModel("ModelHigh") == null){
					chart = ChartLoader.load(dirSl +  paths[i], this.registeredModels.getModel("ModelLow").getNFace(), -1, mainPanel);
				}else{
					chart = ChartLoader.load(dirSl +  paths[i], this.registeredModels.getModel("ModelLow").getNFace(), this.registeredModels.getModel("ModelHigh").getNFace(), mainPanel);
				}

				String key = chart.mapName + chart.mapType;

				if(!mapKeys.contains(key) ) {
					throw new Exception("The map name \"" + chart.mapName + "\" is not defined in '"+ chart.mapType + "' type of map data. \n[" + paths[i] + "].");
				}

				if(chartKeys.contains(key) ) {
					throw new Exception("The map name \"" + chart.mapName + "\" is duplicated in \"" + paths[i] + "\".");
				}else {
					chartKeys.add(key);
				}

				this.chartData.put(key,chart);

			}
		}
		// Dual mode starts on ModelHigh. changeSpectrum sets only the current model's slot to
		// '#None', so ModelLow's map is reset to '#None' separately.
		if(this.singleMode) {
			this.changeModel("ModelLow");
		}else {
			this.changeModel("ModelHigh");
		}
		this.changeSpectrum("#None");
		this.registeredModels.changeSpectrumMap("ModelLow", "#None", this.isGrayscale);

		// Signals glDisplay to compile the loaded models on its next call.
		this.modelState = MODEL_STATE_INIT;
	}

	/**
	 * Stores the GL2 object and the GLU helper that all other drawing methods use. Without the
	 * vertex buffer object extension it shows an error and exits, since drawing relies on buffer
	 * objects.
	 */
	public void glInit(GLAutoDrawable drawable) {
		this.gl = drawable.getGL().getGL2();
		this.glu = new GLU();

		boolean vboSupported = this.gl.isExtensionAvailable("GL_ARB_vertex_buffer_object");

		if(!vboSupported) {
			JOptionPane.showMessageDialog(null, "VBO not supported. \n", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			return;
		}

		this.gl.glEnable(GLLightingFunc.GL_LIGHTING);
		this.gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
		this.gl.glEnable(GLLightingFunc.GL_LIGHT0);

		this.light.resetCurrentPosition();

		if(this.initCallback != null) {
			this.initCallback.run();
		}
	}

	/**
	 * Sets a perspective with near plane 0.3 and far plane 300, half-height 0.02 at the near plane
	 * and half-width scaled by the aspect ratio; for example, 800x600 gives ratio 1.333 and a
	 * half-width of about 0.0267.
	 */
	public void glReshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		float ratio = (float) width / height;

		this.gl.glViewport(0, 0, width, height);
		this.gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		this.gl.glLoadIdentity();
		this.gl.glFrustum(-ratio / 50.0f, ratio / 50.0f, -0.02f, 0.02f, 0.3f, 300.0);

		this.gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		this.gl.glLoadIdentity();
		this.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
	}

	/**
	 * Clears the frame, then either returns false without drawing (when nothing is loaded or there
	 * are no models) or draws one frame and returns true. Setup work pending in modelState is done
	 * first, on the GL thread where a context is current.
	 */
	public boolean glDisplay(GLAutoDrawable drawable) {
		this.gl = drawable.getGL().getGL2();
		this.gl.glClear(GL.GL_COLOR_BUFFER_BIT|GL.GL_DEPTH_BUFFER_BIT);

		if(this.modelState == MODEL_STATE_NONE) {
			return false;
		}

		if(this.modelState == MODEL_STATE_INIT) {
			// An OutOfMemoryError while compiling buffers shows an error and exits the program.
			try {
				this.registeredModels.compile(this.gl);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "OutOfMemoryError. \n", "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
			this.modelState = MODEL_STATE_OK;
			// The depth texture is rebuilt after each compile, destroying any earlier one.
			this.initDepthBuffer();
		}

		if(this.modelState == MODEL_STATE_TEX) {
			this.initializeTexture(this.gl);
			this.modelState = MODEL_STATE_OK;
		}

		if(this.registeredModels != null && this.registeredModels.getSize() != 0) {
			this.gl.glEnable(GL.GL_DEPTH_TEST);
			this.gl.glEnable(GL.GL_CULL_FACE);

			this.gl.glLoadIdentity();
			// Places the camera at cameraPosition, looking down -z.
			this.gl.glTranslatef(-this.cameraPosition[0], -this.cameraPosition[1], -this.cameraPosition[2]);

			this.gl.glPushMatrix();
			this.gl.glTranslatef(this.distanceX / 100.0f, this.distanceY / 100.0f, 0.0f);
			// Pan and rotation sit inside the pushed matrix, so the color bar, drawn after the
			// pop, is unaffected by them.
			this.gl.glMultMatrixf(this.rotateModel.getRMatrix(), 0);

			// keep the current matrices for picking and for restoring after the depth pass
			this.gl.glGetDoublev(GLMatrixFunc.GL_MODELVIEW_MATRIX, this.modelview, 0);
			// getPointPolygonID and renderDepthTex read these copies, so they must be taken before
			// renderMain runs.
			this.gl.glGetDoublev(GLMatrixFunc.GL_PROJECTION_MATRIX, this.projection, 0);
			this.gl.glGetIntegerv(GL.GL_VIEWPORT, this.viewport, 0);

			// Set after the model transform, so the light position is given in model space and
			// turns with the model.
			this.gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_POSITION, this.light.getCurrentPosition(), 0);
			this.gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_SPECULAR, this.light.getSpecular(), 0);
			this.gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_DIFFUSE, this.light.getDiffuse(), 0);
			this.gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_AMBIENT, this.light.getAmbient(), 0);

			this.gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
			this.gl.glPolygonOffset(1.0f, 1.0f);

			this.renderMain();

			// Draws a line from the model origin to the light position.
			if(this.displayLightDirection) {
				this.gl.glLineWidth(3.0f);
				this.gl.glColor3f(255, 100, 0);
				this.gl.glBegin(GL.GL_LINES);
				this.gl.glVertex3f(0.0f, 0.0f, 0.0f);
				this.gl.glVertex3f(this.light.getCurrentPosition()[0], this.light.getCurrentPosition()[1], this.light.getCurrentPosition()[2]);
				this.gl.glEnd();
			}

			this.gl.glPopMatrix();

			if(this.isColorBar) {
				this.drawColorBar();
			}

			this.gl.glFlush();
			return true;
		}
		return false;
	}

	/**
	 * Size of the square image texture built in initializeTexture.
	 */
	static int TEXSIZE = 1024;
	/**
	 * Size of the square depth texture and of the viewport used while filling it.
	 */
	static int DEPTH_TEXSIZE = 512;

	/**
	 * Combined spacecraft perspective and look-at matrix written by renderDepthTex and reused by
	 * renderCoverObj.
	 */
	double[] depthMv = new double[16];

	/**
	 * Turns any pending GL error into a RuntimeException that carries the numeric code.
	 */
	private void checkError() {
		int error = this.gl.glGetError();
		if(error != GL.GL_NO_ERROR) {
			throw new RuntimeException("gl error: " + error);
		}
	}

	/**
	 * Allocates an empty depth texture with nearest filtering and clamped edges, and enables
	 * comparison so that sampling returns a pass or fail result rather than a depth.
	 */
	private void initDepthBuffer() {
		if(this.depthTex != null) {
			this.depthTex.destroy(this.gl);
		}

		this.depthTex = TextureIO.newTexture(GL.GL_TEXTURE_2D);
		this.depthTex.bind(this.gl);
		this.depthTex.enable(this.gl);

		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_COMPONENT, DEPTH_TEXSIZE, DEPTH_TEXSIZE, 0, GL2.GL_DEPTH_COMPONENT, GL.GL_UNSIGNED_BYTE, null);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);

		// shadow comparison: fragments pass where the stored depth is not nearer
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_COMPARE_MODE, GL2.GL_COMPARE_R_TO_TEXTURE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_COMPARE_FUNC, GL.GL_GEQUAL);
		// The comparison result is returned as intensity, so it also appears in alpha, where
		// renderCoverObj's alpha test reads it.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_DEPTH_TEXTURE_MODE, GL2.GL_INTENSITY);

		// Eye-linear generation with identity planes makes s, t, r and q equal the eye
		// coordinates, leaving the mapping to the texture matrix.
		gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_Q, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);

		DoubleBuffer planeS = DoubleBuffer.wrap(new double[] {1, 0, 0, 0});
		DoubleBuffer planeT = DoubleBuffer.wrap(new double[] {0, 1, 0, 0});
		DoubleBuffer planeR = DoubleBuffer.wrap(new double[] {0, 0, 1, 0});
		DoubleBuffer planeQ = DoubleBuffer.wrap(new double[] {0, 0, 0, 1});

		gl.glTexGendv(GL2.GL_S, GL2.GL_EYE_PLANE, planeS);
		gl.glTexGendv(GL2.GL_T, GL2.GL_EYE_PLANE, planeT);
		gl.glTexGendv(GL2.GL_R, GL2.GL_EYE_PLANE, planeR);
		gl.glTexGendv(GL2.GL_Q, GL2.GL_EYE_PLANE, planeQ);

		this.depthTex.disable(this.gl);
		checkError();
	}

	/**
	 * Shadow pass: renders the model's depth as seen from the spacecraft into the depth texture,
	 * then restores the main view. Requires spacecraft_position and up_direction, plus the
	 * matrices captured by glDisplay.
	 */
	private void renderDepthTex() {
		this.depthTex.bind(this.gl);
		this.depthTex.enable(this.gl);

		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(0, 0, DEPTH_TEXSIZE, DEPTH_TEXSIZE);

		gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		gl.glLoadIdentity();

		// view from the spacecraft, wide enough to contain the whole model
		float radius = this.registeredModels.getModel(this.currentModel).width / 2.0f;
		Vector3d scPos = new Vector3d(this.spacecraft_position);
		double fov = Math.asin(radius / scPos.length()) / Math.PI * 180.0;
		// Both the perspective and the look-at go onto the modelview matrix, so depthMv below
		// holds the whole spacecraft view-projection.
		this.glu.gluPerspective(fov * 2.1, 1.0, 1.0, 100.0);
		this.glu.gluLookAt(scPos.x, scPos.y, scPos.z, 0, 0, 0, this.up_direction[0], this.up_direction[1], this.up_direction[2]);

		Arrays.fill(this.depthMv, 0);
		gl.glGetDoublev(GLMatrixFunc.GL_MODELVIEW_MATRIX, this.depthMv, 0);

		// Depth only: color writes and lighting are off, front faces are culled and a negative
		// offset is applied, so the stored depth comes from back faces pulled toward the
		// spacecraft.
		gl.glColorMask(false, false, false, false);
		gl.glDisable(GLLightingFunc.GL_LIGHTING);
		gl.glCullFace(GL.GL_FRONT);
		gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
		gl.glPolygonOffset(-2.0f, -2.0f);

		this.drawScene();

		gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);

		// Copies the 512x512 corner of the depth buffer into the bound texture.
		gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, DEPTH_TEXSIZE, DEPTH_TEXSIZE);

		// Restores the main view's viewport, projection and modelview from the copies made in
		// glDisplay, along with color writes, lighting and back-face culling.
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
		gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		gl.glLoadMatrixd(this.projection, 0);
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		gl.glLoadMatrixd(this.modelview, 0);

		gl.glColorMask(true, true, true, true);
		gl.glEnable(GLLightingFunc.GL_LIGHTING);
		gl.glCullFace(GL.GL_BACK);

		this.depthTex.disable(this.gl);
		checkError();
	}

	/**
	 * Draws the current model's triangles from its buffer objects: index 0 holds positions (3
	 * floats per vertex), 1 normals (3 floats) and 2 RGBA colors (4 floats). The color buffer is
	 * mapped first so rewriteColor can update it. Material values come from the model.
	 */
	private void drawScene() {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, this.registeredModels.getVboId(this.currentModel, 2));
		ByteBuffer colorBuffer = gl.glMapBuffer(GL.GL_ARRAY_BUFFER, GL2.GL_READ_WRITE);
		if(this.registeredModels.rewriteColor(this.currentModel, colorBuffer)) {
			gl.glUnmapBuffer(GL.GL_ARRAY_BUFFER);
		}

		gl.glMaterialfv(GL.GL_FRONT, GLLightingFunc.GL_SPECULAR, this.registeredModels.getSurfaceSpecular(this.currentModel), 0);
		gl.glMaterialfv(GL.GL_FRONT, GLLightingFunc.GL_DIFFUSE, this.registeredModels.getSurfaceDiffuse(this.currentModel), 0);
		gl.glMaterialfv(GL.GL_FRONT, GLLightingFunc.GL_AMBIENT, this.registeredModels.getSurfaceAmbient(this.currentModel), 0);
		gl.glMaterialf(GL.GL_FRONT, GLLightingFunc.GL_SHININESS, this.registeredModels.getSurfaceShininess(this.currentModel));

		gl.glEnableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLPointerFunc.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GLPointerFunc.GL_COLOR_ARRAY);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, this.registeredModels.getVboId(this.currentModel, 0));
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, this.registeredModels.getVboId(this.currentModel, 1));
		gl.glNormalPointer(GL.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, this.registeredModels.getVboId(this.currentModel, 2));
		gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);

		// Three vertices per face, so 1000 faces draw 3000 vertices; grid vertices follow these in
		// the same buffers.
		int vertexCount = 3 * this.registeredModels.getModel(this.currentModel).getNFace();
		gl.glDrawArrays(GL.GL_TRIANGLES, 0, vertexCount);

		gl.glDisableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GLPointerFunc.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GLPointerFunc.GL_COLOR_ARRAY);
		checkError();
	}

	/**
	 * Draws the model with the image texture, using per-vertex coordinates from buffer index 3 and
	 * an identity texture matrix.
	 */
	private void renderMapTexObj() {
		this.tex.bind(this.gl);
		this.tex.enable(this.gl);

		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();

		gl.glEnableClientState(GLPointerFunc.GL_TEXTURE_COORD_ARRAY);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, this.registeredModels.getVboId(this.currentModel, 3));
		gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, 0);

		this.drawScene();

		gl.glDisableClientState(GLPointerFunc.GL_TEXTURE_COORD_ARRAY);
		this.tex.disable(this.gl);
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		checkError();
	}

	/**
	 * Projects the image from the spacecraft camera onto the model. Object-linear generation with
	 * identity planes makes the texture coordinates equal the object coordinates, which the
	 * texture matrix then transforms.
	 */
	private void renderImageTexObj() {
		this.tex.bind(this.gl);
		this.tex.enable(this.gl);

		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		gl.glEnable(GL2.GL_TEXTURE_GEN_R);
		gl.glEnable(GL2.GL_TEXTURE_GEN_Q);

		gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		gl.glTexGeni(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		gl.glTexGeni(GL2.GL_Q, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);

		DoubleBuffer planeS = DoubleBuffer.wrap(new double[] {1, 0, 0, 0});
		DoubleBuffer planeT = DoubleBuffer.wrap(new double[] {0, 1, 0, 0});
		DoubleBuffer planeR = DoubleBuffer.wrap(new double[] {0, 0, 1, 0});
		DoubleBuffer planeQ = DoubleBuffer.wrap(new double[] {0, 0, 0, 1});

		gl.glTexGendv(GL2.GL_S, GL2.GL_OBJECT_PLANE, planeS);
		gl.glTexGendv(GL2.GL_T, GL2.GL_OBJECT_PLANE, planeT);
		gl.glTexGendv(GL2.GL_R, GL2.GL_OBJECT_PLANE, planeR);
		gl.glTexGendv(GL2.GL_Q, GL2.GL_OBJECT_PLANE, planeQ);

		// project the image from the spacecraft camera onto the model
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();
		// The bias maps projected -1..1 to 0..1 in s and t; z is scaled to 0 so r goes unused, and
		// the image is turned -90 degrees about the view axis.
		gl.glTranslated(0.5, 0.5, 0.0);
		gl.glScaled(0.5, 0.5, 0.0);
		gl.glRotated(-90.0, 0.0, 0.0, 1.0);

		// The field of view is the angle between the first two frustum edge vectors, converted to
		// degrees, with a square aspect.
		double fov = new Vector3d(this.frustum1).angle(new Vector3d(this.frustum2)) * 180.0 / Math.PI;
		this.glu.gluPerspective(fov, 1.0, 0.1, 1.0);

		// Looks from the spacecraft toward position plus boresight, so the boresight supplies only
		// a direction.
		Vector3d eye = new Vector3d(this.spacecraft_position);
		Vector3d boresight = new Vector3d(this.boresight_direction);
		Vector3d center = new Vector3d();
		center.add(eye, boresight);
		Vector3d up = new Vector3d(this.up_direction);
		this.glu.gluLookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);

		this.drawScene();

		this.tex.disable(this.gl);
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		checkError();
	}

	/**
	 * Redraws the model with the depth texture so that only fragments where the shadow comparison
	 * yields 1 pass the 0.9 alpha test. The texture matrix combines the 0.5 bias, the spacecraft
	 * matrix in depthMv, and the transposed model rotation with the camera translation, which
	 * carry eye coordinates back toward the model frame.
	 */
	private void renderCoverObj() {
		this.depthTex.bind(this.gl);
		this.depthTex.enable(this.gl);

		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslated(0.5, 0.5, 0.5);
		gl.glScaled(0.5, 0.5, 0.5);
		gl.glMultMatrixd(this.depthMv, 0);
		gl.glMultTransposeMatrixf(this.rotateModel.getRMatrix(), 0);
		gl.glTranslatef(this.cameraPosition[0], this.cameraPosition[1], this.cameraPosition[2]);
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);

		gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_Q, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);

		// LEQUAL lets this second pass over the same triangles pass the depth test; LESS is
		// restored at the end.
		gl.glDepthFunc(GL.GL_LEQUAL);

		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		gl.glEnable(GL2.GL_TEXTURE_GEN_R);
		gl.glEnable(GL2.GL_TEXTURE_GEN_Q);

		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glAlphaFunc(GL.GL_GEQUAL, 0.9f);

		this.drawScene();

		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);
		gl.glDisable(GL2.GL_TEXTURE_GEN_Q);

		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_ALPHA_TEST);

		gl.glDepthFunc(GL.GL_LESS);
		checkError();

	}

	/**
	 * Draws the lat/lon lines stored after the triangle vertices as one unlit, alpha-blended line
	 * strip. It binds no buffers and reuses the vertex and color pointers left by the last
	 * drawScene call.
	 */
	private void renderGrid() {
		if(!this.bLatLonGrid) return;

		this.gl.glEnableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
		this.gl.glEnableClientState(GLPointerFunc.GL_COLOR_ARRAY);



		int vertexCount = 3 * this.registeredModels.getModel(this.currentModel).getNFace();

		this.gl.glDisable(GLLightingFunc.GL_LIGHTING);
		this.gl.glDisable(GLLightingFunc.GL_COLOR_MATERIAL);
		this.gl.glDisable(GLLightingFunc.GL_LIGHT0);

		this.gl.glEnable(GL.GL_BLEND);
		this.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);


		this.gl.glLineWidth(0.5f);
		// Starts at vertex 3 * nFace and covers the W and R grid counts together.
		this.gl.glDrawArrays(GL.GL_LINE_STRIP, vertexCount, this.registeredModels.getNLatlonW(this.currentModel) + this.registeredModels.getNLatlonR(this.currentModel));

		this.gl.glDisable(GL.GL_LINE_SMOOTH);
		this.gl.glDisable(GL.GL_BLEND);

		// Restores the lighting state that the triangle passes expect.
		this.gl.glEnable(GLLightingFunc.GL_LIGHTING);
		this.gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
		this.gl.glEnable(GLLightingFunc.GL_LIGHT0);

		this.gl.glDisableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
		this.gl.glDisableClientState(GLPointerFunc.GL_COLOR_ARRAY);
		checkError();
	}

	/**
	 * Draws the model's extra polylines unlit and blended. Entry sc of the color, size and line
	 * lists describes one set: its width comes from sizelist, its color from colorlist, and each
	 * Float[][] in linelist is one strip of points.
	 */
	private void render3D() {
		if(!this.isDisplay3D) return;

		this.gl.glDisable(GLLightingFunc.GL_LIGHTING);
		this.gl.glDisable(GLLightingFunc.GL_COLOR_MATERIAL);
		this.gl.glDisable(GLLightingFunc.GL_LIGHT0);

		this.gl.glEnable(GL.GL_BLEND);
		this.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);


		ArrayList<Float[]> colorlist = this.registeredModels.getColorlist(this.currentModel);
		ArrayList<Float> sizelist = this.registeredModels.getSizelist(this.currentModel);
		ArrayList<Float[][][]> linelist = this.registeredModels.getLinelist(this.currentModel);

		for(int sc = 0; sc < colorlist.size(); sc++){
			this.gl.glLineWidth(sizelist.get(sc));

			Float[][][] buff = linelist.get(sc);
			for(int i = 0; i < buff.length; i++){
				this.gl.glBegin(GL.GL_LINE_STRIP);

				Float[] color = colorlist.get(sc);

				this.gl.glColor4d(color[0], color[1], color[2], color[3]);

				for(int j=0; j < buff[i].length; j++){

					// Points with any null coordinate are left out of the strip rather than ending
					// it.
					if(buff[i][j][0] == null || buff[i][j][1] == null || buff[i][j][2] == null){
						continue;
					}

					// points at the origin are skipped
					boolean isOrigin = (buff[i][j][0] == 0 && buff[i][j][1] == 0 && buff[i][j][2] == 0);
					if(!isOrigin) {
						this.gl.glVertex3f(buff[i][j][0], buff[i][j][1], buff[i][j][2]);
					}
				}
				this.gl.glEnd();
			}
		}

		this.gl.glDisable(GL.GL_LINE_SMOOTH);
		this.gl.glDisable(GL.GL_BLEND);

		this.gl.glEnable(GLLightingFunc.GL_LIGHTING);
		this.gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
		this.gl.glEnable(GLLightingFunc.GL_LIGHT0);

		checkError();
	}

	/**
	 * Clears again and draws the model in the mode chosen by texMode, each with polygon offset 1,
	 * 1. Grid and 3D lines follow in every mode, so they sit over the offset surface.
	 */
	private void renderMain () {

		this.gl.glClear(GL.GL_COLOR_BUFFER_BIT|GL.GL_DEPTH_BUFFER_BIT);

		switch(texMode) {
			case TEX_NORMAL:
			{
				gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
				gl.glPolygonOffset(1.0f, 1.0f);
				this.drawScene();
				gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
				break;
			}
			case TEX_MAP:
			{
				gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
				gl.glPolygonOffset(1.0f, 1.0f);
				this.renderMapTexObj();
				gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
				break;
			}
			case TEX_PROJ:
			{
				// Projection needs the spacecraft data from the info file; without it, the plain
				// model is drawn. The depth pass runs first because it resets the viewport and
				// matrices that the later passes use.
				if(this.spacecraft_position != null) {
		
					this.renderDepthTex();

					gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
					gl.glPolygonOffset(1.0f, 1.0f);
					this.renderImageTexObj();
					this.renderCoverObj();
					gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
				}else {
					gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
					gl.glPolygonOffset(1.0f, 1.0f);
					this.drawScene();
					gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
				}				
				break;
			}
		}
		
		this.renderGrid();
		this.render3D();
	}

	/**
	 * Draws five value labels, the map name, the unit and a gradient bar over the scene. Texture
	 * generation is switched off first, even when no map is selected, so later drawing isn't
	 * textured.
	 */
	public void drawColorBar() {

		SpectrumMap map = this.registeredModels.getSpectrumMap(this.currentModel, this.getCurrentSpectrum());

		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);
		gl.glDisable(GL2.GL_TEXTURE_GEN_Q);

		if(map == null) {
			return;
		}

		String spectrum_name = map.getName();
		String spectrum_unit = map.getUnitRepresentation();

		if(spectrum_name == null || spectrum_unit == null) {
			return;
		}

		try {

			// Labels step by a quarter of the range, e.g. minColor 0 and maxColor 100 give 0, 25, 50,
			// 75, 100.
			double max = map.maxColor;
			double min = map.minColor;
			double step = (max - min) / 4;

			String[] labels = new String[5];
			for(int i = 0; i < 5; i++) {
				// The last label uses max itself rather than min + 4 * step, so rounding in step
				// can't shift the top label.
				BigDecimal value = new BigDecimal((i == 4) ? max : min + step * i);
				// Scientific form when the top value is below 0.001, e.g. 0.0005 gives "5.00E-4";
				// otherwise truncated to three decimals, e.g. 12.34567 gives 12.345.
				if(max < 0.001) {
					labels[i] = new DecimalFormat("0.00E0").format(value);
				}else {
					labels[i] = value.setScale(3, BigDecimal.ROUND_DOWN).toString();
				}
			}

			Font spectrum_font = new Font("Monospaced", Font.PLAIN, 20);
			Font unit_font = new Font("Monospaced", Font.PLAIN, 15);

			// Both renderers are created and disposed on every call.
			TextRenderer spectrumRenderer = new TextRenderer(spectrum_font, true, true);
			TextRenderer unitRenderer = new TextRenderer(unit_font, true, true);

			// Offsets are measured from a 720x640 reference layout. A 720x640 panel gives tOffsetX
			// 0 and tOffsetY 50, so label 0 of length 5 lands at x = 100 - 25 - 30 = 45.
			int tOffsetX = panelWidth - 720;
			int tOffsetY = panelHeight - 640 +50;


			spectrumRenderer.beginRendering(panelWidth, 640);
			spectrumRenderer.setColor(1.0F, 1.0F, 0.0F, 1.0F);

			for(int i = 0; i < 5; i++) {
				spectrumRenderer.draw(labels[i], (int) (100 + 130 * i + tOffsetX * 0.5 + tOffsetY * 0.25 * (i - 2) - 6 * labels[i].length()), 25);
			}

			spectrumRenderer.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			spectrumRenderer.draw(spectrum_name, (int) (360 + tOffsetX * 0.5 - 6 * spectrum_name.length()), 90);

			spectrumRenderer.endRendering();

			unitRenderer.beginRendering(720, 640);
			unitRenderer.setColor(1.0F, 1.0F, 1.0F, 1.0F);

			// The unit is drawn in parentheses only when it has more than one character, ending
			// about 680 minus 6 per character across a 720-wide frame.
			if(spectrum_unit.length() > 1) unitRenderer.draw("(" + spectrum_unit + ")", 720 - 40 - (6  * spectrum_unit.length()), 10);


			unitRenderer.endRendering();
			spectrumRenderer.dispose();
			unitRenderer.dispose();

			// An identity modelview with depth testing off makes the bar ignore rotation and pan
			// and always lie on top, 10 units in front of the eye.
			gl.glLoadIdentity();
			gl.glDisable(GL.GL_DEPTH_TEST);
			gl.glTranslated (0.0, -0.56, -10.0);

			gl.glBegin(GL2.GL_QUAD_STRIP);

				// The bar spans x 0.6 to -0.6. In grayscale it runs from white at the right to
				// black at the left; in color it runs from red at the right through yellow, green
				// and cyan to blue at the left, with stops 0.3 apart.
				if(this.isGrayscale) {
					gl.glColor3f(255, 255, 255);
					gl.glVertex2d(0.60, 0.00);
					gl.glVertex2d(0.60, 0.06);

					gl.glColor3f(0, 0, 0);
					gl.glVertex2d(-0.6, 0.00);
					gl.glVertex2d(-0.6, 0.06);
				}else {
					float[][] barColors = {{255, 0, 0}, {255, 255, 0}, {0, 255, 0}, {0, 255, 255}, {0, 0, 255}};
					for(int i = 0; i < 5; i++) {
						gl.glColor3f(barColors[i][0], barColors[i][1], barColors[i][2]);
						gl.glVertex2d(0.6 - 0.3 * i, 0.00);
						gl.glVertex2d(0.6 - 0.3 * i, 0.06);
					}
				}
			gl.glEnd();

			gl.glEnable(GL.GL_DEPTH_TEST);

		}catch(Exception e) {
			// Errors while drawing the bar are printed, and the frame still finishes.
			e.printStackTrace();
		}

	}

	
	/**
	 * Loads the image named by MainPanel.ImagePath into tex, destroying any earlier one, and does
	 * nothing when ImagePath is null. With an info file, it reads the camera vectors and fits the
	 * image into a 1024 square. Without one, it loads the file directly with mipmaps and repeating
	 * edges.
	 */
	private Texture initializeTexture (GL2 gl2) {
		try {
			if(MainPanel.ImagePath != null) {
				File file = new File(MainPanel.ImagePath);
				if (this.tex != null) this.tex.destroy(this.gl);

				if(MainPanel.InfoPath != null) {

					Properties prop = new Properties();
					try (InputStreamReader reader = new InputStreamReader(new FileInputStream(MainPanel.InfoPath), "UTF-8")) {
						prop.load(reader);
					}

					this.spacecraft_position = this.parseVector(prop.getProperty("SPACECRAFT_POSITION"));
					this.boresight_direction = this.parseVector(prop.getProperty("BORESIGHT_DIRECTION"));
					this.up_direction = this.parseVector(prop.getProperty("UP_DIRECTION"));

					this.frustum1 = this.parseVector(prop.getProperty("FRUSTUM1"));
					this.frustum2 = this.parseVector(prop.getProperty("FRUSTUM2"));
					this.frustum3 = this.parseVector(prop.getProperty("FRUSTUM3"));
					this.frustum4 = this.parseVector(prop.getProperty("FRUSTUM4"));

					BufferedImage renderedImage = ImageIO.read(file);

					int srcHeight = renderedImage.getHeight();
					int srcWidth = renderedImage.getWidth();

					int border = 1;
					int destSqSize = TEXSIZE - 2 * border;

					int destHeight = destSqSize;
					// Height fills 1022 pixels inside a 1-pixel border and width keeps the aspect
					// ratio, centered on white; for example, 512x1024 gives width 511, placed at x
					// = 1 + 511 - 255 = 257.
					int destWidth = (int) (((double)srcWidth/srcHeight) * destHeight);

					Image scaledImg = renderedImage.getScaledInstance(destWidth, destHeight, Image.SCALE_SMOOTH);

					BufferedImage scaledRenderedImage = new BufferedImage(TEXSIZE, TEXSIZE, BufferedImage.TYPE_INT_ARGB);
					Graphics2D sg = scaledRenderedImage.createGraphics();

					sg.setColor(Color.white);
					sg.fillRect(0, 0, scaledRenderedImage.getWidth(), scaledRenderedImage.getHeight());
					sg.drawImage(scaledImg, border + (destSqSize/2 - destWidth/2), border, null);
					sg.dispose();

					// Encoding to PNG bytes lets TextureIO build the texture from the composed
					// image, without mipmaps.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(scaledRenderedImage, "png", baos);

					this.tex = TextureIO.newTexture(new ByteArrayInputStream(baos.toByteArray()), false, "png");
				}else {
					this.tex = TextureIO.newTexture(file, true);
					tex.setTexParameteri(gl2, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
					tex.setTexParameteri(gl2, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
				}

				tex.setTexParameteri(gl2, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				tex.setTexParameteri(gl2, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			}
			checkError();

		}catch (Exception e) {
			// On failure, prints the stack trace, falls back to plain drawing and queues an error
			// dialog.
			e.printStackTrace();
			modelState = MODEL_STATE_OK;
			texMode = TEX_NORMAL;
			texModePrev = TEX_NORMAL;
			String msg = "Failed to open texture file. \n";
			if(e.getMessage() != null) msg += "[" + e.getMessage() + "]";
			// Shown after the running paint: a dialog opened inside it is never painted.
			final String message = msg;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		return tex;
	}

	/**
	 * Reads the first three comma-separated numbers after removing parentheses; for example,
	 * '(1.0, 2.5, -3)' gives {1.0, 2.5, -3.0}. Spaces are accepted because Double.parseDouble
	 * trims them.
	 */
	private double[] parseVector(String data) {
		String[] str = data.replace("(", "").replace(")", "").split(",", 0);
		return new double[] {
				Double.parseDouble(str[0]),
				Double.parseDouble(str[1]),
				Double.parseDouble(str[2])
		};
	}

}
