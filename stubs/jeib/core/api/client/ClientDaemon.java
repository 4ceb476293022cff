// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.client;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeib.util.LogUtil;

/**
 * The client daemon with its node pool. There is no licence server here: every service request
 * is refused.
 */
public class ClientDaemon {

	private NodePool FNodePool = new NodePool();

	public INodePool getNodePool() {
		return this.FNodePool;
	}

	public void addService(short Service, ILicRequestor Requestor, short Version) {
		LogUtil.error("[ClientDaemon.addService]: service " + Service + " refused (no licence server)");
		Requestor.connectAccepted(Service, false);
	}

	static class NodePool implements INodePool {

		private HashMap<String, Node> FNodes = new HashMap<String, Node>();

		public INodeAccess remVirtualNode(INodeListener Listener, String Name, int Type) {
			return remNode(Listener, Name, Type, 0, 0);
		}

		public INodeAccess remVirtualNode(INodeListener Listener, String Name, int Type, int Flags) {
			return remNode(Listener, Name, Type, Flags, 0);
		}

		public synchronized INodeAccess remNode(INodeListener Listener, String Name, int Type, int Flags, int Options) {
			Node N = this.FNodes.computeIfAbsent(Name, Node::new);
			if ((Listener != null) && !N.FListeners.contains(Listener))
				N.FListeners.add(Listener);
			return N;
		}
	}

	static class Node implements INodeAccess {

		private String FName = null;
		private List<INodeListener> FListeners = new CopyOnWriteArrayList<INodeListener>();
		private volatile Object FValue = "";
		private volatile int FAction = 0;
		private volatile long FUpdateTime = 0L;

		Node(String Name) {
			this.FName = Name;
		}

		public Object getValue() {
			return this.FValue;
		}

		public int getEibAction() {
			return this.FAction;
		}

		public long getUpdateTime() {
			return this.FUpdateTime;
		}

		public void transmitValue(ClientDaemon Daemon, Object Value) {
			receive(Value, 0);
		}

		public void receive(Object Value, int Action) {
			this.FValue = Value;
			this.FAction = Action;
			this.FUpdateTime = System.currentTimeMillis();
			System.out.println(this.FName + " <- " + Value);
			for (INodeListener L : this.FListeners)
				L.processEvent(this);
		}
	}
}
