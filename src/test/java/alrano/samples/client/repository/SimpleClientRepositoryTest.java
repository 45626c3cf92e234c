/*
 * Tests SimpleClientRepository's in-memory storage. Tasks are replaced by id, and loadTasks
 * returns them in the order of the id list. User data is kept apart from task records. Completed
 * tasks are keyed by task id.
 */
package alrano.samples.client.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lombardisoftware.webapi.Task;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

public class SimpleClientRepositoryTest {

	@Test
	public void storesByIdAndLoadsInListOrder() throws Exception {
		ClientRepository repository = new SimpleClientRepository();
		repository.storeTask(new Task(1, "old"));
		repository.storeTask(new Task(2, "two"));
		repository.storeTask(new Task(1, "new"));
		// Unknown id 3 leaves a null at index 1, between the two known tasks.
		Task[] tasks = repository.loadTasks(Arrays.asList(2L, 3L, 1L));
		assertEquals("two", tasks[0].getSubject());
		assertNull(tasks[1]);
		assertEquals("new", tasks[2].getSubject());

		repository.storeTaskUserData(1, "note");
		// Removing the task record leaves its user data in place.
		repository.removeTask(1);
		assertNull(repository.loadTask(1));
		assertEquals("note", repository.loadTaskUserData(1));
		repository.removeTaskUserData(1);
		assertNull(repository.loadTaskUserData(1));

		CompletedTask first = new CompletedTask();
		first.setTaskId(5);
		CompletedTask second = new CompletedTask();
		second.setTaskId(5);
		repository.storeCompletedTask(first);
		// The second completion for id 5 replaces the first, and the stored object itself is
		// returned.
		repository.storeCompletedTask(second);
		assertEquals(Set.of(5L), repository.loadCompletedTaskIds());
		assertSame(second, repository.loadCompletedTask(5));
	}
}
