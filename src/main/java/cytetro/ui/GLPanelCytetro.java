/*
 * Hosts the CyteTro renderer in a Swing GL panel and passes the GL callbacks to the inherited
 * glInit, glDisplay and glReshape. A 24 fps animator drives redraws; it pauses once glDisplay
 * returns true and resumes on reshape or resize. A mouse click picks a polygon, shows its details
 * and loads its chart data into the chart panel and toolbar. Dragging swaps in a low-detail model
 * without a spectrum, and releasing the mouse restores both.
 */
package cytetro.ui;

import cytetro.CyteTro;
import cytetro.model.ChartData;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.FPSAnimator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GLPanelCytetro extends CyteTro
				  implements ActionListener, ListSelectionListener,
							 GLEventListener,
							 MouseListener, MouseMotionListener, MouseWheelListener,
							 ComponentListener {
	
	

	protected GLJPanel panel_gl;

    protected float prevMouseX, prevMouseY;

    protected FPSAnimator fpsAnimator;

    protected JTextPane jtareaPolygonDetails;
    private Integer selectedPolygonID;

    private Runnable panelSend;

    private LineBorder selectBorder = new LineBorder(Color.BLUE, 2);
    private LineBorder resetBorder =new LineBorder(Color.BLACK, 2);
    
    
    protected boolean isColor	  	= true;
	protected boolean isColorBar  	= true;
	protected boolean isDiffused	= true;
	protected boolean isLatLon		= false;
    protected boolean isDisplay3D	= false;
    protected boolean isModelHigh	= true;
	

	/**
	 * Set when a drag downgraded the model, telling mouseReleased to restore it.
	 */
	private boolean isChangedFlg = false;
	
	protected MainChartPanel chartPanel;
	
	protected JButton jbuttonChart;
	protected JToolBar chartToolBar;

    /**
     * Registers this object for every GL, mouse and component event on the panel. The very large
     * preferred size lets layouts stretch the panel as far as they allow. The animator is created
     * here but started only in init.
     */
    public GLPanelCytetro(JTextPane jtareaPolygonDetails, int panelID, MainChartPanel chartpanel, JToolBar toolBar, Runnable panelSend) {
    	super();
    	this.jtareaPolygonDetails = jtareaPolygonDetails;
        this.panelSend = panelSend;
        this.chartPanel = chartpanel;
        this.chartToolBar = toolBar;
        panel_gl = new GLJPanel();
        panel_gl.setPreferredSize(new Dimension(32767, 32767));
        panel_gl.addGLEventListener(this);
        panel_gl.addMouseListener(this);
        panel_gl.addMouseMotionListener(this);
        panel_gl.addMouseWheelListener(this);
        panel_gl.addComponentListener(this);

        // Targets 24 frames per second with fixed-delay rather than fixed-rate scheduling.
        fpsAnimator = new FPSAnimator(panel_gl, 24, false);
        
    }

    public void setBorder(){
    	panel_gl.setBorder(selectBorder);
    }


    public void resetBorder() {
    	panel_gl.setBorder(resetBorder);
    }

    public void resume() {
        fpsAnimator.resume();
    }

    public void init(GLAutoDrawable drawable) {
    	// Starts the animator when the GL context is first initialized, before the inherited setup
    	// runs.
    	fpsAnimator.start();
    	glInit(drawable);
    }

    public void display(GLAutoDrawable drawable) {
    	// When glDisplay reports true the animator pauses; only reshape, a resize or resume
    	// restarts it.
    	if (glDisplay(drawable)) {
            fpsAnimator.pause();
        }
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
        glReshape(drawable, x, y, w, h);
        fpsAnimator.resume();
    }

    public void dispose(GLAutoDrawable drawable) {
        fpsAnimator.stop();
    }
    
    
    public void mouseClicked(MouseEvent e) {
    // Runs the panel callback before picking, whether or not a polygon is hit.
    panelSend.run();

    	float pvScale[] = {1.0f,1.0f};

    	// Fills pvScale with the surface's pixel scale so that picking matches scaled displays; if
    	// the call leaves it unchanged, both factors stay 1.0.
    	panel_gl.getCurrentSurfaceScale(pvScale);    	
        // Flip Y: GL origin is bottom-left, AWT origin is top-left
        selectedPolygonID = getPointPolygonID(new Point2D.Double(e.getX(), panel_gl.getHeight() - e.getY()), pvScale);
        // A negative ID means no polygon lies under the click, which leaves the details and the
        // chart as they were.
        if (selectedPolygonID >= 0) {
            jtareaPolygonDetails.setText(getPointInfo(selectedPolygonID, pvScale));
            jtareaPolygonDetails.setVisible(true);
            
            ChartData chartData = getChartData();
            // Without chart data only the details change. Otherwise the panel is reset, refilled,
            // placed on the toolbar and the ID recorded for the chart window.
            if(chartData != null){
            	chartPanel.clearData();
            	chartPanel.setData(chartData);
            	chartPanel.addPolygonID(selectedPolygonID);
            	chartToolBar.add(chartPanel);
            	chartToolBar.revalidate();

                ChartFrame.polygonID = selectedPolygonID;
            }
            
        }
        
        
        
    }
    public void mousePressed(MouseEvent e) {
    }
    public void mouseReleased(MouseEvent e) {
        // Restore the high-detail model and spectrum after a drag
        if(isChangedFlg   &&  getCurrentModel().equals("ModelLow")) {
        	isChangedFlg   = false;

        	changeSpectrum(spectrumBeforeDrag);
        	changeModel("ModelHigh");

			}
    	}
    
    
	/**
	 * Spectrum in use when a drag began, reapplied on release.
	 */
	String spectrumBeforeDrag = "#None";

    public void mouseDragged(MouseEvent e) {

    	// Use the low-detail model without spectrum while dragging
    	if(isChangeModel.equals("TRUE")   	&& getCurrentModel().equals("ModelHigh")) {
    		isChangedFlg = true;
    		changeModel("ModelLow");
    		spectrumBeforeDrag = getCurrentSpectrum();
    		changeSpectrum("#None");
    		}
    	}
    
    public void mouseWheelMoved(MouseWheelEvent e) {
    }
    public void mouseMoved(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    public void valueChanged(ListSelectionEvent e) {
    }
    
    public void componentResized(ComponentEvent e) {
        // Cache the size in the fields inherited from CyteTro, then redraw at the new size.
        panelWidth = panel_gl.getWidth();
        panelHeight = panel_gl.getHeight();
        fpsAnimator.resume();
    }
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}
    public void actionPerformed(ActionEvent e) {   }
}
