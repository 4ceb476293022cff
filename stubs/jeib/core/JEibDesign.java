// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;
import jeib.util.LogUtil;

/**
 * Loads component definitions. Here a definition file holds one scene component name a line;
 * blank lines and lines starting with # are skipped.
 */
public class JEibDesign {

	/** The daemon; set by the host side. */
	public static ClientDaemon CBClient = null;

	private static final JEibDesign FInstance = new JEibDesign();

	public static JEibDesign getInstance() {
		return FInstance;
	}

	public void loadDefinition(JEibComponent Owner, String ID, Properties Props, String File) {
		try {
			for (String Line : Files.readAllLines(Paths.get(File))) {
				Line = Line.trim();
				if ((Line.length() > 0) && !Line.startsWith("#"))
					Owner.connectTo(ID, new SceneComponent(Line));
			}
		} catch (IOException E) {
			LogUtil.error("[JEibDesign.loadDefinition]: " + E.getMessage());
		}
	}

	public static void loadFromFile(JEibComponent Owner, String File) {
		FInstance.loadDefinition(Owner, "INT", null, File);
	}

	/**
	 * Scene component: transmits each event's value to the node of its own name.
	 */
	static class SceneComponent extends JEibComponent {

		private ClientDaemon FDaemon = null;

		SceneComponent(String Name) {
			super(Name, null);
		}

		public void initialize(Object API) {
			this.FDaemon = (ClientDaemon) API;
		}

		public void processEvent(JEibEvent Event) {
			if (this.FDaemon == null)
				LogUtil.warning("[" + getName() + "]: not initialized");
			else
				this.FDaemon.getNodePool().remVirtualNode(null, getName(), 15)
						.transmitValue(this.FDaemon, Event.getValue());
		}
	}
}
