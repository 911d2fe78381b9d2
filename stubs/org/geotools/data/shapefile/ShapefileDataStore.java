/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.dataObjects.MemoryVectorLayer;
import es.unex.sextante.exceptions.IteratorException;

/**
 * One layer in a layer file (README, "Layer and table files"), its type named after the file. Read,
 * the geometry is the attribute "the_geom", followed by the file's fields, features in file order.
 */
public class ShapefileDataStore implements DataStore {

	private final File file;
	private final String typeName;

	public ShapefileDataStore(URL url) throws IOException {
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException("Not a file: " + url);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a file: " + url);
		}
		typeName = file.getName().replaceFirst("\\.[^.]*$", "");
	}

	/** Writes an empty layer with the type's attributes: its geometry, then the others as fields. */
	public void createSchema(SimpleFeatureType featureType) throws IOException {
		SimpleFeatureTypeImpl type = (SimpleFeatureTypeImpl) featureType;
		List<String> names = new ArrayList<String>();
		List<Class> types = new ArrayList<Class>();
		for (int i = 0; i < type.getAttributeCount(); i++) {
			if (i != type.getGeometryIndex()) {
				names.add(type.getName(i));
				types.add(type.getBinding(i));
			}
		}
		// Writes a layer file through LayerFile rather than the .shp, .shx and .dbf files GeoTools
		// writes, and passes only the non-geometry attributes, so the geometry attribute's class
		// is not recorded, unlike GeoTools, which picks the shape type from it.
		LayerFile.write(file.getPath(), types.toArray(new Class[0]), names.toArray(new String[0]),
				new ArrayList<Geometry>(), new ArrayList<Object[]>());
	}

	public String[] getTypeNames() {
		return new String[] { typeName };
	}

	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String name) throws IOException {
		if (!typeName.equals(name)) {
			throw new IOException("Schema '" + name + "' does not exist");
		}
		return new Store();
	}

	private MemoryVectorLayer read() throws IOException {
		Object read = LayerFile.read(file);
		if (!(read instanceof MemoryVectorLayer)) {
			throw new IOException(file + " is a table, not a layer");
		}
		return (MemoryVectorLayer) read;
	}

	/** Appends the features to the file, each file field taking the feature's attribute of that name. */
	private void append(List<SimpleFeature> features) throws IOException {
		MemoryVectorLayer layer = read();
		String[] names = layer.getFieldNames();
		for (SimpleFeature feature : features) {
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				row[i] = feature.getAttribute(names[i]);
			}
			layer.addFeature((Geometry) feature.getDefaultGeometry(), row);
		}
		LayerFile.write(layer, file.getPath());
	}

	private class Store implements FeatureStore<SimpleFeatureType, SimpleFeature> {

		private Transaction transaction;

		public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
			// Reads the whole file into memory on every call, while GeoTools reads features from
			// the file as they are iterated.
			MemoryVectorLayer layer = read();
			String[] names = new String[layer.getFieldCount() + 1];
			Class[] bindings = new Class[names.length];
			names[0] = "the_geom";
			bindings[0] = Geometry.class;
			for (int i = 1; i < names.length; i++) {
				names[i] = layer.getFieldName(i - 1);
				bindings[i] = layer.getFieldType(i - 1);
			}
			SimpleFeatureTypeImpl type = new SimpleFeatureTypeImpl(names, bindings);
			FeatureCollection<SimpleFeatureType, SimpleFeature> collection = new FeatureCollection<SimpleFeatureType, SimpleFeature>();
			IFeatureIterator it = layer.iterator();
			try {
				while (it.hasNext()) {
					IFeature feature = it.next();
					Object[] values = new Object[names.length];
					values[0] = feature.getGeometry();
					System.arraycopy(feature.getRecord().getValues(), 0, values, 1, names.length - 1);
					collection.add(new SimpleFeatureImpl(type, values));
				}
			} catch (IteratorException e) {
				throw new IOException(e.getMessage());
			} finally {
				it.close();
			}
			return collection;
		}

		public void setTransaction(Transaction transaction) {
			this.transaction = transaction;
		}

		public void addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> collection) throws IOException {
			final List<SimpleFeature> features = new ArrayList<SimpleFeature>();
			FeatureIterator<SimpleFeature> it = collection.features();
			while (it.hasNext()) {
				features.add(it.next());
			}
			it.close();
			// With a null transaction the features are appended to the file at once; GeoTools
			// instead rejects a null transaction and expects Transaction.AUTO_COMMIT for immediate
			// writes.
			if (transaction == null) {
				append(features);
				return;
			}
			Pending pending = (Pending) transaction.getState(ShapefileDataStore.this);
			if (pending == null) {
				pending = new Pending();
				transaction.putState(ShapefileDataStore.this, pending);
			}
			pending.features.addAll(features);
		}
	}

	/** Features added in a transaction, written to the file on commit. */
	private class Pending implements Transaction.State {

		final List<SimpleFeature> features = new ArrayList<SimpleFeature>();

		public void commit() throws IOException {
			append(features);
			features.clear();
		}

		public void rollback() {
			features.clear();
		}
	}
}
