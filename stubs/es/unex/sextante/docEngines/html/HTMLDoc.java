/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.docEngines.html;

/** Builds an HTML page piece by piece. */
public class HTMLDoc {

	private final StringBuilder m_Code = new StringBuilder();

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void open(String title) {
		m_Code.append("<html><head><meta charset=\"UTF-8\"><title>").append(escape(title)).append("</title></head><body>\n");
	}

	public void addHeader(String text, int level) {
		m_Code.append("<h").append(level).append('>').append(escape(text)).append("</h").append(level).append(">\n");
	}

	public void addParagraph(String text) {
		m_Code.append("<p>").append(escape(text)).append("</p>\n");
	}

	/** The first row is a header row when hasHeaderRow, the first column when hasHeaderColumn. */
	public void addTable(String[][] cells, String caption, boolean hasHeaderRow, boolean hasHeaderColumn) {
		m_Code.append("<table border=\"1\">\n");
		if (caption != null) {
			m_Code.append("<caption>").append(escape(caption)).append("</caption>\n");
		}
		for (int i = 0; i < cells.length; i++) {
			m_Code.append("<tr>");
			for (int j = 0; j < cells[i].length; j++) {
				String tag = (i == 0 && hasHeaderRow) || (j == 0 && hasHeaderColumn) ? "th" : "td";
				m_Code.append('<').append(tag).append('>').append(escape(cells[i][j])).append("</").append(tag).append('>');
			}
			m_Code.append("</tr>\n");
		}
		m_Code.append("</table>\n");
	}

	public void close() {
		m_Code.append("</body></html>\n");
	}

	public String getHTMLCode() {
		return m_Code.toString();
	}
}
