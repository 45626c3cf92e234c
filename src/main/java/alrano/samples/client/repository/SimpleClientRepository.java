/*
 * Keeps all repository data in in-memory maps keyed by id, with no checks. Loading an unknown id
 * returns null, and storing an existing id overwrites it. The repository is Serializable, so it
 * can be saved as one object, provided the values stored in it serialize too.
 */
package alrano.samples.client.repository;

import com.lombardisoftware.webapi.Task;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SimpleClientRepository implements ClientRepository, Serializable {
	
	private Map<Long, Calendar> savedSearchSyncDates = new TreeMap<Long, Calendar>();
	private Map<Long, List<Long>> savedSearchTaskIds = new TreeMap<Long, List<Long>>();
	
	private Map<Long, Task>  tasks = new HashMap<Long, Task>();
	private Map<Long, Object>  taskUserDatas = new TreeMap<Long, Object>();
	
	private Map<Long, CompletedTask> completedTasks = new TreeMap<Long, CompletedTask>();

	// Saved Search
	
	public Calendar getLastSynchronizationDate(long savedSearchId)
			throws ClientRepositoryException {
		return savedSearchSyncDates.get(savedSearchId);
	}

	public CompletedTask loadCompletedTask(long taskId)
			throws ClientRepositoryException {
		return completedTasks.get(taskId);
	}

	public Set<Long> loadCompletedTaskIds() throws ClientRepositoryException {
		// Returns the live key view of the map, not a copy, so removing a completed task changes
		// it. This is why the synchronizer iterates over a copy.
		return completedTasks.keySet();
	}

	public Task loadTask(long taskId) throws ClientRepositoryException {
		
		return tasks.get(taskId);
	}

	public Task[] loadTasks(List<Long> taskIds) throws ClientRepositoryException {
		// Each result entry matches taskIds at the same index, and an id with no stored task gives
		// a null entry.
		Task[] tasks = new Task[taskIds.size()];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = loadTask(taskIds.get(i));
		}
		return tasks;
	}

	public List<Long> loadTaskIdsForSavedSearch(long savedSearchId)
			throws ClientRepositoryException {
		return savedSearchTaskIds.get(savedSearchId);
	}

	public Object loadTaskUserData(long taskId) throws ClientRepositoryException {
		return taskUserDatas.get(taskId);
	}

	public void removeCompletedTask(long taskId)
			throws ClientRepositoryException {
		completedTasks.remove(taskId);
	}

	public void removeTask(long taskId) throws ClientRepositoryException {
		tasks.remove(taskId);
	}

	public void removeTaskUserData(long taskId) throws ClientRepositoryException {
		taskUserDatas.remove(taskId);
	}

	public void storeCompletedTask(CompletedTask completedTask)
			throws ClientRepositoryException {
		completedTasks.put(completedTask.getTaskId(), completedTask);
	}

	public void storeTask(Task task) throws ClientRepositoryException {
		// Keyed by the task's own id, so storing a task with the same id replaces the earlier one.
		tasks.put(task.getId(), task);
	}

	public void storeTaskIdsForSavedSearch(long savedSearchId,
			List<Long> taskIds, Calendar synchronizationDate)
			throws ClientRepositoryException {
		// Keeps the given list object itself, so later changes to that list show in the
		// repository.
		savedSearchTaskIds.put(savedSearchId, taskIds);
		savedSearchSyncDates.put(savedSearchId, synchronizationDate);
	}

	public void storeTaskUserData(long taskId, Object taskUserData)
			throws ClientRepositoryException {
		taskUserDatas.put(taskId, taskUserData);
	}

}
