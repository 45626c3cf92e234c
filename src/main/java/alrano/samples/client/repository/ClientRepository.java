/*
 * Local store a client keeps between synchronizations. It holds the task ids and last sync date
 * for each saved search, the tasks keyed by id, per-task user data, and completed tasks waiting to
 * be submitted. ClientRepositorySynchronizer reads the dates, id lists and completed tasks, then
 * writes back tasks, new lists and dates.
 */
package alrano.samples.client.repository;

import com.lombardisoftware.webapi.Task;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public interface ClientRepository {
	// Saved Search
	public Calendar getLastSynchronizationDate(long savedSearchId) throws ClientRepositoryException;
	public List<Long> loadTaskIdsForSavedSearch(long savedSearchId) throws ClientRepositoryException; 
	/**
	 * The list and date given here replace the stored ones for that saved search, so a later sync
	 * starts from them.
	 */
	public void storeTaskIdsForSavedSearch(long savedSearchId, List<Long> taskIds, Calendar synchronizationDate) throws ClientRepositoryException;
	// Tasks
	public Task loadTask(long taskId) throws ClientRepositoryException;
	public Task[] loadTasks(List<Long> taskIds) throws ClientRepositoryException;
	public void storeTask(Task task) throws ClientRepositoryException;
	public void removeTask(long taskId) throws ClientRepositoryException;
	// Task User Datas
	public Object loadTaskUserData(long taskId) throws ClientRepositoryException;
	public void storeTaskUserData(long taskId, Object taskUserData) throws ClientRepositoryException;
	public void removeTaskUserData(long taskId) throws ClientRepositoryException;
	// Completed Tasks
	public Set<Long> loadCompletedTaskIds() throws ClientRepositoryException;
	public CompletedTask loadCompletedTask(long taskId) throws ClientRepositoryException;
	public void storeCompletedTask(CompletedTask completedTask) throws ClientRepositoryException;
	public void removeCompletedTask(long taskId) throws ClientRepositoryException;
}
