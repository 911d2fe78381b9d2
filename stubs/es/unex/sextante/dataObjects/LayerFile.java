/* Stand-in for SEXTANTE's GIS layer store (not served by any registry here): see README, "Stand-ins" and "Layer and table files". */
package es.unex.sextante.dataObjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Lineal;
import com.vividsolutions.jts.geom.Puntal;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import es.unex.sextante.exceptions.IteratorException;

/**
 * The layer and table file format: UTF-8 text, tab-separated, a header of "geometry" (layers
 * only) and NAME:Type cells, then one feature or record a line, geometries in WKT and values as
 * Java prints them; an empty cell is null.
 */
public final class LayerFile {

	public static final String GEOMETRY = "geometry";

	private LayerFile() {
	}

	public static int shapeTypeOf(Geometry geometry) {
		if (geometry instanceof Puntal) {
			return IVectorLayer.SHAPE_TYPE_POINT;
		}
		if (geometry instanceof Lineal) {
			return IVectorLayer.SHAPE_TYPE_LINE;
		}
		return IVectorLayer.SHAPE_TYPE_POLYGON;
	}

	/** Reads a layer file (a MemoryVectorLayer) or a table file (a MemoryTable). */
	public static Object read(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String header = reader.readLine();
			if (header == null) {
				throw new IOException("empty layer file: " + file);
			}
			String[] cells = header.split("\t", -1);
			boolean isLayer = cells[0].equals(GEOMETRY);
			int first = isLayer ? 1 : 0;
			int count = header.isEmpty() ? 0 : cells.length - first;
			String[] names = new String[count];
			Class[] types = new Class[count];
			for (int i = 0; i < count; i++) {
				String cell = cells[i + first];
				int colon = cell.lastIndexOf(':');
				names[i] = colon < 0 ? cell : cell.substring(0, colon);
				types[i] = colon < 0 ? String.class : typeOf(cell.substring(colon + 1));
			}
			List<Geometry> geometries = new ArrayList<Geometry>();
			List<Object[]> rows = new ArrayList<Object[]>();
			WKTReader wkt = new WKTReader();
			String line;
			int lineNumber = 1;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.isEmpty() && count == 0 && !isLayer) {
					continue;
				}
				String[] values = line.split("\t", -1);
				if (values.length != count + first) {
					throw new IOException(file + ", line " + lineNumber + ": " + values.length + " cells, " + (count + first) + " expected");
				}
				try {
					if (isLayer) {
						geometries.add(values[0].isEmpty() ? null : wkt.read(values[0]));
					}
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = parse(values[i + first], types[i]);
					}
					rows.add(row);
				} catch (ParseException e) {
					throw new IOException(file + ", line " + lineNumber + ": " + e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new IOException(file + ", line " + lineNumber + ": " + e.getMessage());
				}
			}
			String name = file.getName().replaceFirst("\\.[^.]*$", "");
			if (!isLayer) {
				MemoryTable table = new MemoryTable(name, types, names);
				for (Object[] row : rows) {
					table.addRecord(row);
				}
				return table;
			}
			int shapeType = -1;
			for (Geometry geometry : geometries) {
				if (geometry != null) {
					shapeType = shapeTypeOf(geometry);
					break;
				}
			}
			MemoryVectorLayer layer = new MemoryVectorLayer(name, file.getPath(), shapeType, types, names);
			for (int i = 0; i < rows.size(); i++) {
				layer.addFeature(geometries.get(i), rows.get(i));
			}
			return layer;
		} finally {
			reader.close();
		}
	}

	/** Writes a layer (with geometries) or, when geometries is null, a table. */
	public static void write(String path, Class[] types, String[] names, List<Geometry> geometries, List<Object[]> rows)
			throws IOException {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
		try {
			StringBuilder sb = new StringBuilder();
			if (geometries != null) {
				sb.append(GEOMETRY);
			}
			for (int i = 0; i < names.length; i++) {
				if (sb.length() > 0) {
					sb.append('\t');
				}
				sb.append(names[i]).append(':').append(typeName(types[i]));
			}
			writer.write(sb.append('\n').toString());
			WKTWriter wkt = new WKTWriter();
			for (int r = 0; r < rows.size(); r++) {
				sb.setLength(0);
				if (geometries != null) {
					Geometry geometry = geometries.get(r);
					sb.append(geometry == null ? "" : wkt.write(geometry));
				}
				Object[] row = rows.get(r);
				for (int i = 0; i < names.length; i++) {
					if (geometries != null || i > 0) {
						sb.append('\t');
					}
					sb.append(format(i < row.length ? row[i] : null, types[i]));
				}
				writer.write(sb.append('\n').toString());
			}
		} finally {
			writer.close();
		}
	}

	public static void write(IVectorLayer layer, String path) throws IOException {
		List<Geometry> geometries = new ArrayList<Geometry>();
		List<Object[]> rows = new ArrayList<Object[]>();
		IFeatureIterator it = layer.iterator();
		try {
			while (it.hasNext()) {
				IFeature feature = it.next();
				geometries.add(feature.getGeometry());
				rows.add(feature.getRecord().getValues());
			}
		} catch (IteratorException e) {
			throw new IOException(e.getMessage());
		}
		write(path, layer.getFieldTypes(), layer.getFieldNames(), geometries, rows);
	}

	public static void write(MemoryTable table, String path) throws IOException {
		List<Object[]> rows = new ArrayList<Object[]>();
		IRecordsetIterator it = table.iterator();
		try {
			while (it.hasNext()) {
				rows.add(it.next().getValues());
			}
		} catch (IteratorException e) {
			throw new IOException(e.getMessage());
		}
		write(path, table.getFieldTypes(), table.getFieldNames(), null, rows);
	}

	private static String typeName(Class type) {
		if (type == Integer.class || type == Long.class || type == Double.class || type == Float.class
				|| type == Boolean.class) {
			return type.getSimpleName();
		}
		if (type == Short.class || type == Byte.class) {
			return "Integer";
		}
		return "String";
	}

	private static Class typeOf(String name) {
		String[] known = { "Integer", "Long", "Double", "Float", "Boolean" };
		Class[] classes = { Integer.class, Long.class, Double.class, Float.class, Boolean.class };
		for (int i = 0; i < known.length; i++) {
			if (known[i].equals(name)) {
				return classes[i];
			}
		}
		return String.class;
	}

	private static String format(Object value, Class type) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == Integer.class || type == Short.class || type == Byte.class) {
				value = Integer.valueOf(n.intValue());
			} else if (type == Long.class) {
				value = Long.valueOf(n.longValue());
			} else if (type == Double.class) {
				value = Double.valueOf(n.doubleValue());
			} else if (type == Float.class) {
				value = Float.valueOf(n.floatValue());
			}
		}
		String s = value.toString();
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static Object parse(String s, Class type) {
		if (s.isEmpty()) {
			return null;
		}
		if (type == Integer.class) {
			return s.matches("-?\\d+") ? Integer.valueOf(s) : Integer.valueOf(Double.valueOf(s).intValue());
		}
		if (type == Long.class) {
			return s.matches("-?\\d+") ? Long.valueOf(s) : Long.valueOf(Double.valueOf(s).longValue());
		}
		if (type == Double.class) {
			return Double.valueOf(s);
		}
		if (type == Float.class) {
			return Float.valueOf(s);
		}
		if (type == Boolean.class) {
			return Boolean.valueOf(s);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char e = s.charAt(++i);
				sb.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
