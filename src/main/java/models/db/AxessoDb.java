/*
 * Receives access events from EIB ports, queues each one as a parameter block, and writes it to a
 * JDBC database through the INSERTACT procedure on a writer thread that is started on demand.
 * processValue opens the shared connection lazily, appends to the FIFO vector and notifies it. run
 * drains the queue head first, then closes the connection and clears its thread field once the
 * queue is still empty after a keep-alive wait. For recent events of code 1, the inner SceneAction
 * looks up scene rows for the user and device on its own connection and thread, and sends their
 * values to the scene components loaded from a definition file. ProgramDevice takes a
 * semicolon-separated list of node=value settings from the programming virtual node and sends them
 * one at a time, waiting for an acknowledgement after each. initHandler must run before the first
 * value arrives so that the connection settings are filled in.
 */
package models.db;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jeib.builtin.db.IDataHandler;
import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEvent;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.UpdateableItem;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.EIBValue;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;
import jeib.core.api.client.INodePool;
import jeib.core.api.util.ArrayUtil;
import jeib.core.types.JEibString;
import jeib.thread.ThreadPool;
import jeib.util.CalendarEx;
import jeib.util.LogUtil;

/**
 * AxessoDb
 * <p>
 * Az Axesso eseményeket adatbázisba írja, és a hozzájuk tartozó scene-eket
 * aktiválja.
 */
public class AxessoDb implements IDataHandler, ILicRequestor, INodeListener,
		Runnable {

	/**
	 * Each key is looked up first in the handler's own properties and then in the global
	 * JEibProperties; KeepAlive is given in seconds and converted to milliseconds in initHandler.
	 */
	public static final String PROP_DBNAME = "AxessoDb.dbname";
	public static final String PROP_DRIVER = "AxessoDb.driver";
	public static final String PROP_DBUSER = "AxessoDb.dbuser";
	public static final String PROP_DBPWD = "AxessoDb.dbpwd";
	public static final String PROP_KEEPALIVE = "AxessoDb.KeepAlive";
	/**
	 * Response timeout in milliseconds for each programmed item; a configured value below
	 * MIN_TIMEOUT falls back to this default, so 200 becomes 1500.
	 */
	public static final long DEFAULT_TIMEOUT = 1500L;
	public static final long MIN_TIMEOUT = 300L;

	/**
	 * Szülő komponens.
	 */
	protected JEibComponent FParent = null;

	/**
	 * adatbázis neve (URL)
	 */
	protected String FDatabase = null;

	/**
	 * JDBC driver neve
	 */
	protected String FDriverName = null;

	/**
	 * adatbázis felhasználó neve
	 */
	protected String FUserName = null;

	/**
	 * adatbázis jelszó
	 */
	protected String FPassword = null;

	/**
	 * SQL (Firebird) keepalive timeoutja
	 */
	protected int FKeepAlive = 0;

	/**
	 * aktuális kapcsolat
	 */
	protected Connection FConnection = null;

	/**
	 * DB író szál
	 */
	protected Thread FDBWriteThread = null;

	/**
	 * paraméterblokkok sora
	 */
	protected Vector FIFO = new Vector();

	/**
	 * scene eseménykezelő alkomponens.
	 */
	protected SceneAction FSceneActions = new SceneAction("AxessoScenes", null);

	/**
	 * Virtuális node a programozó kommunikációjához.
	 */
	protected INodeAccess FProgEvent = null;
	/** {@inheritDoc} */

	public String getSectionName() {
		return null; // nem szükséges
	}

	/**
	 * Only registers the JDBC driver class by name and reports success; no connection is opened
	 * here, that happens lazily in processValue and activateSceneOf.
	 */
	public boolean loadDbDriver() {
		boolean Result = false;

		try {
			if (LogUtil.isDebugLevel()) {
				LogUtil.debug("[AxessoDb.initHandler]: Database name: "
						+ this.FDatabase);
				LogUtil.debug("[AxessoDb.initHandler]: Loading DB driver class: "
						+ this.FDriverName);
				LogUtil.debug("[AxessoDb.initHandler]: User: "
						+ this.FUserName);
			}
			Class.forName(this.FDriverName);
			Result = true;
		} catch (Exception E) {
			LogUtil.emergency("[AxessoDb.initHandler]: " + E.getMessage());
		}
		return Result;
	}

	/**
	 * Set once by initComponents; SceneAction.updateItem also reads it to decide whether freshly
	 * loaded design components must be initialized at once.
	 */
	private boolean FInitialized = false;

	/**
	 * programozó...
	 */
	private ProgramDevice FProgTask = null;

	/**
	 * válaszidő limitje
	 */
	private long FResponseTimeout = DEFAULT_TIMEOUT;

	/**
	 * Registers service -3830 and builds the scene and programming helpers only on the first call,
	 * but fetches the programming virtual node again on every call; processEvent tells that node's
	 * events apart by comparing against FProgEvent.
	 */
	public void initComponents(Object Daemon) {
		ClientDaemon CB = (ClientDaemon) Daemon;
		if (!FInitialized) {
			CB.addService((short) -3830, this, (short) 1);
			this.FSceneActions.initialize(Daemon);
			this.FProgTask = new ProgramDevice(this, this.FResponseTimeout);
			this.FInitialized = true;
		}
		
		this.FProgEvent = CB.getNodePool().remVirtualNode(this,
				"__AXESSODB_DEVICES__", 15);
	}
	/** {@inheritDoc} */

	public void initHandler(JEibComponent owner, String name, Properties props) {

		// For each setting, a key present in props wins even if its value is empty; otherwise the
		// global properties are used, with the built-in default as a last resort.
		this.FParent = owner;
		Properties Pr = JEibProperties.getInstance();
		if (props.containsKey(PROP_DBNAME))
			this.FDatabase = props.getProperty(PROP_DBNAME,
					"jdbc:firebirdsql:localhost:AXESSODB");
		else
			this.FDatabase = Pr.getProperty(PROP_DBNAME,
					"jdbc:firebirdsql:localhost:AXESSODB");
		if (props.containsKey(PROP_DRIVER))
			this.FDriverName = props.getProperty(PROP_DRIVER,
					"org.firebirdsql.jdbc.FBDriver");
		else
			this.FDriverName = Pr.getProperty(PROP_DRIVER,
					"org.firebirdsql.jdbc.FBDriver");
		if (props.containsKey(PROP_DBUSER))
			this.FUserName = props.getProperty(PROP_DBUSER, "SYSDBA");
		else
			this.FUserName = Pr.getProperty(PROP_DBUSER, "SYSDBA");

		if (props.containsKey(PROP_DBPWD))
			this.FPassword = props.getProperty(PROP_DBPWD, "masterkey");
		else
			this.FPassword = Pr.getProperty(PROP_DBPWD, "masterkey");
		if (props.containsKey(PROP_KEEPALIVE))
			this.FKeepAlive = Integer.parseInt(props.getProperty(PROP_KEEPALIVE,
					"0"));
		else
			this.FKeepAlive = Integer.parseInt(Pr.getProperty(PROP_KEEPALIVE,
					"0"));

		// The timeout is read only from the handler's own properties; for example timeout=200 is
		// below 300 and is replaced by 1500.
		if (props.containsKey("timeout")) {
			this.FResponseTimeout = Long.parseLong(props.getProperty(
					"timeout", String.valueOf(DEFAULT_TIMEOUT)));
			if (this.FResponseTimeout < MIN_TIMEOUT)
				this.FResponseTimeout = DEFAULT_TIMEOUT;
		}

		// A KeepAlive of 30 becomes 30000 ms for the writer's idle wait; 0 stays 0, which makes
		// Object.wait block until the next notify.
		this.FKeepAlive *= 1000; // mert msec-ben adjuk meg
		this.FSceneActions.setProperties(props);

		// Up to three attempts with a 10 s pause after each failure; Tries reaches 3 only when all
		// three fail, so the error is logged about 30 s after the start and initialization still
		// goes on.
		int Tries = 0;
		while ((Tries < 3) && (!loadDbDriver())) {
			try {
				Thread.sleep(10000, 0); // wait 10 sec
			} catch (InterruptedException I) {
			}
			Tries++;
		}
		if (Tries >= 3) {
			LogUtil.error("[AxessoDb.initHandler]: Cannot establish DB connection to " + FDatabase);
		}
	}
	/** {@inheritDoc} */

	public void processStatus(INodeAccess node) {
	}
	/** {@inheritDoc} */

	public void processEvent(INodeAccess node) {
		// Empty values and the X that ProgramDevice sends at the end of a run are ignored; a value
		// from the programming node starts a run, and other nodes count as an acknowledgement only
		// for EIB action 10.
		String Value = node.getValue().toString();
		if (Value.length() > 0
				&& !"X".equals(Value)) {
			if (node == this.FProgEvent)
				this.FProgTask.programItems(Value);
			else if (node.getEibAction() == 10)
				this.FProgTask.requestNext(); // ACK ;)
		}
	}
	/** {@inheritDoc} */

	public void connectAccepted(short service, boolean result) {
		// A refused connection, or an answer for any service other than -3830, disconnects and
		// disables the owning component.
		if (!result || service != -3830) {
			// kicsavarás...
			if (this.FParent != null) {
				this.FParent.disconnect();
				this.FParent.setEnabled(false);
			}
		}
	}
	/** {@inheritDoc} */

	public synchronized void notifyDeviceState(String name, int number) {
		// unused
	}

	/**
	 * Synchronized with the writer's cleanup block, so a value either reuses the open connection
	 * and running writer or, after cleanup has finished, opens a new connection and starts a new
	 * writer.
	 */
	public synchronized void processValue(JEibEventSource port, Object val, int elapsed) {
		if (val instanceof EIBValue) {
			byte[] Buffer = ((EIBValue) val).getBuffer();
			byte Code = Buffer[0];
			// Codes 2 and 6 are stored with code A; every other code gets a null code, which run
			// binds as SQL NULL.
			String RealCode = ((Code == 2) || (Code == 6)) ? "A" : null;
			int PID = 0;
			int SLOT = 0;
			int USR = 0;
			long TS = 0L;
			try {
				// Byte layout: byte 0 is the code, bytes 1-2 the unsigned PID, bytes 3-4 the
				// unsigned SLOT, and bytes 10-13 the user id with the sign bit cleared. For a
				// shorter buffer the fields not yet read stay 0, and the block is still queued.
				PID = ArrayUtil.getShort(Buffer, 1) & 0xFFFF;
				SLOT = ArrayUtil.getShort(Buffer, 3) & 0xFFFF;
				USR = ArrayUtil.getInt(Buffer, 10) & 0x7FFFFFFF;

				// The event time comes from the port node's last update; without a JEibPort or its
				// node, TS stays 0, which also blocks scene activation below.
				if (port instanceof JEibPort) {
					INodeAccess PortNode = ((JEibPort) port).getEibNode();
					if (PortNode != null) {
						TS = PortNode.getUpdateTime();
					}
				}
			} catch (Exception E) {
				LogUtil.warning("[AxessoDb.processValue]: Invalid value size.");
			}
            // If the connection cannot be opened, the value is dropped and no scene is activated.
            if (this.FConnection == null) {
                try {
                    this.FConnection = DriverManager.getConnection(this.FDatabase, this.FUserName, this.FPassword);
                } catch (SQLException E) {
                    LogUtil.error("[AxessoDb.connect]: " + E.getMessage());
                    return;
                }
            }
			// The action time is stored in whole seconds; notifyAll wakes a writer that is waiting
			// out its keep-alive.
			synchronized (this.FIFO) {
				this.FIFO.addElement(new ParamBlock(PID, SLOT, USR, RealCode,
						(int) (CalendarEx.getLocalMillis(TS) / 1000L)));
				this.FIFO.notifyAll();
			}
			// A writer is started only when none is registered; run clears this field on exit, so
			// the next value starts a fresh one.
			if (this.FDBWriteThread == null) {
				this.FDBWriteThread = new Thread(this);
				this.FDBWriteThread.start();
			}

			// Scene aktiválás
			if (LogUtil.isDebugLevel())
				LogUtil.debug("[AxessoDb.processValue]: Checking for scenes.");
			// Only code 1 events whose node was updated less than 1250 ms ago trigger scenes;
			// older values are stored but not acted on.
			if ((this.FSceneActions != null)
					&& (Code == 1)
					&& (TS != 0L && System.currentTimeMillis() - TS < 1250L)) {
				// real-time value, scene aktvacio...

				if (LogUtil.isDebugLevel()) {
					LogUtil.debug("[AxessoDb.processValue]: Activating scenes for USR="
							+ USR + "/PID=" + PID);
				}
				this.FSceneActions.activateSceneOf(USR, PID);
			}
		}
	}
	/** {@inheritDoc} */

	public void stop() {
		// Clearing the queue before waking the writer makes its check after the wait end the loop;
		// interrupt also breaks a keep-alive wait, and nulling the field fails the writer's loop
		// condition.
		this.FIFO.clear();
		synchronized (this.FIFO) {
			this.FIFO.notifyAll(); // ebredve hagyjuk
		}
		if (this.FDBWriteThread != null) {
			try {
				this.FDBWriteThread.interrupt();
				this.FDBWriteThread.join(1000L); // wait 1 sec
			} catch (Exception E) {
				// ignor
			}
			this.FDBWriteThread = null;
		}
	}
	/** {@inheritDoc} */

	public void run() {
		// Prepares one INSERTACT call on the shared connection and reuses it for every queued
		// block.
		CallableStatement Q = null;
		String SQL = "EXECUTE PROCEDURE INSERTACT(?, ?, ?, ?, ?)";
		try {
			Q = this.FConnection.prepareCall(SQL);
		} catch (SQLException E) {
			LogUtil.error("[AxessoDb.prepareCall]: " + E.getMessage());
			this.FDBWriteThread = null;
			return;
		}
		Thread T = Thread.currentThread();
		// The loop runs only while this thread is the registered writer, so setting FDBWriteThread
		// to null, as stop does, ends it after the current pass.
		while (this.FDBWriteThread == T) {
			while (!this.FIFO.isEmpty()) {
				try {
					// The head is read, executed and only then removed, so blocks reach the
					// database in arrival order; an SQL error is logged and the block is still
					// dropped.
					ParamBlock PB = (ParamBlock) FIFO.elementAt(0);
					Q.setInt(1, PB.PhysicalAdr);
					Q.setInt(2, PB.SlotId);
					Q.setInt(3, PB.UserId);
					if ((PB.Code != null) && (!PB.Code.equals("")))
						Q.setString(4, PB.Code);
					else
						Q.setNull(4, Types.CHAR);
					if (PB.ActionTime == 0)
						Q.setNull(5, Types.INTEGER);
					else
						Q.setInt(5, PB.ActionTime);
					if (LogUtil.isDebugLevel()) {
						LogUtil.debug("[AxessoDb.run]: Executing SQL statement: EXECUTE PROCEDURE INSERTACT"
								+ PB);
					}
					Q.execute();
				} catch (SQLException E) {
					LogUtil.error("[AxessoDb.run]: " + E.getMessage());
				} catch (Exception E) {
					LogUtil.error("[AxessoDb.run]: " + E.getMessage());
					// Any other failure leaves the head block in the queue and goes on to the
					// keep-alive wait, so that block is retried on the next pass.
					break;
				}
				try {
					this.FIFO.removeElementAt(0);
				} catch (Exception E) {
					// ignor
				}
			} // while
			try {
				synchronized (this.FIFO) {
					// With a KeepAlive of 30 s the writer idles up to 30000 ms; if the queue is
					// still empty afterwards it shuts down and closes the connection.
					this.FIFO.wait(this.FKeepAlive);
				}
			} catch (InterruptedException I) {
				// ignor
			}
			if (this.FIFO.isEmpty())
				break;
		}
		// cleanup, under the lock of processValue, so that it never sees a writer half shut down
		synchronized (this) {
			try {
				// The prepared call is closed only while the connection is open; FConnection is
				// reset in any case, so processValue reconnects for the next value.
				if ((this.FConnection != null) && (!this.FConnection.isClosed())) {
					Q.close();
					this.FConnection.close();
				}
			} catch (SQLException E) {
				LogUtil.error("[AxessoDb.run/close]: " + E.getMessage());
			}
			this.FConnection = null;
			this.FDBWriteThread = null;
		}
	}

	/**
	 * Holds the scene components loaded from the definition file, keyed by name, and runs the
	 * scene lookups on its own connection and daemon thread, separate from the DB writer.
	 */
	class SceneAction extends JEibSimpleComponent implements Runnable,
			UpdateableItem {

		/**
		 * scene-okat definiáló JEIB komponensekem.
		 */
		private Hashtable FSceneNodes = null;

		/**
		 * szál paraméter blokkok FIFO-ja
		 */
		private Vector FSceneFIFO = null;

		/**
		 * asszinkron szál
		 */
		private Thread FSceneThread = null;

		/**
		 * adatbázis kapcsolat.
		 */
		private Connection FSceneConnection = null;

		public SceneAction() {
			this(null, null);
		}

		public SceneAction(String Name) {
			this(Name, null);
		}

		public SceneAction(String Name, JEibComponent Parent) {
			super(Name, Parent);
			this.FSceneConnection = null;
			this.FSceneNodes = new Hashtable();
			this.FSceneFIFO = new Vector();
		}
		/** {@inheritDoc} */

		public void initialize(Object API) {
			try {
				for (Iterator I = this.FSceneNodes.values().iterator(); I.hasNext();) {
					JEibComponent JC = (JEibComponent) I.next();
					JC.initialize(API);
				}
			} catch (Exception E) {
				LogUtil.alert("[AxessoDb.SceneAction]: " + E.getMessage());
			}
		}
		/** {@inheritDoc} */

		public void connectTo(String ID, JEibEventSource PE) {
			// Only sources connected under the INT id are kept, keyed by their name, which run
			// matches against the OBJECT column of SCENE_VIEW.
			if ((PE != null) && ("INT".equalsIgnoreCase(ID))) {
				this.FSceneNodes.put(PE.getName(), PE);
			}
		}
		/** {@inheritDoc} */

		public boolean acceptToken(String Identifier, int CompilerState) {
			return false;
		}
		/** {@inheritDoc} */

		public void handleToken(String Text, Properties Tag) {
			// unused
		}
		/** {@inheritDoc} */

		public void addPrivateNode(Properties NodeInfo, String NodeType) {
			// unused
		}
		/** {@inheritDoc} */

		public void setProperties(Properties Config) {
			try {
				// Without an AxessoDb.scenes setting, the file scenes.def is loaded from the tasks
				// folder under jeib.home; any error is swallowed.
				String SceneFile = Config.getProperty("AxessoDb.scenes", "scenes.def");
				if ((SceneFile != null) && (SceneFile.length() > 0)) {
					updateItem(JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + SceneFile, 0);
				}
			} catch (Exception E) {
				// ignor
			}
		}
		/** {@inheritDoc} */

		public synchronized void updateItem(String File, int ItemType) {
			// Nulling the thread field and waking it makes a running scene thread leave its loop;
			// the queue and the known scene nodes are dropped before the file is loaded again.
			synchronized (this.FSceneFIFO) {
				this.FSceneThread = null;
				this.FSceneFIFO.clear();
				this.FSceneFIFO.notifyAll(); // ébredve hagyjuk
			}
			this.FSceneNodes.clear();
			// töltsünk be egy template-et

			File F = new File(File);
			if (F.exists()) {
				// Type 0 loads the file as a definition under the INT id; type 1 loads it as a
				// design and initializes its components at once only if initComponents has already
				// run.
				if (ItemType == 0) {
					JEibDesign.getInstance().loadDefinition(this, "INT", null, F.getAbsolutePath());
				} else if (ItemType == 1) {
					JEibDesign.loadFromFile(this, F.getAbsolutePath());
					if (FInitialized) {
						initialize(JEibDesign.CBClient);
					}
				}
			}
		}

		/**
		 * Synchronized with the cleanup block of run, so a request never lands between a thread's
		 * exit and the clearing of its connection; the lookup itself runs later on the scene
		 * thread.
		 */
		public synchronized void activateSceneOf(int USR, int PID) {
			if (this.FSceneConnection == null) {
				try {
					this.FSceneConnection = DriverManager.getConnection(
							FDatabase, FUserName, FPassword);
				} catch (SQLException E) {

					LogUtil.error("[AxessoDb.activateSceneOf]: "
							+ E.getMessage());
					return;
				}
			}
			synchronized (this.FSceneFIFO) {
				if (LogUtil.isDebugLevel()) {
					LogUtil.error("[AxessoDb.activateSceneOf]: Queueing scene action.");
				}

				this.FSceneFIFO
						.addElement(new SceneParams(USR, PID));
				this.FSceneFIFO.notifyAll();
			}
			if (this.FSceneThread == null) {
				if (LogUtil.isDebugLevel()) {
					LogUtil.error("[AxessoDb.activateSceneOf]: Starting scene action thread.");
				}
				this.FSceneThread = new Thread(this);
				this.FSceneThread.setDaemon(true);
				this.FSceneThread.start();
			}

			if (LogUtil.isDebugLevel()) {
				LogUtil.error("[AxessoDb.activateSceneOf]: Scene action thread started.");
			}
		}
		/** {@inheritDoc} */

		public JEibComponent getComponent() {
			return this;
		}
		/** {@inheritDoc} */

		public void run() {

			PreparedStatement PS = null;

			String SQL = "SELECT OBJECT, OBJVALUE FROM SCENE_VIEW WHERE (SCARDUSER_ID = ?) AND (PHYSID = ?)";

			try {
				PS = this.FSceneConnection.prepareStatement(SQL);
				if (LogUtil.isDebugLevel()) {
					LogUtil.debug("[AxessoDb.SceneAction.run]: Executing SQL:"
							+ SQL);
				}
			} catch (SQLException E) {
				LogUtil.alert("[AxessoDb.prepareCall]: " + E.getMessage());
				this.FSceneThread = null;
				return;
			}
			Thread T = Thread.currentThread();
			// Same pattern as the DB writer: the head entry is removed after its query, an SQL
			// error drops it, and any other error keeps it for a retry after the wait.
			while (this.FSceneThread == T) {
				while (!this.FSceneFIFO.isEmpty()) {
					try {
						SceneParams SP = (SceneParams) this.FSceneFIFO.elementAt(0);

						PS.setInt(1, SP.UserId);
						PS.setInt(2, SP.PhysicalAdr);
						ResultSet RSet = PS.executeQuery();
						while (RSet.next()) {
							// Rows that name an unknown component or carry an empty value are
							// skipped; each other row sends its value as a string event to that
							// component.
							JEibComponent JC = (JEibComponent) FSceneNodes.get( RSet.getString("OBJECT"));
							JEibString JR = new JEibString(RSet.getString("OBJVALUE"));
							if (JC != null && JR != null
									&& JR.toString().length() > 0) {
								JC.processEvent(new JEibEvent(this, JR));
							}
						}

						RSet.close();

					} catch (SQLException E) {
						LogUtil.error("[AxessoDb.SceneAction.run]: " + E.getMessage());
					} catch (Exception E) {
						LogUtil.alert("[AxessoDb.SceneAction.run]: " + E.getMessage());
						break;
					}
					try {
						this.FSceneFIFO.removeElementAt(0);
					} catch (Exception E) {
						// ignor
					}
				} // while
				try {
					synchronized (this.FSceneFIFO) {
						// The scene thread idles for 60 s after the queue drains, and shuts down
						// and closes its connection if nothing has arrived by then.
						FSceneFIFO.wait(60L * 1000L);
					}
				} catch (InterruptedException I) {
					// ignor
				}
				if (this.FSceneFIFO.isEmpty())
					break;
			}
			// cleanup, under the lock of activateSceneOf, so that it never sees a thread half shut down
			synchronized (this) {
				try {
					if ((this.FSceneConnection != null)
							&& (!this.FSceneConnection.isClosed())) {
						PS.close();
						this.FSceneConnection.close();
					}
				} catch (SQLException E) {
					LogUtil.warning("[AxessoDb.run/close]: " + E.getMessage());
				}
				this.FSceneConnection = null;
				this.FSceneThread = null;
			}
		}
	} // internal SceneAction class

	/**
	 * Programs devices from a list of address=value pairs, one at a time, and reports timeouts and
	 * completion through the response virtual node.
	 */
	private static class ProgramDevice implements Runnable {

		private INodeListener LParent = null;
		private INodeAccess LResponse = null;
		private String LItems[] = null;
		private long LTimeout = DEFAULT_TIMEOUT;
		private boolean LSignaled = false;

		public ProgramDevice(INodeListener Owner, long Timeout) {
			this.LTimeout = Timeout;
			INodePool NP = JEibDesign.CBClient.getNodePool();
			this.LParent = Owner;
			this.LResponse = NP.remVirtualNode(null, "__AXESSODB_RESPONSE__", 15, 0);
		}

		public void programItems(String Items) {
			// For example a=5;b=7 gives two items, while a string made only of semicolons splits
			// into an empty array and starts nothing.
			this.LItems = Items.split("\\;");
			if (this.LItems.length > 0) {
				this.LSignaled = false;
				ThreadPool.getInstance().dispatch(this);
			}
		}

		public void notifyListener(String Message) {
			if (this.LResponse != null) {
				this.LResponse.transmitValue(JEibDesign.CBClient, Message);
			}
		}

		/**
		 * Called for each acknowledgement; it releases the wait for the current item in run.
		 */
		public synchronized void requestNext() {
			this.LSignaled = true;
			this.notify(); // ébredve hagyjuk
		}

		public void run() {
			INodePool NP = JEibDesign.CBClient.getNodePool();
			for (int I = 0; I < LItems.length; I++) {
				try {
					String[] VA = LItems[I].split("\\=");
					// Items without exactly one equals sign, or with an empty address or value,
					// are skipped without waiting or reporting.
					if (VA.length == 2) {
						String NAdr = VA[0].trim();
						String NVal = VA[1].trim();
						if ( (NAdr.length() > 0) && (NVal.length() > 0) ) {
							INodeAccess PrNode = NP.remNode(this.LParent, NAdr, 15, 0, 0);
							PrNode.transmitValue(JEibDesign.CBClient, NVal);
							long Current = System.currentTimeMillis();
							long Final = Current + this.LTimeout;
							synchronized (this) {
								// Polls every 100 ms until acknowledged or the time is used up;
								// Current starts as the clock value, so the loop is entered unless
								// already signaled, and the 1500 ms default allows about 15 polls.
								while ((!this.LSignaled) && (Current > 0)) {
									this.wait(100L);
									Current = Final - System.currentTimeMillis();
								}
							}
							if (!this.LSignaled) {
								this.notifyListener("Timeout (" + NAdr + "): " + NVal);
							}
						}
					}
				} catch (InterruptedException E) {
					LogUtil.debug("[AxessoDb.ProgramDevices]: Wait state interrupted. Skipping to next...");
				} finally {
					// The flag is reset after each item, acknowledged or not, before the next
					// value is sent.
					this.LSignaled = false;
				}
			}
			// FIN. marks the end of the run on the response node, and the X written back to the
			// programming node is ignored by processEvent.
			this.notifyListener("FIN.");
			((AxessoDb) LParent).FProgEvent.transmitValue(JEibDesign.CBClient, "X");
		}
	}
}
