// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.client;

public interface INodeAccess {

	/** The last value, "" at first. */
	Object getValue();

	int getEibAction();

	/** Time of the last update in ms, 0 at first. */
	long getUpdateTime();

	/** Sets the value with action 0 and hands the node to its listeners. */
	void transmitValue(ClientDaemon Daemon, Object Value);

	/** Host side: the bus delivers a value with the given action, e.g. a device's answer. */
	void receive(Object Value, int Action);
}
