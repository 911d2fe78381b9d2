/*
 * Keeps a layer combo box and a field combo box in step: choosing a layer refills the field box
 * with that layer's field names. The constructor wires the listener and fills the field box, so
 * both selectors are ready to use. With no layers, the field box shows a single "-".
 */
package es.ralvinor.gac.planning.utils;

import es.unex.sextante.dataObjects.IVectorLayer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * 
 * Auxiliary class
 * 
 */
public class MapAndFieldSelector{

    private JComboBox jCBMap;
    private JComboBox jCBMapField;
    private DefaultComboBoxModel smMap;

    public MapAndFieldSelector(final IVectorLayer[] vectors) { 
    	
    	jCBMap = new JComboBox();
    	
    	smMap = new DefaultComboBoxModel(vectors);
		jCBMap.setModel(smMap);
		// Item events fire on both deselect and select, so setMapFields runs twice per change;
		// each run rebuilds the field model from the current selection.
		jCBMap.addItemListener(new ItemListener() {
		    public void itemStateChanged(final ItemEvent e) {
		    	setMapFields();
		    }
		});
		if (smMap.getSize() > 0) {
		    jCBMap.setSelectedIndex(0);
		}
	    // A DefaultComboBoxModel built from a non-empty array already selects its first item, so
	    // setSelectedIndex(0) fires no event; this call is what first creates and fills the field
	    // box.
	    setMapFields();
    }
	
    /**
     * Fills the field selector with the fields of the selected layer.
     */
    public void setMapFields() {
    	
    	final ComboBoxModel jCBPMapFieldModel =
    	    new DefaultComboBoxModel(this.getMapFields());
	getJCBMapField().setModel(jCBPMapFieldModel);
    }
	
    private String[] getMapFields() {

    	final IVectorLayer oLayer = (IVectorLayer)this.jCBMap.getSelectedItem();
	if (oLayer != null) {
	    return oLayer.getFieldNames();
	}
	return new String[] {"-"};
    }

    private JComboBox getJCBMapField() {
    	if (jCBMapField == null) {
    	    jCBMapField = new JComboBox();
    	}
    	return jCBMapField;
    }
	
    public JComboBox getMapSelector() {
    	return jCBMap;
    }
	
    public JComboBox getFieldSelector() {
    	return jCBMapField;
    }
	
    public Object getSelectedMap() {
    	return jCBMap.getSelectedItem();
    }

    /**
     * Gives -1 when no field is selected.
     */
    public int getSelectedField() {
    	return jCBMapField.getSelectedIndex();
    }
	
}
