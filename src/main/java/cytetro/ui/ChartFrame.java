/*
 * Shows a MainChartPanel in a window; the panel and the polygon ID are static, so all instances
 * share them. Closing the window clears the panel's data and shows an empty pane.
 */
package cytetro.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ChartFrame {
	
	private JFrame frame = new JFrame("CyteTro -Chart-");
	
	public static MainChartPanel chartPanel = new MainChartPanel();
	
	public static int polygonID;
	
	
	public ChartFrame(){
		
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				chartPanel.clearData();
				frame.setContentPane(new JPanel());
				
			};
		});
		}
	
	public void setVisible(boolean visible){
		frame.setVisible(visible);
	}
	
	public MainChartPanel getPanel(){
		return chartPanel;
		}
	
	public void setPanel(MainChartPanel chartpanel){
		// Replaces the shared panel, so every instance's getPanel returns it.
		ChartFrame.chartPanel = chartpanel;
		frame.setContentPane(chartpanel);
		frame.pack();
		}
	}
