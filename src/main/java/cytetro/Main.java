package cytetro;

import cytetro.ui.MainPanel;

import javax.swing.JFrame;

/**
 * Starts the program: the main window with its MainPanel, which then asks for a data set.
 */
public class Main {

	public static void main(String[] args) {
		JFrame frame = new JFrame("CyteTro");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		MainPanel panel = new MainPanel();
		frame.add(panel);
		panel.init(frame);
		frame.setSize(1280, 900);
		frame.setVisible(true);
	}
}
