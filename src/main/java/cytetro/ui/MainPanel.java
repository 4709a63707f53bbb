/*
 * Builds the main window of a viewer whose OpenGL views sit in panel_glview, indexed 0 to 3, and
 * routes Swing actions to them. init lays out the toolbars, the tool box and the GL area, then
 * queues openImpl. openImpl reads defaultDataPath from the CyteTro bundle and either loads a
 * directory holding CyteTro_setting.txt or shows a directory chooser; openFile then loads view 0
 * in a SwingWorker behind a loading dialog. A null mainFrame marks a request from the open button
 * and a non-null one the startup path, and the two behave differently on cancel and on failure.
 * actionPerformed applies each control to the view selected by panelID, while the static fields
 * file, ImagePath and InfoPath carry the chosen data directory and texture paths between the
 * dialogs and the views.
 */
package cytetro.ui;

import cytetro.CyteTro;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * メインとなるパネルのクラス
 */
public class MainPanel extends MainPanelDesign
{
    private static final long serialVersionUID = -7193964505574884134L;

    /**
     * pngFile uses this pattern to stamp saved images: year-month-day, a literal T, then
     * hour.minute.second, with dots in place of the colons that some file systems reject in names.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH'.'mm'.'ss";

    /** テクスチャーに使用する画像があるパス */
    public static String ImagePath;

    /** canvas に表示する画像の選択範囲の情報があるパス */
    public static String InfoPath;

    /** Zoom/Move でロンジチュードとラディエントから角度を算出するための変数 */
    private float[] latLonAdjuster = new float[] { 90, -90 };

    /** チャートを表示するフレーム */
    private ChartFrame chartFrame;

    /** 読み込むデータのパス */
    public static File file;

    /**
     * クラスコンストラクター
     */
    public MainPanel()
    {
        super();
        
        // The chart frame is created once here and reused; the chart button only puts the current
        // static chart panel into it and shows it.
        chartFrame = new ChartFrame();
    }

    /**
     * openFile calls this with true right after starting its worker, and the worker's done() calls
     * it with false. On hiding, the polygon radio buttons follow view 0: in single mode the low
     * model is selected and the high option is disabled, otherwise the high model is selected and
     * enabled.
     */
    public void showLoadingDialog(boolean isShowing)
    {
        loadingDialog.setLocationRelativeTo(getRootPane());
        loadingDialog.setVisible(isShowing);
        
        if(!isShowing)
        {
            if (panel_glview[0].isSingleMode())
            {
                jradioLowPolygon.setSelected(true);
                jradioHighPolygon.setEnabled(false);
            }
            else
            {
                jradioLowPolygon.setSelected(false);
                jradioHighPolygon.setSelected(true);
                jradioHighPolygon.setEnabled(true);
            }
        }
    }
    
    /**
     * The parameter is final and the update is posted with invokeLater, so any thread can report
     * progress; pack then resizes the dialog to fit the new text.
     */
    public void setLoadingProgress(final String progress)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                loadingProgressLabel.setText(progress);
                loadingDialog.pack();
            }
        });
    }

    /**
     * 初期化を実行する
     */
    public void init(final JFrame mainFrame)
    {
        // The root pane becomes a vertical box holding the top toolbar above a horizontal row of
        // tool box and GL area; at first only view 0 is shown, in a 1x1 grid.
        JPanel panel2_Main = new JPanel();

        Container container = getRootPane();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.add(toolBar);
        container.add(panel2_Main);

        panel2_Main.setLayout(new BoxLayout(panel2_Main, BoxLayout.X_AXIS));
        panel2_Main.add(panel_toolBox);
        panel2_Main.add(glPanel);

        // グラフィック描画
        JPanel panelToolBar = new JPanel();
        panelToolBar.setLayout(new GridLayout(1, 1));
        panelToolBar.add(panel_glview[0].panel_gl);
        glPanel.add(panelToolBar);

        // 上部ツールボックス
        try
        {
            // A failure here is printed and the rest of the setup still runs.
            makeTopToolBar();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // サイドツールボックス
        makeToolBox();

        // 値域変更ダイアログ
        makeRescaleRangeFrame();

        // ローディングダイアログ
        makeLoadingFrame();

        // 画像変更ダイアログ
        makeImageDialog();

        // ファイル選択
        open(panel_glview, mainFrame, this);
    }

    /**
     * Runs openImpl later on the event dispatch thread rather than inside init; any exception it
     * throws is only printed.
     */
    private static void open(final GLPanelCytetro[] panel_glview, final JFrame mainFrame, final MainPanel panel)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    openImpl(panel_glview, mainFrame, panel);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only directories can be picked. The selected directory is stored in the static file field
     * before loading, and actionPerformed later loads views 1 to 3 from the same path.
     */
    private static void openDialog(final GLPanelCytetro[] panel_glview, final JFrame mainFrame, final MainPanel panel,
            final File dir)
    {
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if(mainFrame == null)
        {
            // From the open button the dialog is parented to this panel's window, and cancelling
            // leaves the current data as it is.
            if (chooser.showOpenDialog(panel.getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION)
            {
                file = chooser.getSelectedFile();
                openFile(panel_glview, mainFrame, panel, file);
            }
        }
        else
        {
            if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            {
                file = chooser.getSelectedFile();
                openFile(panel_glview, mainFrame, panel, file);
            }
            else
            {
                // Cancelling the chooser on the startup path ends the whole application with
                // status 0.
                System.exit(0);
            }
        }
    }

    /**
     * Decides where loading starts. At startup a configured directory with CyteTro_setting.txt is
     * loaded directly, any other existing configured directory opens the chooser inside it, and a
     * missing or empty path falls back to the folder of the running code.
     */
    private static void openImpl(final GLPanelCytetro[] panel_glview, final JFrame mainFrame, final MainPanel panel)
            throws Exception
    {
        // If the CyteTro bundle or the key is missing, this throws out of openImpl. The callers only
        // print the exception.
        String dataPath = ResourceBundle.getBundle("CyteTro").getString("defaultDataPath");

        // Requests from the open button hide the chart panel before any new data arrives.
        if (mainFrame == null)
        {
            panel.chartPanel.setVisible(false);
        }
        
        File dir = new File(dataPath);
        
        // An empty defaultDataPath, or one naming nothing on disk, goes straight to the
        // code-location fallback below.
        if (dir.exists() && !dataPath.equals(""))
        {
            file = new File(dataPath);

            String[] names = file.list();
            List<String> namesList = Arrays.asList(names);
            // A directory containing CyteTro_setting.txt is treated as a data set. At startup it is
            // loaded directly. From the open button, the chooser starts in its parent, or at the
            // root itself, so a different data set can be picked.
            if (namesList.contains("CyteTro_setting.txt"))
            {
                if (mainFrame == null)
                {
                    String parent;
                    // File.getParent returns null for the root, so "/" serves as its own start
                    // folder.
                    if (dataPath.equals("/"))
                    {
                        parent = dataPath;
                    }
                    else
                    {
                        parent = file.getParent();
                    }
                    openDialog(panel_glview, mainFrame, panel, new File(parent));
                }
                else
                {
                    openFile(panel_glview, mainFrame, panel, file);
                }
            }
            else
            {
                // Without the setting file the configured directory is not a data set, so the
                // chooser opens inside it.
                openDialog(panel_glview, mainFrame, panel, file);
            }
        }
        else
        {
            // The code-source location is the jar or class folder that CyteTro was started from.
            // URI.getPath decodes escapes such as %20, and getCanonicalFile resolves relative
            // parts and links.
            URI uri = CyteTro.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File f = new File(uri.getPath());
            f = f.getCanonicalFile();

            // macのときは3段階上に.appが存在している
            String str;
            // Example: for code at a/b/c/d.jar the chooser starts in a on macOS, three parents up,
            // and in a/b/c on other systems.
            if (System.getProperty("os.name").toLowerCase().contains("mac"))
            {
                str = f.getParent();
                str = new File(str).getParent();
                str = new File(str).getParent();
            }
            else
            {
                str = f.getParent();
            }
            f = new File(str);
            openDialog(panel_glview, mainFrame, panel, f);
        }
    }

    /**
     * Loads the chosen directory into view 0 off the event dispatch thread. The overridden done()
     * runs back on that thread, so every Swing update after the load happens there.
     */
    private static void openFile(final GLPanelCytetro[] panel_glview, final JFrame mainFrame, final MainPanel panel,
            final File file)
    {
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                // Only view 0 is loaded here; views 1 to 3 get data later, when a two- or
                // four-screen layout is chosen in actionPerformed.
                panel_glview[0].loadData(file.getAbsolutePath(), panel);
                // The worker carries no result; done() calls get() only so that an exception
                // thrown here comes back as an ExecutionException.
                return null;
            }

            @Override
            protected void done()
            {
                // These two steps run before get(), so the dialog closes and the spectrum list is
                // refreshed whether the load succeeded or failed.
                panel.showLoadingDialog(false);
                panel.displayAvailableSpectrumList();

                try
                {
                    get();

                    // After a load from the open button the GL area is rebuilt as a single screen.
                    // The high polygon option and the default settings and spectrum are restored,
                    // a fresh static chart panel replaces the old one, screenChange returns
                    // panelID to 0, view 0 is added back alone, and the screen combo goes back to
                    // its first entry.
                    if (mainFrame == null)
                    {
                        panel_glview[0].resume();
                        panel.jradioHighPolygon.setSelected(true);
                        panel.jradioLowPolygon.setSelected(false);
                        panel.panelReset();

                        ChartFrame.chartPanel = new MainChartPanel();

                        panel.screenChange();
                        JPanel panelToolBar = new JPanel();
                        panelToolBar.setLayout(new GridLayout(1, 1));
                        panel_glview[0].modelInit();
                        panelToolBar.add(panel_glview[0].panel_gl);
                        panel.glPanel.add(panelToolBar);
                        panel.glPanel.revalidate();
                        panel.jcomboScreen.setSelectedIndex(0);
                    }
                }
                catch (InterruptedException | ExecutionException e)
                {
                    e.printStackTrace();

                    // For an ExecutionException the message shown comes from the exception that
                    // loadData threw.
                    JOptionPane.showMessageDialog(null, "Can't load the data. \n[" + e.getMessage() + "]", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    
                    // At startup, a failed load reopens the chooser in the folder's parent, so it
                    // repeats until a load succeeds or the user cancels and the application exits.
                    // From the button, the previous view is resumed instead.
                    if (mainFrame != null)
                    {
                        openDialog(panel_glview, mainFrame, panel, file.getParentFile());
                    }
                    else
                    {
                        panel_glview[0].resume();
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Other exceptions from get() or from the rebuild above, such as a
                    // CancellationException, are only printed and show no dialog.
                    e.printStackTrace();
                }
            }
        };

        // The worker starts before the dialog is shown, and done() hides the dialog again through
        // showLoadingDialog(false).
        worker.execute();
        panel.showLoadingDialog(true);
    }

    /**
     * ファイルを開くボタンが押されたときのメソッド
     * 
     * @throws Exception
     */
    private void fileOpen() throws Exception
    {
        // A null frame selects the open-button behaviour in openImpl, openDialog and openFile.
        openImpl(panel_glview, null, this);
    }

    /**
     * 表示画面の変更を行う
     */
    private void screenChange()
    {
        // Moves the selection border to view 0, makes it the selected view and empties the GL
        // area. Every caller then adds a new grid of views and revalidates.
        panel_glview[panelID].resetBorder();
        panelID = 0;
        panel_glview[panelID].setBorder();
        glPanel.removeAll();
    }

    /**
     * actionPerformed のときの処理を行う
     */
    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // The screen combo and the color-bar, color and gray controls are handled in the first
        // branches. Every other source falls into the final branch, which ends by resuming all
        // four animators.
        Object sourceComponent = event.getSource();

        if (sourceComponent == jcomboScreen)
        {
            // One screen shows view 0 only; views 1 to 3 keep any loaded data for a later switch.
            if (jcomboScreen.getSelectedItem().equals("screen1"))
            {
                screenCount = 1;

                screenChange();
                JPanel panelToolBar = new JPanel();
                panelToolBar.setLayout(new GridLayout(1, 1));
                panel_glview[0].modelInit();
                panelToolBar.add(panel_glview[0].panel_gl);
                glPanel.add(panelToolBar);
                glPanel.revalidate();
            }
            else if (jcomboScreen.getSelectedItem().equals("screen2"))
            {
                // screenLoadCount records how far the extra views have been loaded. Example:
                // choosing screen2 loads view 1 and sets 2, and choosing screen2 again reloads
                // view 1. Choosing screen4 loads views 1 to 3 and sets 4, after which neither
                // layout reloads. These loads run on the calling thread, not in a worker.
                if (screenLoadCount < 4)
                {
                    try
                    {
                        screenLoadCount = 2;
                        panel_glview[1].loadData(file.getAbsolutePath(), this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                panel_glview[1].fpsAnimator.resume();

                screenCount = 2;
                screenChange();
                JPanel panelToolBar = new JPanel();
                // The two views are stacked vertically, view 0 above view 1, and saveImage uses
                // the same order when it writes the image.
                panelToolBar.setLayout(new GridLayout(2, 1));
                for (int i = 0; i < 2; i++)
                {
                    panel_glview[i].modelInit();
                    panelToolBar.add(panel_glview[i].panel_gl);
                }
                glPanel.add(panelToolBar);
                glPanel.revalidate();
            }
            else if (jcomboScreen.getSelectedItem().equals("screen4"))
            {
                if (screenLoadCount < 4)
                {
                    try
                    {
                        screenLoadCount = 4;
                        // If one load throws, the loads after it in this block are skipped, while
                        // screenLoadCount has already been set to 4.
                        panel_glview[1].loadData(file.getAbsolutePath(), this);
                        panel_glview[2].loadData(file.getAbsolutePath(), this);
                        panel_glview[3].loadData(file.getAbsolutePath(), this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                panel_glview[1].fpsAnimator.resume();
                panel_glview[2].fpsAnimator.resume();
                panel_glview[3].fpsAnimator.resume();

                screenCount = 4;
                screenChange();
                JPanel panelToolBar = new JPanel();
                // The 2x2 grid fills row by row: views 0 and 1 on top, 2 and 3 below, matching the
                // tile positions in saveImage.
                panelToolBar.setLayout(new GridLayout(2, 2));
                for (int i = 0; i < 4; i++)
                {
                    panel_glview[i].modelInit();
                    panelToolBar.add(panel_glview[i].panel_gl);
                }
                glPanel.add(panelToolBar);
                glPanel.revalidate();
            }
        }
        else if (sourceComponent == jcheckColorBar)
        {
            // These three controls change only the selected view and resume only its animator.
            JCheckBox jcheckBox = (JCheckBox) sourceComponent;
            panel_glview[panelID].changeColorBar(jcheckBox.isSelected());
            panel_glview[panelID].fpsAnimator.resume();
        }
        else if (sourceComponent == jradioColor)
        {
            panel_glview[panelID].changeGrayscale(false);
            panel_glview[panelID].fpsAnimator.resume();
        }
        else if (sourceComponent == jradioGray)
        {
            panel_glview[panelID].changeGrayscale(true);
            panel_glview[panelID].fpsAnimator.resume();
        }
        else
        {
            if (sourceComponent == jcheckGeneral3D)
            {
                // The choice is kept in this panel's own flag and is also sent to the selected
                // view.
                isDisplay3D = jcheckGeneral3D.isSelected();
                panel_glview[panelID].toggleGeneral3D(isDisplay3D);
                panel_glview[panelID].fpsAnimator.resume();
            }
            else if (sourceComponent == jcheckLatLonGrid)
            {
                isLatLon = jcheckLatLonGrid.isSelected();
                panel_glview[panelID].toggleLatLonGridLine(isLatLon);
                panel_glview[panelID].fpsAnimator.resume();
            }
            else if (sourceComponent == jradioLowPolygon)
            {
                // displayAvailableSpectrumList is called after each model change, so the list is
                // rebuilt for the model now in use.
                panel_glview[panelID].changeModel("ModelLow");
                displayAvailableSpectrumList();
            }
            else if (sourceComponent == jradioHighPolygon)
            {
                panel_glview[panelID].changeModel("ModelHigh");
                displayAvailableSpectrumList();
            }
            else if (sourceComponent == jcheckDiffuse)
            {
                JCheckBox jcheckBox = (JCheckBox) sourceComponent;
                panel_glview[panelID].changeDiffuse(jcheckBox.isSelected());
                panel_glview[panelID].fpsAnimator.resume();
            }
            else if (sourceComponent == jbuttonMoveCamera || sourceComponent == jbuttonMoveLight)
            {
                try
                {
                    // A NumberFormatException from parsing and the range check below share one
                    // catch, so both show the same error dialog.
                    float lat = 0;
                    float lon = 0;
                    if (sourceComponent == jbuttonMoveCamera)
                    {
                        lat = Float.parseFloat(jtextfieldLatC.getText());
                        lon = Float.parseFloat(jtextfieldLonC.getText());
                    }
                    else if (sourceComponent == jbuttonMoveLight)
                    {
                        lat = Float.parseFloat(jtextfieldLatL.getText());
                        lon = Float.parseFloat(jtextfieldLonL.getText());
                    }

                    // Lat.:[-90,90], Lon.:[0,360]
                    if (lat < -90 || 90 < lat || lon < 0 || 360 < lon)
                    {
                        throw new Exception();
                    }

                    // 緯度を基準角度からの差に変換する
                    lat = lat - latLonAdjuster[0];

                    // ロンジチュードは、東経で考えているため、逆にする
                    lon = latLonAdjuster[1] - lon;
                    // The inputs arrive as offsets, lat - 90 and -90 - lon. Example: lat 30 and
                    // lon 120 reach moveCamera or moveLight as -60 and -210, and the north pole,
                    // lat 90, becomes 0.
                    if (sourceComponent == jbuttonMoveCamera)
                    {
                        panel_glview[panelID].moveCamera(lat, lon);
                    }
                    else if (sourceComponent == jbuttonMoveLight)
                    {
                        panel_glview[panelID].moveLight(lat, lon);
                    }
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(null, "Invalid data. Lat.:[-90,90], Lon.:[0,360]", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (sourceComponent == jbuttonRange)
            {
                // The pattern prints no grouping and up to ten fraction digits, dropping trailing
                // zeros, so 1234.5 shows as 1234.5 and 3.0 as 3.
                DecimalFormat decimalFormat = new DecimalFormat("####.##########");

                String max = decimalFormat.format(panel_glview[panelID].getMaxColor());
                String min = decimalFormat.format(panel_glview[panelID].getMinColor());

                jtextfieldMin.setText(min);
                jtextfieldMax.setText(max);

                rescaleRangeDialog.setLocationRelativeTo(getRootPane());
                rescaleRangeDialog.setVisible(true);
            }
            else if (sourceComponent == jbuttonReset)
            {
                // The custom range is cleared before the values are read back, so the fields show
                // the range the view uses without it.
                panel_glview[panelID].clearCustomRange();

                DecimalFormat decimalFormat = new DecimalFormat("####.##########");
                String max = decimalFormat.format(panel_glview[panelID].getMaxColor());
                String min = decimalFormat.format(panel_glview[panelID].getMinColor());

                jtextfieldMin.setText(min);
                jtextfieldMax.setText(max);
            }
            else if (sourceComponent == jbuttonOk || sourceComponent == jbuttonApply)
            {
                try
                {
                    double min = Double.parseDouble(jtextfieldMin.getText());
                    double max = Double.parseDouble(jtextfieldMax.getText());

                    // The arguments go in max, min order. Ok closes the dialog, while Apply leaves
                    // it open for further edits.
                    panel_glview[panelID].setCustomRange(max, min);

                    if (sourceComponent == jbuttonOk)
                    {
                        rescaleRangeDialog.setVisible(false);
                    }
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(null, "Invalid data. Please input numerical value!!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (sourceComponent == jbuttonCancel)
            {
                rescaleRangeDialog.setVisible(false);
            }
            else if (sourceComponent == jbuttonSaveChart)
            {
                // Saving uses this panel's own chartPanel field, while the chart button below
                // works on the static ChartFrame.chartPanel.
                chartPanel.saveChart();
            }
            else if (sourceComponent == jbuttonChart)
            {
                // The static polygon ID is added to the static chart panel before that panel is
                // placed in the reused frame.
                ChartFrame.chartPanel.addPolygonID(ChartFrame.polygonID);
                chartFrame.setPanel(ChartFrame.chartPanel);
                chartFrame.setVisible(true);
            }
            else if (sourceComponent == jbuttonFileOpen)
            {
                try
                {
                    fileOpen();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (sourceComponent == jbuttonPositionSync)
            {
                positionSync();
            }
            else if (sourceComponent == jbuttonImageSet)
            {
                imageDialog.setLocationRelativeTo(getRootPane());
                imageDialog.setVisible(true);
            }
            else if (sourceComponent == jbuttonImagePath)
            {
                // showDialog returns null on cancel, which leaves the text field and ImagePath as
                // they were.
                JFileChooser jfc = showDialog();
                if (jfc != null)
                {
                    File selectedFile = jfc.getSelectedFile();

                    // The field shows only the chooser's display name; the full path goes to
                    // ImagePath, which jbuttonImageOk checks.
                    jtextfieldImagePath.setText(jfc.getName(selectedFile));

                    ImagePath = selectedFile.getPath();
                }
            }
            else if (sourceComponent == jcheckImageReset)
            {
                // Checked restores the mode saved in texModePrev. Unchecked saves the current mode
                // and switches to TEX_NORMAL.
                if (jcheckImageReset.isSelected())
                {
                    panel_glview[panelID].texMode = panel_glview[panelID].texModePrev;
                }
                else
                {
                    panel_glview[panelID].texModePrev = panel_glview[panelID].texMode;
                    panel_glview[panelID].texMode = CyteTro.TEX_NORMAL;
                }
            }
            else if (sourceComponent == jbuttonInfoPath)
            {
                // The same steps as for the image path, with the result stored in InfoPath.
                JFileChooser jfc = showDialog();
                if (jfc != null)
                {
                    File selectedFile = jfc.getSelectedFile();

                    jtextfieldInfoPath.setText(jfc.getName(selectedFile));

                    InfoPath = selectedFile.getPath();
                }
            }
            else if (sourceComponent == jradioImage)
            {
                // Only the Image mode uses an info path, so its field and button are enabled only
                // while Image is chosen.
                jtextfieldInfoPath.setEnabled(true);
                jbuttonInfoPath.setEnabled(true);
            }
            else if (sourceComponent == jradioMap)
            {
                jtextfieldInfoPath.setEnabled(false);
                jbuttonInfoPath.setEnabled(false);
                jtextfieldInfoPath.setText("");
                // The info path is cleared, so TEX_PROJ needs a new choice after switching back to
                // Image.
                InfoPath = null;
            }
            else if (sourceComponent == jbuttonImageOk)
            {
                // texInit runs before the new mode is set. The reset box is checked so that
                // unchecking it later stores this new mode in texModePrev.
                imageDialog.setVisible(false);
                panel_glview[panelID].texInit();
                jcheckImageReset.setSelected(true);

                // TEX_MAP needs an image path with Map selected. TEX_PROJ needs both an image path
                // and an info path with Image selected. Anything else falls back to TEX_NORMAL.
                if (jradioMap.isSelected() && ImagePath != null)
                {
                    panel_glview[panelID].texMode = CyteTro.TEX_MAP;
                }
                else if (jradioImage.isSelected() && ImagePath != null && InfoPath != null)
                {
                    panel_glview[panelID].texMode = CyteTro.TEX_PROJ;
                }
                else
                {
                    panel_glview[panelID].texMode = CyteTro.TEX_NORMAL;
                }
            }
            else if (sourceComponent == jbuttonImageCancel)
            {
                imageDialog.setVisible(false);
            }
            else if (sourceComponent == jbuttonSettingReset)
            {
                // settingReset resets all four views and then restores the panel controls.
                settingReset();
            }
            else if (sourceComponent == jcheckSync)
            {
                isSync = jcheckSync.isSelected();
            }
            else if (sourceComponent == jbuttonSavePng)
            {
                try
                {
                    saveImage();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Can't save the image. \n[" + e.getMessage() + "]", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // Every event in this branch ends here, including ones that changed nothing, so the
            // animators of all four views are resumed.
            panel_glview[0].fpsAnimator.resume();
            panel_glview[1].fpsAnimator.resume();
            panel_glview[2].fpsAnimator.resume();
            panel_glview[3].fpsAnimator.resume();
        }
    }

    /**
     * テクスチャー画像の選択ダイアログを表示
     * 
     * @return
     */
    private JFileChooser showDialog()
    {
        // Only the key lookup is guarded. A missing defaultImageMapPath leaves path null, and the
        // chooser then starts in the user's home directory.
        ResourceBundle bundle = ResourceBundle.getBundle("CyteTro");

        String path = null;
        try
        {
            path = bundle.getString("defaultImageMapPath");
        }
        catch (Exception e)
        {
        }
        if(path == null)
        {
            path = System.getProperty("user.home");
        }
        File file = new File(path);
        JFileChooser jfc = new JFileChooser(file);
        // Files only, unlike the data chooser, which accepts directories only.
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Returning the chooser lets callers read both the selected file and its display name;
        // null means the user cancelled.
        if (jfc.showOpenDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION)
        {
            return jfc;
        }
        return null;
    }

    /**
     * The selection border is cleared first so it is not captured in the image. Every tile takes
     * its size from view 0, because GridLayout gives all views cells of the same size.
     */
    private void saveImage() throws IOException
    {
        panel_glview[panelID].resetBorder();

        int width = panel_glview[0].panel_gl.getWidth();
        int height = panel_glview[0].panel_gl.getHeight();
        // One tile; written blank if screenCount is none of 1, 2 or 4.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

        if (screenCount == 1)
        {
            img.getGraphics().drawImage(createImage(panel_glview[0].panel_gl), 0, 0, null);
        }
        else if (screenCount == 2)
        {
            // Example: with 400x300 tiles, two screens give a 400x600 image with view 1 at
            // (0,300). Four screens give 800x600, with views 1, 2 and 3 at (400,0), (0,300) and
            // (400,300).
            img = new BufferedImage(width, height * 2, BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = img.getGraphics();
            g.drawImage(createImage(panel_glview[0].panel_gl), 0, 0, null);
            g.drawImage(createImage(panel_glview[1].panel_gl), 0, height, null);
        }
        else if (screenCount == 4)
        {
            img = new BufferedImage(width * 2, height * 2, BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = img.getGraphics();
            g.drawImage(createImage(panel_glview[0].panel_gl), 0, 0, null);
            g.drawImage(createImage(panel_glview[1].panel_gl), width, 0, null);
            g.drawImage(createImage(panel_glview[2].panel_gl), 0, height, null);
            g.drawImage(createImage(panel_glview[3].panel_gl), width, height, null);
        }

        // An IOException from writing reaches actionPerformed, which reports it in an error
        // dialog.
        ImageIO.write(img, "png", pngFile());
    }

    /**
     * A new CyteTro_<date>.png in savePngPath or the user's home directory.
     */
    static File pngFile()
    {
        // As in showDialog, only getString sits inside the try, so a missing savePngPath key
        // leaves path null.
        ResourceBundle bundle = ResourceBundle.getBundle("CyteTro");

        String path = null;
        try
        {
            path = bundle.getString("savePngPath");
        }
        catch (Exception e)
        {
        }
        String filepath = System.getProperty("user.home");
        // The configured path is used only when it is set, non-empty and exists on disk; otherwise
        // the file goes to the user's home directory.
        if (path != null && !path.equals("") && new File(path).exists())
        {
            filepath = path;
        }

        // DATE_PATTERN stops at seconds, so two saves within the same second get the same name.
        String filename = "CyteTro_" + new SimpleDateFormat(DATE_PATTERN).format(new Date());

        filepath = filepath + File.separator + filename + ".png";
        return new File(filepath);
    }

    public BufferedImage createImage(JPanel panel)
    {
        // The panel is painted at its current size into an RGB image. A panel with zero width or
        // height makes the BufferedImage constructor throw IllegalArgumentException.
        int w = panel.getWidth();
        int h = panel.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.createGraphics();
        panel.paint(g);
        return bi;
    }

    // 選択中のパネルの情報を取得し、他のパネルの位置と光の位置を同期する。
    public void positionSync()
    {
        // Copies the selected view's rotation matrix, axis, current quaternion, light and
        // zoom/move to each of the other three views and resumes their animators; views that are
        // not on screen are updated too.
        for (int i = 0; i < 4; i++)
        {
            if (i != panelID)
            {
                panel_glview[i].syncPosition(panel_glview[panelID].getRotateModel().getRMatrix(), panel_glview[panelID]
                        .getRotateModel().getAxis(), panel_glview[panelID].getRotateModel().getNowquat(),
                        panel_glview[panelID].getLight(), panel_glview[panelID].getZoomMove());
                panel_glview[i].fpsAnimator.resume();
            }
        }
    }

    public void settingReset()
    {
        // Each view's own reset runs before panelReset restores the shared controls and the
        // spectrum.
        panel_glview[0].reset();
        panel_glview[1].reset();
        panel_glview[2].reset();
        panel_glview[3].reset();

        panelReset();
    }

    public void panelReset()
    {
        // Each view gets the list's first spectrum key and the list selection moves to index 0, so
        // the list and the views agree.
        panel_glview[0].changeSpectrum(spectrumList.getFirstSpectrumKey());
        panel_glview[1].changeSpectrum(spectrumList.getFirstSpectrumKey());
        panel_glview[2].changeSpectrum(spectrumList.getFirstSpectrumKey());
        panel_glview[3].changeSpectrum(spectrumList.getFirstSpectrumKey());
        spectrumList.nameList.setSelectedIndex(0);

        panel_glview[0].fpsAnimator.resume();
        panel_glview[1].fpsAnimator.resume();
        panel_glview[2].fpsAnimator.resume();
        panel_glview[3].fpsAnimator.resume();

        // The controls are set to the same defaults that the view calls below apply: color rather
        // than gray, color bar and diffuse on, grid and 3D off, sync on.
        jradioColor.setSelected(true);
        jradioGray.setSelected(false);
        jcheckDiffuse.setSelected(true);
        jcheckColorBar.setSelected(true);
        jtareaPolygonDetails.setVisible(false);
        jtareaPolygonDetails.setText("");
        jbuttonChart.setVisible(false);
        jcheckSync.setSelected(true);
        jcheckGeneral3D.setSelected(false);
        jcheckLatLonGrid.setSelected(false);

        panel_glview[0].changeGrayscale(false);
        panel_glview[0].changeColorBar(true);
        panel_glview[0].changeDiffuse(true);
        panel_glview[0].toggleLatLonGridLine(false);
        panel_glview[0].toggleGeneral3D(false);

        panel_glview[1].changeGrayscale(false);
        panel_glview[1].changeColorBar(true);
        panel_glview[1].changeDiffuse(true);
        panel_glview[1].toggleLatLonGridLine(false);
        panel_glview[1].toggleGeneral3D(false);

        panel_glview[2].changeGrayscale(false);
        panel_glview[2].changeColorBar(true);
        panel_glview[2].changeDiffuse(true);
        panel_glview[2].toggleLatLonGridLine(false);
        panel_glview[2].toggleGeneral3D(false);

        panel_glview[3].changeGrayscale(false);
        panel_glview[3].changeColorBar(true);
        panel_glview[3].changeDiffuse(true);
        panel_glview[3].toggleLatLonGridLine(false);
        panel_glview[3].toggleGeneral3D(false);

        // The view flags are also written directly after the calls, so they hold these defaults
        // whatever the calls set.
        panel_glview[0].isColor = true;
        panel_glview[0].isColorBar = true;
        panel_glview[0].isDiffused = true;
        panel_glview[0].isLatLon = false;
        panel_glview[0].isDisplay3D = false;

        panel_glview[1].isColor = true;
        panel_glview[1].isColorBar = true;
        panel_glview[1].isDiffused = true;
        panel_glview[1].isLatLon = false;
        panel_glview[1].isDisplay3D = false;

        panel_glview[2].isColor = true;
        panel_glview[2].isColorBar = true;
        panel_glview[2].isDiffused = true;
        panel_glview[2].isLatLon = false;
        panel_glview[2].isDisplay3D = false;

        panel_glview[3].isColor = true;
        panel_glview[3].isColorBar = true;
        panel_glview[3].isDiffused = true;
        panel_glview[3].isLatLon = false;
        panel_glview[3].isDisplay3D = false;

        // The upper toolbar row and the chart toolbar are hidden, as are the polygon details and
        // the chart button above.
        toolBar_1.setVisible(false);
        chartToolBar.setVisible(false);
    }
}
