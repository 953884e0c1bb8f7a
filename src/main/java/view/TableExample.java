/*
 * Demo launcher that reads table text from the file named by the first argument, or uses built-in
 * test data, and shows it in an AppxTable inside a window. A CharView subclass prints each
 * buffered action together with the currently selected keys. The CharView has to be built before
 * the display is sized, because it sets the static cell metrics that the size depends on.
 */
package view;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class TableExample {
	static AppxTable table;

	public static void main(String[] args) throws Exception {
		String data = args.length > 0 ? Files.readString(Path.of(args[0])) : AppxTable.getTestData();
		SwingUtilities.invokeLater(() -> show(data));
	}

	static void show(String data) {
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 14);
		CharView view = new CharView(font) {
			@Override
			public void bufferAppxEvent(ActionEvent e) {
				super.bufferAppxEvent(e);
				// The table field is assigned in show before the frame appears, so it is set by
				// the time a click arrives.
				System.out.println(e.getActionCommand() + " " + table.getSelectedKeys());
			}
		};
		Display display = new Display(view, font);
		display.setLayout(null);
		// The display is 44 by 12 cells, enough room for the 40 by 8 table placed at cell 2, 2.
		display.setPreferredSize(new Dimension(44 * CharView.charWidth, 12 * CharView.charHeight));

		table = new AppxTable(display, 2, 2, 40, 8);
		table.setBounds(new Rectangle(table.getLocation(), table.getPreferredSize()));
		table.setFont(font);
		table.setActionCommand("click");
		table.setActionCommand2("double-click");
		display.add(table);

		JFrame frame = new JFrame("AppxTable");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(display);
		frame.pack();
		frame.setVisible(true);
		table.setAppxText(data);
	}
}
