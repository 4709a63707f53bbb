/*
 * Builds the main Swing window for four 3D views and routes user input to them. Four
 * GLPanelCytetro views are created with the shared details pane, chart panel and chart toolbar.
 * While isSync is true, mouse drags and wheel turns on any view are applied to all four; otherwise
 * they go only to the view at panelID. selectPanel moves toolbar settings from the outgoing view
 * into it and from the incoming view back to the toolbar, then refreshes the spectrum list, whose
 * selection switches the view's spectrum and fills the charts. The constructor only wires the
 * mouse listeners, so makeTopToolBar and makeToolBox must run before selectPanel or a spectrum
 * selection reaches the controls they create.
 */
package cytetro.ui;

import cytetro.CyteTro;
import cytetro.model.ChartData;
import cytetro.model.SpectrumMap;
import cytetro.model.SpectrumMaps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * CYTETRO main panel. Builds the GUI and handles the mouse and spectrum list events.
 *
 */
public class MainPanelDesign extends JPanel implements ActionListener,
		ListSelectionListener, MouseListener, MouseMotionListener, MouseWheelListener {
	private static final long serialVersionUID = 4056334998950185631L;

	// create panels
	protected JToolBar toolBar = new JToolBar();
	/**
	 * Vertical box filled by makeToolBox with the scene panel, spectrum and details panel,
	 * color-range panel and chart toolbar, top to bottom.
	 */
	protected JPanel panel_toolBox = new JPanel(); // panel for ToolBox
	/**
	 * makeMapInfoPanel gives this a one-row, two-column grid: spectrum list on the left, polygon
	 * details on the right, in equal widths.
	 */
	private JPanel panel4_MapInfo = new JPanel(); // panel for spectrum list
													// and detail info

	protected JPanel panel5_Chart = new JPanel();

	/**
	 * After makeColorRangePanel this holds only the Rescale Range button.
	 */
	private JPanel panel6_colorRange = new JPanel();
	/**
	 * Camera row, light row, model-resolution buttons and the chart button, built by
	 * makeScenePanel.
	 */
	private JPanel panel_Scene = new JPanel();
	/**
	 * Labels and fields ending in C go in the Camera row of makeScenePanel; those ending in L go
	 * in the Light row, each beside its own Move button.
	 */
	private JLabel jlabelLatC = new JLabel("Latitude1: ");
	private JLabel jlabelLonC = new JLabel("Longitude1: ");
	private JLabel jlabelLatL = new JLabel("Latitude2: ");
	private JLabel jlabelLonL = new JLabel("Longitude2: ");
	protected JTextField jtextfieldLatC = new JTextField();
	protected JTextField jtextfieldLonC = new JTextField();
	protected JTextField jtextfieldLatL = new JTextField();
	protected JTextField jtextfieldLonL = new JTextField();

	/**
	 * Embedded chart handed to all four views through their constructors; valueChanged shows it
	 * only for spectra that carry chart data.
	 */
	protected MainChartPanel chartPanel = new MainChartPanel();

	protected JButton jbuttonGeneral3D, jbuttonLatLon;
	/**
	 * The two resolution buttons are grouped in makeScenePanel so only one stays selected, and
	 * selectPanel flips them to match the selected view's model.
	 */
	protected JRadioButton jradioLowPolygon = new JRadioButton("Low Res.");
	protected JRadioButton jradioHighPolygon = new JRadioButton("High Res.",
			true);
	/**
	 * These and the checkboxes on the next line are created in makeTopToolBar and stay null until
	 * it runs; selectPanel reads and writes them on every panel switch.
	 */
	protected JRadioButton jradioColor, jradioGray;
	protected JCheckBox jcheckDiffuse, jcheckColorBar;
	protected JTextPane jtareaPolygonDetails = new JTextPane() {
		private static final long serialVersionUID = 1L;
		/**
		 * Allow horizontal scrolling.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Not tracking the viewport width keeps long detail lines unwrapped, so the horizontal
			// scroll bar of the enclosing scroll pane can appear.
			return false;
		}
	};

	/**
	 * makeMapInfoPanel replaces this with a new scroll pane around the same text pane, and only
	 * the replacement is added to the window.
	 */
	protected JScrollPane jscrollPolygonDetails = new JScrollPane(
			jtareaPolygonDetails, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	protected JTextField jtextfieldLat, jtextfieldLon;

	/**
	 * Both Move buttons get this class as their listener in makeScenePanel.
	 */
	protected JButton jbuttonMoveCamera = new JButton("Move"),
			jbuttonMoveLight = new JButton("Move");
	protected JButton jbuttonFileOpen, jbuttonSavePng;
	/**
	 * All four are created in makeTopToolBar; jcheckSync starts selected to match isSync.
	 */
	protected JCheckBox jcheckImageReset, jcheckSync, jcheckGeneral3D,
			jcheckLatLonGrid;
	protected JButton jbuttonSync;

	// rescale range
	protected JButton jbuttonRange;
	private JLabel jlabelMax, jlabelMin;
	protected JTextField jtextfieldMax, jtextfieldMin;
	protected JButton jbuttonApply, jbuttonReset, jbuttonOk, jbuttonCancel;
	/**
	 * Rebuilt with fresh fields and buttons on every makeRescaleRangeFrame call.
	 */
	protected JDialog rescaleRangeDialog;

	// image dialog
	private JLabel jlabelImagePath, jlabelInfoPath;
	protected JTextField jtextfieldImagePath, jtextfieldInfoPath;
	protected JButton jbuttonImagePath, jbuttonInfoPath, jbuttonImageOk,
			jbuttonImageCancel;
	/**
	 * Static, so every instance shares this pair and each makeImageDialog call replaces it for all
	 * of them.
	 */
	public static JRadioButton jradioImage, jradioMap;
	protected JDialog imageDialog;

	// top toolbar
	protected JButton jbuttonImageSet, jbuttonSettingReset, jbuttonPositionSync;
	protected JDialog loadingDialog;
	protected JLabel loadingProgressLabel;
	protected JButton jbuttonChart, jbuttonSaveChart;

	/**
	 * A one-by-one grid, so the single child fills the whole area.
	 */
	protected JPanel glPanel = new JPanel();
	private JPanel panel_LatLonC = new JPanel();
	private JPanel panel_LatLonL = new JPanel();
	protected JToolBar toolBar_1 = new JToolBar();
	protected JToolBar chartToolBar = new JToolBar();
	
	protected JButton screen1 = new JButton("");
	protected JButton screen2 = new JButton("");
	protected JButton screen4 = new JButton("");
	String[] combodata = {"screen1" , "screen2" , "screen4"};
	protected JComboBox<String> jcomboScreen = new JComboBox<String>(combodata);

	/**
	 * Spectrum list that holds list of available spectrum.
	 */
	protected class SpectrumList {
		/**
		 * Parallel to nameList: the key at position i belongs to the name shown in row i.
		 */
		private ArrayList<String> keys; // hidden spectrum key container
		protected JList<String> nameList = new JList<String>();

		SpectrumList() {
			keys = new ArrayList<String>();
		}

		// return nameList
		public JList<String> getList() {
			return nameList;
		}

		// set nameList and keyList at the same time
		public void setListData(String[] namelist, String[] keylist, String t) {
			// Setting new data resets the list model, which clears the selection; the resulting
			// event sees an empty selection and valueChanged ignores it.
			nameList.setListData(namelist);
			// Defaults to the first row when t matches no key. With keys {"a","b","c"} and t "b"
			// the loop ends with select 1; if t occurs twice, the later row wins.
			int select = 0;

			keys.clear();
			for (int i = 0; i < keylist.length; i++) {
				keys.add(keylist[i]); // pairing
				// by selected index
				if (keylist[i].equals(t)) {
					select = i;
				}
			}

			// Keys are refilled before this call because the selection event it fires reaches
			// valueChanged, which looks the key up by this index.
			nameList.setSelectedIndex(select);
		}

		public String getSelectedSpectrumKey() {
			int selectedIndex = nameList.getSelectedIndex();
			// Returns an empty string when nothing is selected or the selected row has no paired
			// key.
			if (selectedIndex >= 0 && selectedIndex < keys.size()) {
				return keys.get(selectedIndex);
			}
			return "";
		}

		public String getFirstSpectrumKey() {
			// Needs at least one key; on an empty list ArrayList.get throws
			// IndexOutOfBoundsException.
			return keys.get(0);
		}
	}

	protected SpectrumList spectrumList = new SpectrumList();

	// GLPanel
	protected Integer panelID = 0; // 選択されているPanelのID
	/**
	 * Grid and 3D state of the selected view, mirrored here so selectPanel can save them into the
	 * outgoing view and reload them from the incoming one.
	 */
	protected boolean isLatLon = false;
	protected boolean isDisplay3D = false;
	protected Integer screenCount = 1; // 1:表示画面は1画面、4:表示画面は4画面
	protected Integer screenLoadCount = 1;
	/**
	 * Last pointer position, seeded by mousePressed and advanced on each drag so every drag event
	 * applies only its own increment. One listener serves all four views, so they share it.
	 */
	protected float prevMouseX;
	protected float prevMouseY;
	/**
	 * When true, drags and wheel turns go to all four views; otherwise only to the view at
	 * panelID.
	 */
	protected boolean isSync = true;

	/**
	 * Four views, one per index 0 to 3; each callback passes the same index the panel was built
	 * with, so panelID always stays inside this array. Field initializers run in declaration
	 * order, so jtareaPolygonDetails, chartPanel and chartToolBar must stay declared above this
	 * array or the panels would receive null.
	 */
	protected GLPanelCytetro panel_glview[] = { 
			new GLPanelCytetro(jtareaPolygonDetails, 0, chartPanel, chartToolBar, new Runnable() {
				public void run() {
					selectPanel(0);}}), 
			new GLPanelCytetro(jtareaPolygonDetails, 1, chartPanel, chartToolBar, new Runnable() {
				public void run() {
					selectPanel(1);}}), 
			new GLPanelCytetro(jtareaPolygonDetails, 2, chartPanel, chartToolBar, new Runnable() {
				public void run() {
					selectPanel(2);}}), 
			new GLPanelCytetro(jtareaPolygonDetails, 3, chartPanel, chartToolBar, new Runnable() {
				public void run() {
					selectPanel(3);}}) 
			};
			
	/**
	 * Called from a view's callback with that view's index. It saves toolbar state into the
	 * outgoing view, switches panelID, loads the incoming view's state into the toolbar and
	 * reapplies it to the view, then refreshes the spectrum list. Needs the controls made by
	 * makeTopToolBar.
	 */
	private void selectPanel(int i) {

		panel_glview[panelID].resetBorder();

		// Store the toolbar settings in the outgoing view before panelID changes, so switching
		// back to it restores them.
		panel_glview[panelID].isColor = jradioColor.isSelected();
		panel_glview[panelID].isColorBar = jcheckColorBar.isSelected();
		panel_glview[panelID].isDiffused = jcheckDiffuse.isSelected();
		panel_glview[panelID].isLatLon = isLatLon;
		panel_glview[panelID].isDisplay3D = isDisplay3D;
		// 選択されたパネルIDを更新
		panelID = i;

		panel_glview[panelID].setBorder();

		// setSelected fires no ActionEvent, so restoring the controls here does not re-enter
		// actionPerformed.
		jradioColor.setSelected(panel_glview[panelID].isColor);
		jradioGray.setSelected(!panel_glview[panelID].isColor);

		jcheckColorBar.setSelected(panel_glview[panelID].isColorBar);
		jcheckDiffuse.setSelected(panel_glview[panelID].isDiffused);

		isLatLon = panel_glview[panelID].isLatLon;
		isDisplay3D = panel_glview[panelID].isDisplay3D;

		// Make the resolution buttons match the view's model. For example, if High Res. is
		// selected but the view shows ModelLow, Low Res. gets selected; a model with any other
		// name leaves the buttons unchanged.
		if (jradioHighPolygon.isSelected()) {
			if (panel_glview[panelID].getCurrentModel().equals("ModelLow")) {
				jradioLowPolygon.setSelected(true);
			}
		} else {
			if (panel_glview[panelID].getCurrentModel().equals("ModelHigh")) {
				jradioHighPolygon.setSelected(true);
			}
		}

		// Reapply the restored settings to the view itself; grayscale is the inverse of isColor.
		panel_glview[panelID].changeGrayscale(!panel_glview[panelID].isColor);
		panel_glview[panelID].changeColorBar(panel_glview[panelID].isColorBar);
		panel_glview[panelID].changeDiffuse(panel_glview[panelID].isDiffused);

		// The grid and 3D mode are only switched on here, never off; when the flag is false the
		// view is left as it is and only the checkbox is cleared.
		if (isLatLon) {
			panel_glview[panelID].toggleLatLonGridLine(isLatLon);
		}
		jcheckLatLonGrid.setSelected(isLatLon);

		if (isDisplay3D) {
			panel_glview[panelID].toggleGeneral3D(isDisplay3D);
		}
		jcheckGeneral3D.setSelected(isDisplay3D);

		// TEX_NORMAL clears the Image checkbox; any other mode sets it.
		jcheckImageReset.setSelected(panel_glview[panelID].texMode != CyteTro.TEX_NORMAL);
		// repaint
		panel_glview[panelID].fpsAnimator.resume();
		// スペクトルリストにパネルIDにあったアイテムを選択
		displayAvailableSpectrumList();
	}

	public MainPanelDesign() {
		// The list created at field initialization gets its listener and font here;
		// makeMapInfoPanel later replaces it with a new list set up the same way.
		this.spectrumList.getList().addListSelectionListener(this);
		this.spectrumList.getList()
				.setFont(new Font("Monospaced", Font.PLAIN, 14));

		panel_LatLonC.setPreferredSize(new Dimension(300, 60));
		panel_LatLonL.setPreferredSize(new Dimension(300, 60));
		toolBar_1.setPreferredSize(new Dimension(300, 50));
		toolBar_1.setFloatable(false);
		chartToolBar.setPreferredSize(new Dimension(300, 150));
		chartToolBar.setFloatable(false);
		glPanel.setLayout(new GridLayout(1, 1));

		// setup events
		setEventListener();
	}

	/**
	 * Stacks the camera row, light row and resolution pair in a vertical box, then adds the chart
	 * buttons.
	 */
	private void makeScenePanel() {// カメラ、ライト、モデル

		jbuttonMoveCamera.addActionListener(this);
		jbuttonMoveLight.addActionListener(this);

		JLabel label1 = new JLabel("Camera");
		JLabel label2 = new JLabel("Light");
		JLabel label3 = new JLabel("Model");

		// カメラ

		panel_LatLonC.setLayout(new GridLayout(1, 3));
		// Each row has three cells: a two-row label column, a two-row text-field column and the
		// Move button.
		JPanel L_C = new JPanel();
		L_C.setLayout(new GridLayout(2, 1));
		L_C.add(jlabelLatC);
		L_C.add(jlabelLonC);
		panel_LatLonC.add(L_C);
		JPanel T_C = new JPanel();
		T_C.setLayout(new GridLayout(2, 1));
		T_C.add(jtextfieldLatC);
		T_C.add(jtextfieldLonC);
		panel_LatLonC.add(T_C);
		panel_LatLonC.add(jbuttonMoveCamera);

		// ライト
		panel_LatLonL.setLayout(new GridLayout(1, 3));
		JPanel L_L = new JPanel();
		L_L.setLayout(new GridLayout(2, 1));
		L_L.add(jlabelLatL);
		L_L.add(jlabelLonL);
		panel_LatLonL.add(L_L);
		JPanel T_L = new JPanel();
		T_L.setLayout(new GridLayout(2, 1));
		T_L.add(jtextfieldLatL);
		T_L.add(jtextfieldLonL);
		panel_LatLonL.add(T_L);
		panel_LatLonL.add(jbuttonMoveLight);

		jradioLowPolygon.addActionListener(this);
		jradioHighPolygon.addActionListener(this);

		ButtonGroup polyGroup = new ButtonGroup();
		polyGroup.add(jradioLowPolygon);
		polyGroup.add(jradioHighPolygon);

		JPanel polySet = new JPanel();
		polySet.setLayout(new BoxLayout(polySet, BoxLayout.X_AXIS));
		polySet.add(jradioLowPolygon);
		polySet.add(jradioHighPolygon);

		JPanel main_Scene = new JPanel();
		main_Scene.setLayout(new BoxLayout(main_Scene, BoxLayout.Y_AXIS));// Y軸
																			// 配置

		main_Scene.add(label1);
		main_Scene.add(panel_LatLonC);

		main_Scene.add(label2);
		main_Scene.add(panel_LatLonL);

		main_Scene.add(label3);
		main_Scene.add(polySet);

		panel_Scene.add(main_Scene);

		// chart
		jbuttonChart = new JButton("Open the chart window");
		// Stays hidden until valueChanged finds chart data for the selected spectrum.
		panel_Scene.add(jbuttonChart, BorderLayout.SOUTH);
		jbuttonChart.addActionListener(this);
		jbuttonChart.setVisible(false);

		jbuttonSaveChart = new JButton("save chart");
		// Placed inside the embedded chart panel; valueChanged shows or hides it along with the
		// chart.
		chartPanel.add(jbuttonSaveChart, BorderLayout.SOUTH);
		jbuttonSaveChart.addActionListener(this);
	}

	private void makeColorRangePanel() {
		// Range
		jbuttonRange = new JButton("Rescale Range");
		jbuttonRange.addActionListener(this);

		panel6_colorRange.setLayout(new GridLayout(1, 2));
		panel6_colorRange.add(jbuttonRange);

	}

	/**
	 * Lays out the spectrum list and polygon details side by side, replacing spectrumList and
	 * jscrollPolygonDetails with new instances.
	 */
	private void makeMapInfoPanel() { // 4:スペクトル、詳細情報

		panel4_MapInfo.setLayout(new GridLayout(1, 2));
		// panel4_MapInfo=[JScrollPane] --> [JList]
		// spectrum list
		this.spectrumList = new SpectrumList();
		// The new list needs its own listener, because valueChanged ignores events whose source is
		// not the list currently held in spectrumList.
		this.spectrumList.getList().addListSelectionListener(this);
		this.spectrumList.getList()
				.setFont(new Font("Monospaced", Font.PLAIN, 14));
		// The list gets no horizontal scroll bar, unlike the details pane, which scrolls both
		// ways.
		JScrollPane slistContainer = new JScrollPane(
				this.spectrumList.getList(),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel4_MapInfo.add(slistContainer);

		// Tight line spacing is set as a paragraph attribute on the whole details pane; passing
		// false merges it with the existing attributes instead of replacing them.
		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setLineSpacing(sas, 0.1f);
		jtareaPolygonDetails.setEditable(false);
		jtareaPolygonDetails.setFont(new Font("Monospaced", Font.PLAIN, 15));
		jtareaPolygonDetails.setParagraphAttributes(sas, false);

		jscrollPolygonDetails = new JScrollPane(jtareaPolygonDetails,
												ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
												ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panel4_MapInfo.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panel4_MapInfo.add(jscrollPolygonDetails);
		panel4_MapInfo.setVisible(true);
	}

	/**
	 * Creates every toolbar control and registers this class as its action listener. selectPanel
	 * depends on these fields, so this must run before any panel switch.
	 */
	protected void makeTopToolBar() throws Exception {
		toolBar.setFloatable(false);

		// Open button
		jbuttonFileOpen = new JButton("file_open");
		jbuttonFileOpen.addActionListener(this);
		toolBar.add(jbuttonFileOpen);

		// A fixed five-pixel strut separates neighbouring controls.
		toolBar.add(Box.createHorizontalStrut(5));

		// png save
		jbuttonSavePng = new JButton("save_png");
		jbuttonSavePng.addActionListener(this);
		toolBar.add(jbuttonSavePng);

		toolBar.add(Box.createHorizontalStrut(5));

		// Reset
		jbuttonSettingReset = new JButton("reset");
		jbuttonSettingReset.addActionListener(this);
		toolBar.add(jbuttonSettingReset);
		
		toolBar.add(Box.createHorizontalStrut(5));
		
		// Sync Position show
		jbuttonPositionSync = new JButton("position sync");
		jbuttonPositionSync.addActionListener(this);
		toolBar.add(jbuttonPositionSync);

		toolBar.add(Box.createHorizontalStrut(5));

		// Image set button
		jbuttonImageSet = new JButton("image set");
		jbuttonImageSet.addActionListener(this);
		toolBar.add(jbuttonImageSet);

		toolBar.add(Box.createHorizontalStrut(5));

		// select image and model
		jcheckImageReset = new JCheckBox("Image");
		jcheckImageReset.addActionListener(this);
		toolBar.add(jcheckImageReset);

		toolBar.add(Box.createHorizontalStrut(5));
		
		//sync
		jcheckSync = new JCheckBox("move sync");
		jcheckSync.addActionListener(this);
		toolBar.add(jcheckSync);
		// Selected after the listener is added; setSelected fires no ActionEvent, so this only
		// sets the starting state, matching isSync being true.
		jcheckSync.setSelected(true);
		
		toolBar.add(Box.createHorizontalStrut(5));
		
		jcheckGeneral3D = new JCheckBox("General 3D");
		jcheckGeneral3D.addActionListener(this);
		toolBar.add(jcheckGeneral3D);

		toolBar.add(Box.createHorizontalStrut(5));

		jcheckLatLonGrid = new JCheckBox("Lat-Long Grid");
		jcheckLatLonGrid.addActionListener(this);
		toolBar.add(jcheckLatLonGrid);

		toolBar.add(Box.createHorizontalStrut(5));

		jcheckDiffuse = new JCheckBox("Diffuse");
		// Diffuse, Color and ColorBar start on; selectPanel saves these defaults into the first
		// view it leaves.
		jcheckDiffuse.setSelected(true);
		jcheckDiffuse.addActionListener(this);
		toolBar.add(jcheckDiffuse);

		jradioColor = new JRadioButton("Color", true);
		jradioColor.addActionListener(this);
		toolBar.add(jradioColor);

		jradioGray = new JRadioButton("Grayscale");
		jradioGray.addActionListener(this);
		toolBar.add(jradioGray);

		// Grouping Color and Grayscale means selecting one clears the other.
		ButtonGroup group = new ButtonGroup();
		group.add(jradioColor);
		group.add(jradioGray);

		jcheckColorBar = new JCheckBox("ColorBar");
		jcheckColorBar.setSelected(true);
		jcheckColorBar.addActionListener(this);
		toolBar.add(jcheckColorBar);

		jcomboScreen.setPreferredSize(new Dimension(1, 20));
		jcomboScreen.setAlignmentX(RIGHT_ALIGNMENT);  // Comboboxを右寄せ
		jcomboScreen.addActionListener(this); // リスナを登録
		toolBar.add(jcomboScreen);

	}
	/**
	 * Sizes the sections, builds them, then stacks them. It also creates jbuttonChart, which
	 * valueChanged uses, so it must run before any spectrum is selected.
	 */
	protected void makeToolBox() {
		// toolbox
		panel_toolBox.setLayout(new BoxLayout(panel_toolBox, BoxLayout.Y_AXIS));
		// Width is held at 330 while the large preferred height lets the box stretch to whatever
		// height its container gives it.
		panel_toolBox.setPreferredSize(new Dimension(330, 32767));
		panel_toolBox.setMinimumSize(new Dimension(330, 300));

		// Equal minimum, preferred and maximum sizes pin the scene panel at 300 by 240, so
		// BoxLayout never stretches it.
		panel_Scene.setMinimumSize(new Dimension(300, 240));
		panel_Scene.setPreferredSize(new Dimension(300, 240));
		panel_Scene.setMaximumSize(new Dimension(300, 240));

		panel4_MapInfo.setMinimumSize(new Dimension(330, 310));
		panel4_MapInfo.setMaximumSize(new Dimension(330, 32767));
		panel6_colorRange.setPreferredSize(new Dimension(330, 60));
		panel6_colorRange.setMaximumSize(new Dimension(330, 60));

		// add panels to the toolbox
		makeScenePanel();
		makeMapInfoPanel();
		makeColorRangePanel();
		panel_toolBox.add(panel_Scene);
		panel_toolBox.add(panel4_MapInfo);
		panel_toolBox.add(panel6_colorRange);
		panel_toolBox.add(chartToolBar);
	}

	/**
	 * Make RescaleRangeDialog
	 */
	protected void makeRescaleRangeFrame() {

		// Each call builds a new dialog and new controls and overwrites the fields; listeners
		// added to earlier components stay on those components.
		rescaleRangeDialog = new JDialog();
		rescaleRangeDialog.setTitle("Rescale Range");

		jlabelMin = new JLabel("Minimum");
		jlabelMax = new JLabel("Maximum");

		jtextfieldMin = new JTextField(9);
		jtextfieldMax = new JTextField(9);

		jbuttonApply = new JButton("Apply");
		jbuttonReset = new JButton("Reset");
		jbuttonOk = new JButton("OK");
		jbuttonCancel = new JButton("Cancel");

		jbuttonApply.addActionListener(this);
		jbuttonReset.addActionListener(this);
		jbuttonOk.addActionListener(this);
		jbuttonCancel.addActionListener(this);

		rescaleRangeDialog.getContentPane().setLayout(new GridLayout(2, 1));

		JPanel top = new JPanel();
		top.setLayout(new FlowLayout(FlowLayout.LEFT));
		top.add(jlabelMin);
		top.add(jtextfieldMin);
		top.add(jlabelMax);
		top.add(jtextfieldMax);

		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(jbuttonApply);
		bottom.add(jbuttonReset);
		bottom.add(jbuttonOk);
		bottom.add(jbuttonCancel);

		rescaleRangeDialog.getContentPane().add(top);
		rescaleRangeDialog.getContentPane().add(bottom);

		rescaleRangeDialog.setResizable(false);
		// pack runs before setLocationRelativeTo(null), so the dialog is centred on screen at its
		// packed size. Because it is modal, showing it blocks the caller until it closes.
		rescaleRangeDialog.pack();
		rescaleRangeDialog.setModal(true);
		rescaleRangeDialog.setLocationRelativeTo(null);
	}

	/*
	 * Make imageDialog
	 */
	protected void makeImageDialog() {
		// Follows the same build pattern as the rescale dialog: modal, packed, then centred on
		// screen.
		imageDialog = new JDialog();
		imageDialog.setTitle("Image Set");

		jlabelImagePath = new JLabel("Image Path");
		jlabelInfoPath = new JLabel("INFO Path");

		jtextfieldImagePath = new JTextField(30);
		jtextfieldInfoPath = new JTextField(30);

		jbuttonImagePath = new JButton("Image Path");
		jbuttonInfoPath = new JButton("Info Path");

		// Image starts selected, and the group keeps one of Image and Map chosen from then on.
		jradioImage = new JRadioButton("Image", true);
		jradioMap = new JRadioButton("Map");

		ButtonGroup group = new ButtonGroup();
		group.add(jradioImage);
		group.add(jradioMap);

		jbuttonImageOk = new JButton("OK");
		jbuttonImageCancel = new JButton("Cancel");

		jbuttonImagePath.addActionListener(this);
		jbuttonInfoPath.addActionListener(this);
		jradioImage.addActionListener(this);
		jradioMap.addActionListener(this);
		jbuttonImageOk.addActionListener(this);
		jbuttonImageCancel.addActionListener(this);

		imageDialog.getContentPane().setLayout(new GridLayout(2, 1));

		JPanel top = new JPanel();
		top.setLayout(new FlowLayout(FlowLayout.LEFT));
		top.add(jlabelImagePath);
		top.add(jtextfieldImagePath);
		top.add(jbuttonImagePath);
		top.add(jlabelInfoPath);
		top.add(jtextfieldInfoPath);
		top.add(jbuttonInfoPath);

		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(jradioImage);
		bottom.add(jradioMap);
		bottom.add(jbuttonImageOk);
		bottom.add(jbuttonImageCancel);

		imageDialog.getContentPane().add(top);
		imageDialog.getContentPane().add(bottom);

		imageDialog.setResizable(false);
		imageDialog.pack();
		imageDialog.setModal(true);
		imageDialog.setLocationRelativeTo(null);
	}

	/**
	 * Make loadingDialog
	 */
	protected void makeLoadingFrame() {
		// Undecorated, so the title set below is never shown in a title bar; the dialog is modal
		// and is not positioned here.
		loadingDialog = new JDialog();
		loadingDialog.setUndecorated(true);
		loadingDialog.getContentPane().setLayout(new BorderLayout());
		loadingDialog.setTitle("Loading... ");

		JPanel top = new JPanel();
		top.add(new JLabel("Loading... "));
		// Empty until progress text is set on it.
		loadingProgressLabel = new JLabel();
		top.add(loadingProgressLabel);

		loadingDialog.getContentPane().add(top, BorderLayout.CENTER);

		loadingDialog.setResizable(false);
		loadingDialog.setModal(true);
		loadingDialog.pack();
	}

	/**
	 * display available spectrum as a list
	 */
	public void displayAvailableSpectrumList() {
		// Shared index into both arrays, advanced once per map entry.
		int i = 0;
		// Reads only the maps of the selected view.
		SpectrumMaps spectrumMaps = panel_glview[panelID]
				.availableSpectrum();

		// With no maps, the list keeps whatever it showed before.
		if (spectrumMaps == null)
			return;
		// 表示名のリスト
		String[] nameList = new String[spectrumMaps.getSize()];
		// 隠しkeyのリスト
		String[] keyList = new String[spectrumMaps.getSize()];
		// Names and keys are written at the same index so SpectrumList pairs them row by row; the
		// arrays are sized from getSize, which must equal the entry count.
		for (Map.Entry<String, SpectrumMap> e : spectrumMaps.getEntrySet()) {
			nameList[i] = e.getValue().getName();
			keyList[i] = e.getKey();
			i++;
		}
		// Preselects the view's current spectrum; the resulting selection event reaches
		// valueChanged, which reloads that spectrum and its chart.
		this.spectrumList.setListData(nameList, keyList,
				panel_glview[panelID].getCurrentSpectrum());
		panel5_Chart.setVisible(false);
	}

	/**
	 * Add EventListener to glpanel
	 */
	public void setEventListener() {
		// A single listener instance serves all four GL components, which is why the press
		// position and drag logic are shared among them.
		panel_glview[0].panel_gl.addMouseListener(this);
		panel_glview[0].panel_gl.addMouseMotionListener(this);
		panel_glview[0].panel_gl.addMouseWheelListener(this);

		panel_glview[1].panel_gl.addMouseListener(this);
		panel_glview[1].panel_gl.addMouseMotionListener(this);
		panel_glview[1].panel_gl.addMouseWheelListener(this);

		panel_glview[2].panel_gl.addMouseListener(this);
		panel_glview[2].panel_gl.addMouseMotionListener(this);
		panel_glview[2].panel_gl.addMouseWheelListener(this);

		panel_glview[3].panel_gl.addMouseListener(this);
		panel_glview[3].panel_gl.addMouseMotionListener(this);
		panel_glview[3].panel_gl.addMouseWheelListener(this);
	}

	/**
	 * Spectrum listener change underlying spectrum
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Skips intermediate events while the selection is still being adjusted, as well as the
		// empty-selection event fired when setListData resets the list.
		if (evt.getValueIsAdjusting() || this.spectrumList.getList().isSelectionEmpty())
			return;

		// Only the list currently held in spectrumList counts; events from a list replaced by
		// makeMapInfoPanel are ignored.
		if (evt.getSource() == this.spectrumList.getList()) {
			// spectrum change
			String spectrumkey = spectrumList.getSelectedSpectrumKey();
			panel_glview[panelID].changeSpectrum(spectrumkey);
			panel_glview[panelID].fpsAnimator.resume();

			// show the chart only when the spectrum has chart data
			this.chartPanel.setVisible(false);
			this.jbuttonChart.setVisible(false);
			this.jbuttonSaveChart.setVisible(false);
			
			// Read after changeSpectrum, so it reflects the new spectrum. chartToolBar is shown
			// here but never hidden by this method.
			ChartData chartData = panel_glview[panelID].getChartData();
			if (chartData != null) {
				this.chartToolBar.setVisible(true);
				this.chartPanel.setVisible(true);
				this.jbuttonChart.setVisible(true);
				this.jbuttonSaveChart.setVisible(true);
				// The embedded chart and the static chart in ChartFrame get the same data; only
				// ChartFrame also receives the map name and axis labels.
				this.chartPanel.initChart(chartData.isTimeFormat);
				this.chartPanel.setData(chartData);
				ChartFrame.chartPanel.initChart(chartData.isTimeFormat);
				ChartFrame.chartPanel.setData(chartData);
				ChartFrame.chartPanel.setChartInfo(chartData.mapName, chartData.xLabel, chartData.yLabel);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	}

	@Override
	public void mouseDragged(MouseEvent evt) {

		// In sync mode, each modifier case applies one delta to all four views, and then all four
		// animators resume so every view redraws.
		if (isSync) {

			float currentX = evt.getX();
			float currentY = evt.getY();

			// zoom
			if (evt.isAltDown()) {
				// Alt takes priority over Ctrl, and Ctrl over Shift; zoom uses only the vertical
				// delta.
				float change = currentY - prevMouseY;
				panel_glview[0].scale(change);
				panel_glview[1].scale(change);
				panel_glview[2].scale(change);
				panel_glview[3].scale(change);

				// translate
			} else if (evt.isControlDown()) {
				// Translates by a tenth of the pointer motion, with Y flipped because screen Y
				// grows downward: a drag from (100, 200) to (130, 180) gives changeX 3 and changeY
				// 2.
				float changeX = (currentX - prevMouseX) / 10.0f;
				float changeY = (prevMouseY - currentY) / 10.0f;
				panel_glview[0].move(changeX, changeY);
				panel_glview[1].move(changeX, changeY);
				panel_glview[2].move(changeX, changeY);
				panel_glview[3].move(changeX, changeY);

				// light rotate
			} else if (evt.isShiftDown()) {
				// Rotations pass the vertical delta first, then the horizontal one.
				float changeX = currentX - prevMouseX;
				float changeY = currentY - prevMouseY;
				panel_glview[0].rotateLight(changeY, changeX);
				// The light-direction indicator stays on until mouseReleased turns it off.
				panel_glview[0].showLightDirection(true);
				panel_glview[1].rotateLight(changeY, changeX);
				panel_glview[1].showLightDirection(true);
				panel_glview[2].rotateLight(changeY, changeX);
				panel_glview[2].showLightDirection(true);
				panel_glview[3].rotateLight(changeY, changeX);
				panel_glview[3].showLightDirection(true);
			}

			// a rotate model
			else {
				float changeX = currentX - prevMouseX;
				float changeY = currentY - prevMouseY;

				panel_glview[0].rotate(changeY, changeX);
				panel_glview[1].rotate(changeY, changeX);
				panel_glview[2].rotate(changeY, changeX);
				panel_glview[3].rotate(changeY, changeX);

			}
			// Advance the reference point so the next drag event applies only its own increment.
			prevMouseX = currentX;
			prevMouseY = currentY;
			panel_glview[0].fpsAnimator.resume();
			panel_glview[1].fpsAnimator.resume();
			panel_glview[2].fpsAnimator.resume();
			panel_glview[3].fpsAnimator.resume();
			
		} else {

			// Without sync, only the selected view changes, and its animator resumes before the
			// change rather than after it.
			panel_glview[panelID].fpsAnimator.resume();

			float currentX = evt.getX();
			float currentY = evt.getY();

			// zoom
			if (evt.isAltDown()) {
				float change = currentY - prevMouseY;
				panel_glview[panelID].scale(change);

			} else if (evt.isControlDown()) {
				float changeX = (currentX - prevMouseX) / 10.0f;
				float changeY = (prevMouseY - currentY) / 10.0f;
				panel_glview[panelID].move(changeX, changeY);

				// light rotate
			} else if (evt.isShiftDown()) {
				float changeX = currentX - prevMouseX;
				float changeY = currentY - prevMouseY;
				panel_glview[panelID].rotateLight(changeY, changeX);
				panel_glview[panelID].showLightDirection(true);
			}

			// a rotate model
			else {
				float changeX = currentX - prevMouseX;
				float changeY = currentY - prevMouseY;
				panel_glview[panelID].rotate(changeY, changeX);
			}
			prevMouseX = currentX;
			prevMouseY = currentY;
			
		}
		
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent evt) {

		if (isSync) {
		// Wheel rotation away from the user is negative, so negating it gives a positive scale
		// step: a rotation of -1 becomes scale(1).
		panel_glview[0].scale(-evt.getWheelRotation());
		panel_glview[1].scale(-evt.getWheelRotation());
		panel_glview[2].scale(-evt.getWheelRotation());
		panel_glview[3].scale(-evt.getWheelRotation());
		panel_glview[0].fpsAnimator.resume();
		panel_glview[1].fpsAnimator.resume();
		panel_glview[2].fpsAnimator.resume();
		panel_glview[3].fpsAnimator.resume();
		
		} else {
			panel_glview[panelID].fpsAnimator.resume();
			panel_glview[panelID].scale(-evt.getWheelRotation());
		}
	}

	@Override
	public void mouseMoved(MouseEvent evt) {
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		// record prev position
		prevMouseX = evt.getX();
		prevMouseY = evt.getY();

	}

	@Override
	public void mouseReleased(MouseEvent evt) {
		// Clears the light-direction indicator that Shift-drags switch on: on all four views in
		// sync mode, otherwise only on the selected one.
		if (isSync) {
			panel_glview[0].showLightDirection(false);
			panel_glview[1].showLightDirection(false);
			panel_glview[2].showLightDirection(false);
			panel_glview[3].showLightDirection(false);
			panel_glview[0].fpsAnimator.resume();
			panel_glview[1].fpsAnimator.resume();
			panel_glview[2].fpsAnimator.resume();
			panel_glview[3].fpsAnimator.resume();
		} else {
			panel_glview[panelID].showLightDirection(false);
			// repaint
			panel_glview[panelID].fpsAnimator.resume();
		}
		
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

}
