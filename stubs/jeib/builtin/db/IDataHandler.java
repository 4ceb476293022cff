// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.builtin.db;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;

/**
 * A data handler: the host calls initHandler, initComponents, processValue for each telegram, then stop.
 */
public interface IDataHandler {

	void initHandler(JEibComponent Owner, String Name, Properties Props);

	void initComponents(Object Daemon);

	void processValue(JEibEventSource Port, Object Value, int Elapsed);

	void stop();
}
