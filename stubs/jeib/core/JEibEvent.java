// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

public class JEibEvent {

	private Object FValue = null;

	public JEibEvent(JEibEventSource Source, Object Value) {
		this.FValue = Value;
	}

	public Object getValue() {
		return this.FValue;
	}
}
