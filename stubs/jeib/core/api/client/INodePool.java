// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.client;

/**
 * One node a name, the same object every time; a listener given is added to it.
 */
public interface INodePool {

	INodeAccess remVirtualNode(INodeListener Listener, String Name, int Type);

	INodeAccess remVirtualNode(INodeListener Listener, String Name, int Type, int Flags);

	INodeAccess remNode(INodeListener Listener, String Name, int Type, int Flags, int Options);
}
