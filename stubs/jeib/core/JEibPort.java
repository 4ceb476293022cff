// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

import jeib.core.api.client.INodeAccess;

/**
 * A port of a component, bound to a bus node.
 */
public class JEibPort implements JEibEventSource {

	private String FName = null;
	private INodeAccess FNode = null;

	/** Host side. */
	public JEibPort(String Name, INodeAccess Node) {
		this.FName = Name;
		this.FNode = Node;
	}

	public String getName() {
		return this.FName;
	}

	public INodeAccess getEibNode() {
		return this.FNode;
	}
}
