/*
 * Tests ClientRepositorySynchronizer twice: once against StandInWebAPI served over local HTTP, and
 * once against a port where nothing listens. Each test seeds a SimpleClientRepository, runs a
 * synchronizer and then checks three things. These are the repository contents, the synchronizer's
 * completed, added and removed id sets, and the events the listener recorded.
 */
package alrano.samples.client.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import alrano.samples.client.ClientUtilities;
import alrano.samples.client.WebAPIFactory;
import alrano.samples.stubs.StandInWebAPI;

import com.lombardisoftware.webapi.Task;
import com.lombardisoftware.webapi.Variable;
import com.lombardisoftware.webapi.WebAPI;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Test;

public class ClientRepositorySynchronizerTest {

	/**
	 * Holds every completion event of the current test; JUnit makes a new instance per test
	 * method, so the list starts empty.
	 */
	private final List<SynchronizeCompletedEvent> events = new ArrayList<SynchronizeCompletedEvent>();

	/**
	 * Port 0 lets the system pick a free port; the socket closes before returning, leaving the
	 * port unbound for the server or, in the failure test, for nobody.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Only the endpoint and the session flag are set; the factory is built from these properties
	 * alone.
	 */
	private static WebAPI webAPI(int port) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("javax.xml.rpc.service.endpoint.address",
				"http://localhost:" + port + "/axis/services/WebAPISoap");
		properties.setProperty("javax.xml.rpc.session.maintain", "true");
		return WebAPIFactory.newInstance(properties).newWebAPI();
	}

	private static CompletedTask completed(long taskId) throws Exception {
		CompletedTask completedTask = new CompletedTask();
		completedTask.setTaskId(taskId);
		// The outputs mix a ComplexValue and a plain string, so both value kinds are sent.
		completedTask.setOutputs(new Variable[] {new Variable("decision",
				ClientUtilities.toComplexValue("<decision approved=\"true\"/>")),
				new Variable("comment", "done")});
		return completedTask;
	}

	private ClientRepositorySynchronizer synchronizer(ClientRepository repository, WebAPI webAPI,
			Long... savedSearchIds) {
		ClientRepositorySynchronizer synchronizer = new ClientRepositorySynchronizer(repository,
				webAPI, new TreeSet<Long>(Arrays.asList(savedSearchIds)));
		synchronizer.addSynchronizeCompletedListener(events::add);
		return synchronizer;
	}

	@Test
	public void synchronizesCompletedTasksAndTaskLists() throws Exception {
		int port = freePort();
		SimpleAxisServer server = StandInWebAPI.start(port, new File(System.getProperty("basedir"), "stubs/tasks.txt"));
		try {
			ClientRepository repository = new SimpleClientRepository();
			// Task 999 is listed locally but expected to be gone on the server. Completions for
			// 103 and 555 are queued before the run.
			repository.storeTask(new Task(999, "gone on the server"));
			repository.storeTaskIdsForSavedSearch(1, new ArrayList<Long>(Arrays.asList(101L, 999L)), null);
			repository.storeCompletedTask(completed(103));
			repository.storeCompletedTask(completed(555));

			ClientRepositorySynchronizer synchronizer = synchronizer(repository, webAPI(port), 1L, 2L);
			synchronizer.run();

			assertNull(synchronizer.getError());
			// The server accepts 103, which leaves the queue. It refuses 555, which stays queued.
			assertEquals(Set.of(103L), synchronizer.getCompletedTaskIds());
			assertEquals(Set.of(555L), repository.loadCompletedTaskIds());
			assertEquals(Arrays.asList(101L, 102L), repository.loadTaskIdsForSavedSearch(1));
			assertEquals(Arrays.asList(102L, 104L), repository.loadTaskIdsForSavedSearch(2));
			// Added ids are pooled over both saved searches, so 102 counts once though it is in
			// both lists.
			assertEquals(Set.of(101L, 102L, 104L), synchronizer.getAddedTaskIds());
			assertEquals(Set.of(999L), synchronizer.getRemovedTaskIds());
			// A removed id also loses its stored task record.
			assertNull(repository.loadTask(999));
			assertEquals("Approve invoice 4711", repository.loadTask(102).getSubject());
			assertNotNull(repository.getLastSynchronizationDate(2));
			// One run fires the listener once, with the repository and synchronizer it ran on.
			assertEquals(1, events.size());
			assertSame(repository, events.get(0).getRepository());
			assertSame(synchronizer, events.get(0).getSynchronizer());

			// the refused task is submitted again on the next run, and 103 is no longer on the server
			ClientRepositorySynchronizer next = synchronizer(repository, webAPI(port), 2L);
			next.run();
			// 555 is refused again, so nothing is reported completed and it stays queued.
			assertEquals(Set.of(), next.getCompletedTaskIds());
			assertEquals(Set.of(555L), repository.loadCompletedTaskIds());
			assertEquals(Arrays.asList(102L, 104L), repository.loadTaskIdsForSavedSearch(2));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failureIsReportedToListenerAndKeepsCompletedTasks() throws Exception {
		// No server listens at a fresh free port, so every call of this run fails.
		ClientRepository repository = new SimpleClientRepository();
		repository.storeCompletedTask(completed(101));
		ClientRepositorySynchronizer synchronizer = synchronizer(repository, webAPI(freePort()), 1L);
		synchronizer.run();
		// The failure is recorded on the synchronizer instead of escaping run(). The listener
		// still fires once, the queued completion survives, and no synchronization date is set.
		assertNotNull(synchronizer.getError());
		assertEquals(1, events.size());
		assertEquals(Set.of(101L), repository.loadCompletedTaskIds());
		assertNull(repository.getLastSynchronizationDate(1));
	}
}
