/* Stand-in for SEXTANTE's algorithm dialog (not served by any registry here): see README, "Parameter panels". */
package es.unex.sextante.gui.algorithm;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.outputs.FileOutputChannel;
import es.unex.sextante.outputs.IOutputChannel;
import es.unex.sextante.outputs.Output;

/**
 * AlgorithmDialog &lt;algorithm class&gt; &lt;layer or table file&gt; ...: loads the files into the
 * input factory, opens the algorithm's parameters panel (XAlgorithm uses XParametersPanel in the
 * same package) in a window and, on OK, runs the algorithm and writes its outputs as SextanteCmd
 * does. An output left without a file (or with an empty one) goes to a temporary file.
 */
public class AlgorithmDialog {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: AlgorithmDialog <algorithm class> <layer or table file> ...");
			System.exit(2);
		}
		final GeoAlgorithm algorithm;
		final GeoAlgorithmParametersPanel panel;
		try {
			for (int i = 1; i < args.length; i++) {
				SextanteGUI.getInputFactory().add(LayerFile.read(new File(args[i])));
			}
			algorithm = (GeoAlgorithm) Class.forName(args[0]).getDeclaredConstructor().newInstance();
			algorithm.defineCharacteristics();
			panel = createPanel(algorithm);
		} catch (RuntimeException e) {
			System.err.println("AlgorithmDialog: the parameters panel failed: " + e);
			System.exit(2);
			return;
		} catch (IOException e) {
			System.err.println("AlgorithmDialog: cannot read " + e.getMessage());
			System.exit(2);
			return;
		} catch (ReflectiveOperationException e) {
			System.err.println("AlgorithmDialog: no algorithm or parameters panel for " + args[0] + ": " + e);
			System.exit(2);
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println("AlgorithmDialog: no display (run it under X, e.g. xvfb-run)");
			System.exit(2);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				show(algorithm, panel);
			}
		});
	}

	/** Builds and initialises the algorithm's parameters panel; it needs no display. */
	public static GeoAlgorithmParametersPanel createPanel(GeoAlgorithm algorithm) throws ReflectiveOperationException {
		String name = algorithm.getClass().getName().replaceFirst("Algorithm$", "") + "ParametersPanel";
		GeoAlgorithmParametersPanel panel =
				(GeoAlgorithmParametersPanel) Class.forName(name).getDeclaredConstructor().newInstance();
		panel.init(algorithm);
		return panel;
	}

	/**
	 * What OK does once assignParameters() returned true: checks the mandatory inputs, points each
	 * output left without a file at a temporary file, runs the algorithm and writes its outputs.
	 */
	public static void run(GeoAlgorithm algorithm) throws GeoAlgorithmExecutionException {
		String missing = SextanteCmd.missingMandatory(algorithm);
		if (missing != null) {
			throw new GeoAlgorithmExecutionException("missing mandatory parameter " + missing);
		}
		for (Output output : algorithm.getOutputObjects()) {
			IOutputChannel channel = output.getOutputChannel();
			String path = channel instanceof FileOutputChannel ? ((FileOutputChannel) channel).getFilename() : null;
			if (output.getKind() != Output.TEXT && channel instanceof FileOutputChannel && (path == null || path.isEmpty())) {
				try {
					File file = File.createTempFile(output.getName() + "_", ".shp");
					output.setOutputChannel(new FileOutputChannel(file.getPath()));
				} catch (IOException e) {
					throw new GeoAlgorithmExecutionException("cannot create a temporary file: " + e.getMessage());
				}
			}
		}
		SextanteCmd.runAndWrite(algorithm);
	}

	private static void show(final GeoAlgorithm algorithm, final GeoAlgorithmParametersPanel panel) {
		final JFrame frame = new JFrame(algorithm.getName() != null ? algorithm.getName() : algorithm.getClass().getSimpleName());
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean assigned;
				try {
					assigned = panel.assignParameters();
				} catch (RuntimeException ex) {
					JOptionPane.showMessageDialog(frame, "Wrong parameter value: " + ex.getMessage(), frame.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (!assigned) {
					JOptionPane.showMessageDialog(frame, "Wrong parameter values", frame.getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				String missing = SextanteCmd.missingMandatory(algorithm);
				if (missing != null) {
					JOptionPane.showMessageDialog(frame, "Missing mandatory parameter " + missing, frame.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				ok.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						finish(frame, algorithm);
					}
				}).start();
			}
		});
		frame.pack();
		// Panels that scroll ask for little room: give them at least 800 x 600, within the screen.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		frame.setSize(Math.min(Math.max(frame.getWidth(), 800), screen.width),
				Math.min(Math.max(frame.getHeight(), 600), screen.height));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** Runs the algorithm off the window's thread; exits 0 when it worked, 1 when it failed. */
	private static void finish(final JFrame frame, GeoAlgorithm algorithm) {
		String message;
		try {
			run(algorithm);
			StringBuilder sb = new StringBuilder();
			for (Output output : algorithm.getOutputObjects()) {
				IOutputChannel channel = output.getOutputChannel();
				if (output.getOutputObject() != null && channel instanceof FileOutputChannel
						&& ((FileOutputChannel) channel).getFilename() != null) {
					sb.append(output.getName()).append(": ").append(((FileOutputChannel) channel).getFilename()).append('\n');
				}
			}
			System.out.print(sb);
			System.exit(0);
			return;
		} catch (GeoAlgorithmExecutionException e) {
			message = "the algorithm failed: " + e.getMessage();
		} catch (RuntimeException e) {
			e.printStackTrace();
			message = "the algorithm failed: " + e;
		}
		System.err.println("AlgorithmDialog: " + message);
		final String text = message;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(frame, text, frame.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
		} catch (Exception e) {
			// the message is on standard error already
		}
		System.exit(1);
	}
}
