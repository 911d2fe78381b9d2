/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.outputs;

/** An output an algorithm declares: a vector layer, a table or a text, and where it goes. */
public class Output {

	public static final String VECTOR_LAYER = "vector layer";
	public static final String TABLE = "table";
	public static final String TEXT = "text";

	private final String m_Name;
	private final String m_Description;
	private final String m_Kind;
	private final int m_ShapeType;
	private Object m_Value;
	private IOutputChannel m_Channel = new FileOutputChannel(null);

	public Output(String name, String description, String kind, int shapeType) {
		m_Name = name;
		m_Description = description;
		m_Kind = kind;
		m_ShapeType = shapeType;
	}

	public IOutputChannel getOutputChannel() {
		return m_Channel;
	}

	public void setOutputChannel(IOutputChannel channel) {
		m_Channel = channel;
	}

	public String getName() {
		return m_Name;
	}

	public String getDescription() {
		return m_Description;
	}

	public String getKind() {
		return m_Kind;
	}

	public int getShapeType() {
		return m_ShapeType;
	}

	public Object getOutputObject() {
		return m_Value;
	}

	public void setOutputObject(Object value) {
		m_Value = value;
	}
}
