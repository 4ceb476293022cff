/*
 * Tests drive AxessoDb the way its host does, against a Firebird database whose ACTS and SCENES
 * tables are emptied before each test. start hands the handler its properties, an owner and the
 * daemon. The other helpers then feed it telegrams, poll ACTS until the background writer has
 * stored the expected rows, seed SCENES, or write a programming string and collect the answers.
 * Bus nodes all come from the daemon's pool, so a test and the handler reach the same node object
 * through the same name.
 */
package models.db;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.EIBValue;
import jeib.core.api.client.INodeAccess;
import jeib.util.CalendarEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the host's part against the real AXESSODB database (see README). Every test starts behind
 * the licence request, which the host's stand-in refuses.
 */
public class AxessoDbTest {

	private ClientDaemon Daemon = null;
	private AxessoDb Handler = null;
	private JEibComponent Owner = null;
	/**
	 * Set by the owner's overridden disconnect, so a test can see the licence refusal.
	 */
	private boolean Disconnected = false;
	private Connection Db = null;

	@Before
	public void setUp() throws Exception {
		Db = DriverManager.getConnection("jdbc:firebirdsql:localhost:AXESSODB", "SYSDBA", "masterkey");
		// Emptying both tables means each test sees only the rows it caused, and rows() can count
		// from zero.
		Db.createStatement().execute("DELETE FROM ACTS");
		Db.createStatement().execute("DELETE FROM SCENES");
		Daemon = new ClientDaemon();
		JEibDesign.CBClient = Daemon;
	}

	@After
	public void tearDown() throws Exception {
		// Handler is still null when setUp failed before a test reached start.
		if (Handler != null)
			Handler.stop();
		Db.close();
	}

	/** initHandler and initComponents as the host calls them; Props are key, value pairs. */
	private void start(String... Props) {
		Properties P = new Properties();
		// Props must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// here.
		for (int I = 0; I < Props.length; I += 2)
			P.setProperty(Props[I], Props[I + 1]);
		Owner = new JEibComponent("Owner", null) {
			public void disconnect() {
				Disconnected = true;
			}
		};
		Handler = new AxessoDb();
		Handler.initHandler(Owner, "AxessoDb", P);
		Handler.initComponents(Daemon);
	}

	private INodeAccess node(String Name) {
		// The pool keeps one node per name, so repeated calls with one name return the same
		// object.
		return Daemon.getNodePool().remVirtualNode(null, Name, 15);
	}

	/** A port node updated just now. */
	private INodeAccess freshNode() {
		INodeAccess Fresh = node("fresh");
		// Setting any value stamps the node's update time with the current time. A node never
		// written keeps update time 0.
		Fresh.transmitValue(Daemon, "telegram");
		return Fresh;
	}

	/** A 14-byte telegram through a port on the given node. */
	private void send(int Code, int PID, int SLOT, int USR, INodeAccess PortNode) {
		// Layout: byte 0 code, bytes 1–2 PID, bytes 3–4 SLOT, bytes 10–13 USR, all big-endian;
		// bytes 5–9 stay zero.
		byte[] B = ByteBuffer.allocate(14).put((byte) Code).putShort((short) PID).putShort((short) SLOT)
				.putInt(10, USR).array();
		Handler.processValue(new JEibPort("port", PortNode), new EIBValue(B), 0);
	}

	/** What ACTTIME holds for a port node's update time. */
	private static String actTime(INodeAccess PortNode) {
		// Local seconds of the update time; a result of 0 gives "null", matching how rows() prints
		// a SQL NULL through getObject.
		int T = (int) (CalendarEx.getLocalMillis(PortNode.getUpdateTime()) / 1000L);
		return T == 0 ? "null" : String.valueOf(T);
	}

	private static void await(Callable<Boolean> Condition) throws Exception {
		// Up to 100 polls 50 ms apart, about 5 s, then one final check that fails the test if the
		// condition still does not hold.
		for (int I = 0; I < 100 && !Condition.call(); I++)
			Thread.sleep(50);
		assertTrue("condition not met in 5 s", Condition.call());
	}

	/** Waits for Count rows of ACTS and returns them, in the order stored. */
	private List<String> rows(int Count) throws Exception {
		List<String> Rows = new ArrayList<String>();
		await(() -> {
			// Cleared on each poll so a retry does not append rows twice; rows beyond Count are
			// returned too.
			Rows.clear();
			ResultSet RS = Db.createStatement().executeQuery(
					"SELECT PHYSID, SLOTID, SCARDUSER_ID, CODE, ACTTIME FROM ACTS ORDER BY ID");
			while (RS.next())
				Rows.add(RS.getInt(1) + "," + RS.getInt(2) + "," + RS.getInt(3) + "," + RS.getString(4) + ","
						+ RS.getObject(5));
			return Rows.size() >= Count;
		});
		return Rows;
	}

	private void scene(int USR, int PID, String Object, String Value) throws Exception {
		// Values are positional: user, PID, scene object, value, in the table's column order.
		PreparedStatement PS = Db.prepareStatement("INSERT INTO SCENES VALUES (?, ?, ?, ?)");
		PS.setInt(1, USR);
		PS.setInt(2, PID);
		PS.setString(3, Object);
		PS.setString(4, Value);
		PS.execute();
	}

	/** Writes Items to the programming node; returns what came on the response node up to FIN. */
	private List<String> program(String Items) throws Exception {
		List<String> Responses = new CopyOnWriteArrayList<String>();
		// The listener is registered before the write so no response is missed; the list is
		// copy-on-write because the handler appends while the test reads.
		Daemon.getNodePool().remVirtualNode(N -> Responses.add(N.getValue().toString()),
				"__AXESSODB_RESPONSE__", 15, 0);
		node("__AXESSODB_DEVICES__").transmitValue(Daemon, Items);
		// Done only when FIN. has arrived and the programming node has been set to X.
		await(() -> Responses.contains("FIN.") && "X".equals(node("__AXESSODB_DEVICES__").getValue()));
		return Responses;
	}

	/** A queue that, once armed, wakes its idle thread and gives it 500 ms to shut down before it takes a value. */
	private static class ShutdownRace extends Vector {
		boolean Armed = false;

		/**
		 * Once armed, notifyAll wakes the idle thread waiting on this vector; wait(500) then
		 * releases the monitor so that thread can run its shutdown before the element is added.
		 */
		public synchronized void addElement(Object E) {
			if (Armed) {
				notifyAll();
				try {
					wait(500);
				} catch (InterruptedException I) {
				}
			}
			super.addElement(E);
		}
	}

	private static Field sceneField(String Name) throws Exception {
		// Reflection reaches SceneAction's fields, which tests cannot access directly.
		Field F = AxessoDb.SceneAction.class.getDeclaredField(Name);
		F.setAccessible(true);
		return F;
	}

	@Test
	public void licenceRefusalDisconnectsAndDisablesOwner() {
		start();
		assertTrue(Disconnected);
		assertFalse(Owner.isEnabled());
	}

	@Test
	public void configurationComesFromComponentThenGlobalThenDefaults() throws Exception {
		JEibProperties.getInstance().setProperty(AxessoDb.PROP_DBUSER, "GLOBALUSER");
		JEibProperties.getInstance().setProperty(AxessoDb.PROP_DBPWD, "GLOBALPWD");
		try {
			// The component's empty password must win over the global one, the user must come from
			// the global set, and the database from the default; the finally block removes the
			// globals so later tests do not see them.
			start(AxessoDb.PROP_DBPWD, "", AxessoDb.PROP_KEEPALIVE, "2", "timeout", "200");
		} finally {
			JEibProperties.getInstance().remove(AxessoDb.PROP_DBUSER);
			JEibProperties.getInstance().remove(AxessoDb.PROP_DBPWD);
		}
		assertEquals("jdbc:firebirdsql:localhost:AXESSODB", Handler.FDatabase);
		assertEquals("GLOBALUSER", Handler.FUserName);
		assertEquals("", Handler.FPassword);
		// The keep-alive of "2" is read as seconds: 2000 ms.
		assertEquals(2000, Handler.FKeepAlive);
		// a timeout below 300 ms falls back to 1500 ms
		long Started = System.currentTimeMillis();
		// No device answers 1/2/5, so programming waits the full timeout; 1400 leaves margin below
		// the 1500 ms fallback.
		program("1/2/5=1");
		assertTrue(System.currentTimeMillis() - Started >= 1400L);
	}

	@Test
	public void eventsAreStoredInOrder() throws Exception {
		start(AxessoDb.PROP_KEEPALIVE, "1");
		INodeAccess Fresh = freshNode();
		INodeAccess Never = node("never");
		// The top bit of USR is set, but 42 is expected; PID 0xFFFF must come out as 65535, not
		// -1.
		send(2, 5, 3, 42 | 0x80000000, Fresh);
		send(6, 0xFFFF, 4, 43, Fresh);
		// Code 7 is expected to store a null CODE, while codes 2 and 6 store A.
		send(7, 6, 5, 44, Never);
		assertEquals(Arrays.asList("5,3,42,A," + actTime(Fresh), "65535,4,43,A," + actTime(Fresh),
				"6,5,44,null," + actTime(Never)), rows(3));
	}

	@Test
	public void shortBufferStoresFieldsReadSoFar() throws Exception {
		start();
		INodeAccess Fresh = freshNode();
		// Five bytes hold code, PID and SLOT only: USR is expected as 0, and ACTTIME as the value
		// for an unset time.
		Handler.processValue(new JEibPort("port", Fresh), new EIBValue(new byte[] { 2, 0, 5, 0, 3 }), 0);
		assertEquals(Arrays.asList("5,3,0,A," + actTime(node("never"))), rows(1));
	}

	@Test
	public void writerReopensAfterKeepAlive() throws Exception {
		start(AxessoDb.PROP_KEEPALIVE, "1");
		send(2, 1, 1, 1, node("never"));
		rows(1);
		// After the 1 s keep-alive the writer drops its connection and thread; the next event must
		// open them again.
		await(() -> Handler.FConnection == null && Handler.FDBWriteThread == null);
		send(2, 2, 2, 2, node("never"));
		assertEquals(2, rows(2).size());
	}

	@Test
	public void stopEndsWriterAndClosesConnection() throws Exception {
		start();
		send(2, 1, 1, 1, node("never"));
		rows(1);
		// Both are captured before stop, since the handler's fields are not relied on afterwards.
		Connection C = Handler.FConnection;
		Thread T = Handler.FDBWriteThread;
		Handler.stop();
		assertFalse(T.isAlive());
		assertTrue(C.isClosed());
	}

	@Test
	public void valueDuringWriterShutdownKeepsTheWriterWorking() throws Exception {
		ShutdownRace Queue = new ShutdownRace();
		start();
		// The queue is swapped in after start, before the first event starts the writer.
		Handler.FIFO = Queue;
		send(2, 1, 1, 1, node("never"));
		rows(1);
		Queue.Armed = true;
		// This add races the idle writer's shutdown; the third event must still reach the table.
		send(2, 2, 2, 2, node("never"));
		Queue.Armed = false;
		await(() -> Handler.FDBWriteThread == null);
		send(2, 3, 3, 3, node("never"));
		assertEquals(3, rows(3).size());
	}

	@Test
	public void freshCodeOneFiresScenes() throws Exception {
		scene(42, 5, "1/1/1", "ON");
		scene(42, 5, "1/1/2", "50");
		scene(42, 5, "9/9/9", "ON"); // no such component
		scene(42, 5, "1/1/3", ""); // empty value
		scene(43, 5, "1/1/3", "OTHER USER");
		start();
		INodeAccess Fresh = freshNode();
		send(1, 5, 0, 42, Fresh);
		await(() -> "ON".equals(node("1/1/1").getValue().toString())
				&& "50".equals(node("1/1/2").getValue().toString()));
		// Gives any wrong scene time to land before checking that 1/1/3 and 9/9/9 were never
		// updated.
		Thread.sleep(300);
		assertEquals(0L, node("1/1/3").getUpdateTime());
		assertEquals(0L, node("9/9/9").getUpdateTime());
	}

	@Test
	public void sceneDuringSceneThreadShutdownKeepsScenesWorking() throws Exception {
		scene(42, 5, "1/1/1", "ON");
		start();
		ShutdownRace Queue = new ShutdownRace();
		sceneField("FSceneFIFO").set(Handler.FSceneActions, Queue);
		send(1, 5, 0, 42, freshNode());
		await(() -> "ON".equals(node("1/1/1").getValue().toString()));
		Queue.Armed = true;
		send(1, 5, 0, 42, freshNode());
		Queue.Armed = false;
		await(() -> sceneField("FSceneThread").get(Handler.FSceneActions) == null);
		// Resetting to OFF makes the final ON prove that a new scene thread ran.
		node("1/1/1").transmitValue(Daemon, "OFF");
		send(1, 5, 0, 42, freshNode());
		await(() -> "ON".equals(node("1/1/1").getValue().toString()));
	}

	@Test
	public void staleOrOtherCodeFiresNothingButIsLogged() throws Exception {
		scene(42, 5, "1/1/1", "ON");
		start(AxessoDb.PROP_KEEPALIVE, "1");
		INodeAccess Fresh = freshNode();
		// Code 2 is not a scene code; the next code 1 comes through a port node never updated.
		send(2, 5, 0, 42, Fresh);
		send(1, 5, 0, 42, node("never"));
		// Waiting past the 1 s keep-alive makes the earlier fresh node stale for the last code 1.
		Thread.sleep(1300);
		send(1, 5, 0, 42, Fresh);
		// All three events are logged even though none fires a scene.
		rows(3);
		Thread.sleep(500);
		assertEquals(0L, node("1/1/1").getUpdateTime());
	}

	@Test
	public void reloadOfFullFileSendsScenesToNewComponents() throws Exception {
		scene(42, 5, "1/1/1", "ON");
		scene(42, 5, "2/2/2", "ON");
		start();
		File Def = File.createTempFile("scenes", ".def");
		Def.deleteOnExit();
		Files.write(Def.toPath(), "2/2/2\n".getBytes());
		// Item type 1 reloads the scene components from the file, which now lists only 2/2/2.
		Handler.FSceneActions.updateItem(Def.getPath(), 1);
		INodeAccess Fresh = freshNode();
		send(1, 5, 0, 42, Fresh);
		await(() -> "ON".equals(node("2/2/2").getValue().toString()));
		Thread.sleep(300);
		assertEquals(0L, node("1/1/1").getUpdateTime());
	}

	@Test
	public void devicesAreProgrammedAndUnansweredOnesTimeOut() throws Exception {
		start("timeout", "300");
		// the device 1/2/3 answers each write with action 10
		Daemon.getNodePool().remNode(N -> {
			// Answering only action 0, the handler's write, keeps the answer (action 10) from
			// triggering itself again.
			if (N.getEibAction() == 0)
				N.receive(N.getValue(), 10);
		}, "1/2/3", 15, 0, 0);
		List<String> Written = new CopyOnWriteArrayList<String>();
		Daemon.getNodePool().remVirtualNode(N -> Written.add(N.getValue().toString()), "__AXESSODB_DEVICES__", 15);
		List<String> Responses = program("1/2/3=5;bad;1/2/4=6");
		Thread.sleep(300);
		assertEquals("5", node("1/2/3").getValue());
		assertEquals("6", node("1/2/4").getValue());
		// Only the unanswered 1/2/4 times out, and "bad" without = yields no response at all.
		assertEquals(Arrays.asList("Timeout (1/2/4): 6", "FIN."), Responses);
		// The programming node receives the item string, then X once the handler has finished.
		assertEquals(Arrays.asList("1/2/3=5;bad;1/2/4=6", "X"), Written);
	}

	@Test
	public void malformedEntriesAreSkipped() throws Exception {
		start("timeout", "300");
		// An empty address, an empty value, two = signs and a blank address and value each count
		// as malformed.
		assertEquals(Arrays.asList("FIN."), program("=5;1/2/5=;1/2/6=7=8; = "));
		assertEquals(0L, node("1/2/5").getUpdateTime());
		assertEquals(0L, node("1/2/6").getUpdateTime());
	}
}
