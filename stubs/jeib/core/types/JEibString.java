// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.types;

public class JEibString {

	private String FValue = null;

	public JEibString(String Value) {
		this.FValue = Value;
	}

	public String toString() {
		return this.FValue;
	}
}
