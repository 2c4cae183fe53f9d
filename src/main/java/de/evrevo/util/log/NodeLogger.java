/*
 * Logger bound to one node: its name is a base name followed by a dot and the node's name or
 * identifier. Class factories use the canonical class name, and string factories pass the name
 * through addPath first.
 */
package de.evrevo.util.log;

import jallavex.identity.NodeIdentifier;

public class NodeLogger extends XmrLogger {
	
	private static final long serialVersionUID = -3253827650668356876L;
	
	protected final NodeIdentifier node;
	
	protected NodeLogger(NodeIdentifier node, String name, boolean fullName) {
		// The node part is computed before the field is set, so a null node fails here.
		super(name + "." + (fullName ? node.getName() : node.getIdentifier()));
		this.node = node;
	}
	
	public NodeIdentifier getNode() {
		return this.node;
	}
	
	public static NodeLogger getLogger(NodeIdentifier node, Class<?> clazz) {
		return getLogger(node, clazz, false);
	}
	
	public static NodeLogger getLogger(NodeIdentifier node, Class<?> clazz, boolean fullName) {
		return new NodeLogger(node, clazz.getCanonicalName(), fullName);
	}
	
	public static NodeLogger getLogger(NodeIdentifier node, String name) {
		return getLogger(node, name, false);
	}
	
	public static NodeLogger getLogger(NodeIdentifier node, String name, boolean fullName) {
		// fullName defaults to false in the shorter overloads, so names end in the identifier.
		return new NodeLogger(node, addPath(name), fullName);
	}
}
