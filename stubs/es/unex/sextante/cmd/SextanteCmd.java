/* Stand-in for the command line of SEXTANTE (not served by any registry here): see README, "Stand-ins" and "Running". */
package es.unex.sextante.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.dataObjects.MemoryTable;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.exceptions.WrongParameterIDException;
import es.unex.sextante.outputs.FileOutputChannel;
import es.unex.sextante.outputs.IOutputChannel;
import es.unex.sextante.outputs.Output;
import es.unex.sextante.parameters.FixedTableModel;
import es.unex.sextante.parameters.Parameter;

/**
 * SextanteCmd &lt;algorithm class&gt; KEY=value ... OUTPUT_KEY=path ...: runs one algorithm and
 * writes its outputs.
 */
public class SextanteCmd {

	/** A mistake on the command line or in an input: reported in one line. */
	static class UsageException extends Exception {
		UsageException(String message) {
			super(message);
		}
	}

	public static void main(String[] args) {
		try {
			run(args);
		} catch (UsageException e) {
			System.err.println("SextanteCmd: " + e.getMessage());
			System.exit(2);
		} catch (GeoAlgorithmExecutionException e) {
			System.err.println("SextanteCmd: the algorithm failed: " + e.getMessage());
			System.exit(1);
		} catch (RuntimeException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void run(String[] args) throws UsageException, GeoAlgorithmExecutionException {
		if (args.length == 0) {
			throw new UsageException("usage: SextanteCmd <algorithm class> KEY=value ... OUTPUT_KEY=path ...");
		}
		GeoAlgorithm algorithm = create(args[0]);
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				throw new UsageException("expected KEY=value, got: " + args[i]);
			}
			values.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		// Table fields are named by their parent layer's field names: they are set last.
		List<String> keys = new ArrayList<String>();
		for (String key : values.keySet()) {
			if (!isTableField(algorithm, key)) {
				keys.add(key);
			}
		}
		for (String key : values.keySet()) {
			if (isTableField(algorithm, key)) {
				keys.add(key);
			}
		}
		for (String key : keys) {
			assign(algorithm, key, values.get(key));
		}
		String missing = missingMandatory(algorithm);
		if (missing != null) {
			throw new UsageException("missing mandatory parameter " + missing);
		}
		runAndWrite(algorithm);
	}

	/** The name of the first mandatory input that has no value, or null. */
	public static String missingMandatory(GeoAlgorithm algorithm) {
		for (Parameter p : algorithm.getParameters().getParameterList()) {
			if (p.m_Mandatory && p.getParameterValueAsObject() == null) {
				return p.getParameterName();
			}
		}
		return null;
	}

	/** Runs the algorithm and, when it completes, writes its outputs. */
	public static void runAndWrite(GeoAlgorithm algorithm) throws GeoAlgorithmExecutionException {
		if (!algorithm.processAlgorithm()) {
			throw new GeoAlgorithmExecutionException("the run was not completed");
		}
		writeOutputs(algorithm);
	}

	static GeoAlgorithm create(String className) throws UsageException {
		try {
			Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
			if (!(instance instanceof GeoAlgorithm)) {
				throw new UsageException(className + " is not an algorithm");
			}
			GeoAlgorithm algorithm = (GeoAlgorithm) instance;
			algorithm.defineCharacteristics();
			return algorithm;
		} catch (ReflectiveOperationException e) {
			throw new UsageException("no algorithm class " + className);
		}
	}

	private static boolean isTableField(GeoAlgorithm algorithm, String key) {
		try {
			return algorithm.getParameters().getParameter(key).getParameterTypeName() == Parameter.TABLE_FIELD;
		} catch (WrongParameterIDException e) {
			return false;
		}
	}

	private static void assign(GeoAlgorithm algorithm, String key, String text) throws UsageException {
		Parameter p;
		try {
			p = algorithm.getParameters().getParameter(key);
		} catch (WrongParameterIDException e) {
			try {
				algorithm.getOutputObjects().getOutput(key).setOutputChannel(new FileOutputChannel(text));
				return;
			} catch (WrongOutputIDException e2) {
				throw new UsageException("unknown parameter or output " + key);
			}
		}
		String kind = p.getParameterTypeName();
		Object value;
		if (kind == Parameter.VECTOR_LAYER || kind == Parameter.TABLE || kind == Parameter.FIXED_TABLE) {
			Object read = read(text);
			if (kind == Parameter.VECTOR_LAYER && !(read instanceof IVectorLayer)) {
				throw new UsageException(key + ": " + text + " is not a layer file");
			}
			if (kind != Parameter.VECTOR_LAYER && !(read instanceof ITable)) {
				throw new UsageException(key + ": " + text + " is not a table file");
			}
			value = kind == Parameter.FIXED_TABLE ? fixedTable(p, (ITable) read) : read;
		} else if (kind == Parameter.NUMERICAL_VALUE || kind == Parameter.SELECTION) {
			try {
				value = kind == Parameter.SELECTION ? (Object) Integer.valueOf(text) : (Object) Double.valueOf(text);
			} catch (NumberFormatException e) {
				throw new UsageException(key + ": not a number: " + text);
			}
		} else if (kind == Parameter.BOOLEAN) {
			if (!text.equals("true") && !text.equals("false")) {
				throw new UsageException(key + ": expected true or false, got " + text);
			}
			value = Boolean.valueOf(text);
		} else if (kind == Parameter.TABLE_FIELD) {
			Object parent;
			try {
				parent = algorithm.getParameters().getParameter(p.m_Parent).getParameterValueAsObject();
			} catch (WrongParameterIDException e) {
				parent = null;
			}
			if (!(parent instanceof IVectorLayer)) {
				throw new UsageException(key + ": its layer " + p.m_Parent + " is not given");
			}
			int index = ((IVectorLayer) parent).getFieldIndexByName(text);
			if (index < 0) {
				throw new UsageException(key + ": no field " + text + " in " + p.m_Parent);
			}
			value = Integer.valueOf(index);
		} else {
			value = text;
		}
		if (!p.setParameterValue(value)) {
			if (kind == Parameter.NUMERICAL_VALUE) {
				throw new UsageException(key + ": " + text + " is outside [" + p.m_Min + ", " + p.m_Max + "]");
			}
			throw new UsageException(key + ": value refused: " + text);
		}
	}

	private static Object read(String path) throws UsageException {
		try {
			return LayerFile.read(new File(path));
		} catch (IOException e) {
			throw new UsageException("cannot read " + path + ": " + e.getMessage());
		}
	}

	private static FixedTableModel fixedTable(Parameter p, ITable table) throws UsageException {
		String[] columns = p.m_Columns != null ? p.m_Columns : table.getFieldNames();
		FixedTableModel model = new FixedTableModel(columns, (int) table.getRecordCount(), false);
		IRecordsetIterator it = table.iterator();
		try {
			for (int row = 0; it.hasNext(); row++) {
				Object[] values = it.next().getValues();
				for (int col = 0; col < values.length && col < columns.length; col++) {
					Object v = values[col];
					model.setValueAt(v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : v, row, col);
				}
			}
		} catch (GeoAlgorithmExecutionException e) {
			throw new UsageException(e.getMessage());
		}
		return model;
	}

	/** Writes each output that has an object: layers and tables to their files, texts to their file or standard output. */
	public static void writeOutputs(GeoAlgorithm algorithm) throws GeoAlgorithmExecutionException {
		for (Output output : algorithm.getOutputObjects()) {
			Object object = output.getOutputObject();
			IOutputChannel channel = output.getOutputChannel();
			String path = channel instanceof FileOutputChannel ? ((FileOutputChannel) channel).getFilename() : null;
			try {
				if (object instanceof String) {
					if (path == null) {
						System.out.println(object);
					} else {
						Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
						writer.write((String) object);
						writer.close();
					}
				} else if (path != null && object instanceof IVectorLayer) {
					LayerFile.write((IVectorLayer) object, path);
				} else if (path != null && object instanceof MemoryTable) {
					LayerFile.write((MemoryTable) object, path);
				}
			} catch (IOException e) {
				throw new GeoAlgorithmExecutionException("cannot write " + output.getName() + " to " + path + ": " + e.getMessage());
			}
		}
	}
}
