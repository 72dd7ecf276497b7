/*
 * A leaf node that only displays a fixed message, such as an error, as its tree label.
 */
package rentarel.ssi.explorer;

public class StringNode extends DataNode {
	
	private String s;
	
	public StringNode(DataExplorer explorer, String s) {
		super(explorer);
		this.s = s;
	}
	
	public StringNode(DataNode parentNode, String s) {
	    super(parentNode);
	    this.s = s;
	}
	
	public String toString() {
		return s;
	}
	
}
