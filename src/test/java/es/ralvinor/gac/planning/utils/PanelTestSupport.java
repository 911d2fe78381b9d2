package es.ralvinor.gac.planning.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;

import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.gui.core.SextanteGUI;

/** For the panel tests: loads layer files into the GUI and reaches a panel's widgets. */
public final class PanelTestSupport {

	private PanelTestSupport() {
	}

	/** Writes a layer or table file (lines joined by line breaks) and loads it into the input factory. */
	public static File load(File dir, String name, String... lines) throws IOException {
		File file = new File(dir, name);
		// A line break follows the last line as well. The layer is then registered with the input
		// factory so that panels can offer it.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		SextanteGUI.getInputFactory().add(LayerFile.read(file));
		return file;
	}

	/** The widget a panel keeps in the given field. */
	@SuppressWarnings("unchecked")
	public static <T> T widget(Object panel, String field) throws ReflectiveOperationException {
		Class<?> c = panel.getClass();
		// getDeclaredField sees only a class's own fields, so the search walks up to Object and
		// rethrows when no class declares the field.
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				// A wrong T is not caught here; it fails with ClassCastException where the caller
				// uses the result.
				return (T) f.get(panel);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	/** Picks the entry shown as text, as a user would in the list; fails when it is not listed. */
	public static void choose(JComboBox<?> combo, String text) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Each item's string form is compared, and the first match wins.
			if (String.valueOf(combo.getItemAt(i)).equals(text)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError(text + " is not listed");
	}
}
