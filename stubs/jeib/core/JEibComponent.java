// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

import jeib.util.LogUtil;

public class JEibComponent implements JEibEventSource {

	private String FName = null;
	private boolean FEnabled = true;

	public JEibComponent(String Name, JEibComponent Parent) {
		this.FName = Name;
	}

	public String getName() {
		return this.FName;
	}

	public void initialize(Object API) {
	}

	public void processEvent(JEibEvent Event) {
	}

	public void connectTo(String ID, JEibEventSource Source) {
	}

	public void disconnect() {
		LogUtil.warning("[" + this.FName + "]: disconnected");
	}

	public void setEnabled(boolean Enabled) {
		this.FEnabled = Enabled;
	}

	/** Host side. */
	public boolean isEnabled() {
		return this.FEnabled;
	}
}
