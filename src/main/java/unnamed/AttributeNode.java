/*
 * Tagged tree node holding text, child nodes and string attributes in a Hashtable, where setting
 * an existing key replaces its earlier value.
 */
package unnamed;

import java.util.Hashtable;

public final class AttributeNode {
	public final String tag;
	public String text;
	private Hashtable attributes;
	public AttributeNode[] children;

	public AttributeNode(String tag) {
		this.tag = tag;
		this.attributes = new Hashtable(3);
	}

	public final void setAttribute(String key, String val) {
		this.attributes.put(key, val);
	}

	public final String getAttribute(String key) {
		return (String) (this.attributes.get(key));
	}
}
