/* Stand-in for SEXTANTE's GUI (not served by any registry here): see README, "Parameter panels". */
package es.unex.sextante.gui.algorithm;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/** A file path: a text field and a button that opens a file chooser. */
public class FileSelectionPanel extends JPanel {

	private final JTextField m_TextField = new JTextField();
	private final JButton m_Button = new JButton("...");

	public FileSelectionPanel(final boolean isFolder, final boolean isOpenDialog, final String[] extensions, final String description) {
		super(new BorderLayout());
		add(m_TextField, BorderLayout.CENTER);
		add(m_Button, BorderLayout.EAST);
		m_Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(description);
				if (isFolder) {
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				} else if (extensions != null && extensions.length > 0 && !extensions[0].equals("*")) {
					chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
				}
				int answer = isOpenDialog ? chooser.showOpenDialog(FileSelectionPanel.this) : chooser.showSaveDialog(FileSelectionPanel.this);
				if (answer == JFileChooser.APPROVE_OPTION) {
					m_TextField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
	}

	public String getFilepath() {
		return m_TextField.getText();
	}

	public void setFilepath(String path) {
		m_TextField.setText(path);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_TextField.setEnabled(enabled);
		m_Button.setEnabled(enabled);
	}
}
