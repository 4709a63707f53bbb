package cytetro;

import cytetro.ui.MainPanel;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Starts the program: the main window with its MainPanel, which then asks for a data set.
 */
public class Main {

	public static void main(String[] args) {
		JFrame frame = new JFrame("CyteTro");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// MainPanel.init lays its parts out in the root pane, where a lightweight popup is clipped
		// away, so the screen list's drop-down must be a window of its own.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		MainPanel panel = new MainPanel();
		frame.add(panel);
		panel.init(frame);
		frame.setSize(1280, 900);
		frame.setVisible(true);
	}
}
