/*
 * Runs one synchronization pass between a ClientRepository and the remote WebAPI, usually on its
 * own thread through run. It first submits locally completed tasks, then sends one request for all
 * saved searches and applies the returned adds, updates and removals to the repository. The pass
 * records its results in the id sets and the error field, and it notifies listeners at the end
 * even when it fails.
 */
package alrano.samples.client.repository;

import com.lombardisoftware.webapi.TaskListSyncInput;
import com.lombardisoftware.webapi.TaskListSyncOutput;
import com.lombardisoftware.webapi.TaskSyncAction;
import com.lombardisoftware.webapi.TaskSyncItem;
import com.lombardisoftware.webapi.WebAPI;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientRepositorySynchronizer implements Runnable {

	public static final Logger logger = Logger.getLogger(ClientRepositorySynchronizer.class.getName());
	
	private ClientRepository clientRepository;
	private WebAPI webAPI;
	private Set<Long> savedSearchIds; 
	
	/**
	 * Holds the ids whose completion the server accepted. This set and the added and removed sets
	 * are never cleared, so running the same instance again adds to them.
	 */
	private Set<Long> completedTaskIds = new TreeSet<Long>();
	private Set<Long> addedTaskIds = new HashSet<Long>();
	private Set<Long> removedTaskIds = new HashSet<Long>();
	/**
	 * Set only when synchronize throws, and never reset; listeners read it through getError.
	 */
	private Exception error;
	
	private Set<SynchronizeCompletedListener> synchronizeCompletedListeners;
	
	public ClientRepositorySynchronizer(ClientRepository clientRepository, WebAPI webAPI, Set<Long> savedSearchIds) {
		this.clientRepository = clientRepository;
		this.webAPI = webAPI;
		this.savedSearchIds = savedSearchIds;
	}
	
	public void run() {
		try {	
			synchronize();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "An exception occurred during synchronization with Alrano", ex);
			error = ex;
		}
		// Fired outside the try so that listeners also hear about failed passes. The listeners run
		// on the thread that called run.
		fireSynchronizeCompleted(new SynchronizeCompletedEvent(this, clientRepository, this));
	}

	// Synchronize workflow / views ...

	protected void synchronize() throws RemoteException, ClientRepositoryException {
		// Completions go out before the task lists are requested, so the server already has them
		// when it builds the lists.
		submitCompletedTasks();
		synchronizeTaskLists();
	}

	protected void submitCompletedTasks() throws RemoteException, ClientRepositoryException {
		// iterate over a copy, completed tasks are removed from the repository inside the loop
		for (long taskId : new ArrayList<Long>(clientRepository.loadCompletedTaskIds())) {
			CompletedTask completedTask = clientRepository.loadCompletedTask(taskId);
			// If this returns false, the task stays stored and is retried on the next pass. If it
			// throws, the rest of the loop is skipped.
			if (webAPI.completeTask(completedTask.getTaskId(), completedTask.getOutputs())) {
				clientRepository.removeCompletedTask(completedTask.getTaskId());
				completedTaskIds.add(completedTask.getTaskId());
			}
		}
	}

	protected void synchronizeTaskLists() throws RemoteException, ClientRepositoryException {
		// One input per saved search, all sent in a single call. For a search that was never
		// synchronized, SimpleClientRepository returns null for both the date and the id list.
		TaskListSyncInput[] taskListSyncInputs = new TaskListSyncInput[savedSearchIds.size()];
		int pos = 0;
		for (long savedSearchId : savedSearchIds) {
			Calendar lastSyncDate = clientRepository.getLastSynchronizationDate(savedSearchId);
			List<Long> taskIds = clientRepository.loadTaskIdsForSavedSearch(savedSearchId);

			TaskListSyncInput syncInput = new TaskListSyncInput();
			syncInput.setLastSyncDate(lastSyncDate);
			syncInput.setSavedSearchId(savedSearchId);
			syncInput.setTaskIdSet(convertToString(taskIds));
			syncInput.setTasksFromTaskIdSetOnly(Boolean.FALSE);
			
			taskListSyncInputs[pos++] = syncInput;
		}
		
		TaskListSyncOutput[] taskListSyncOutputs = webAPI.synchronizeTaskLists(taskListSyncInputs);
		for (TaskListSyncOutput syncOutput : taskListSyncOutputs) {
			// Only ADD and UPDATE items go into the new list, which replaces the stored one, so a
			// REMOVE drops the id from that search.
			List<Long> taskIds = new ArrayList<Long>();
			for (TaskSyncItem syncItem : syncOutput.getTaskSyncItems()) {
				if (syncItem.getAction() == TaskSyncAction.ADD || syncItem.getAction() == TaskSyncAction.UPDATE) {
					clientRepository.storeTask(syncItem.getTask());
					taskIds.add(syncItem.getTaskId());
					addedTaskIds.add(syncItem.getTaskId());
				} else if (syncItem.getAction() == TaskSyncAction.REMOVE) {
					removedTaskIds.add(syncItem.getTaskId());
				}
			}
			clientRepository.storeTaskIdsForSavedSearch(syncOutput.getSavedSearchId(), taskIds, syncOutput.getSyncDate());
		}
		// remove tasks that are added and removed at the same time
		removedTaskIds.removeAll(addedTaskIds);
		// and remove them from the repository
		for (long taskId : removedTaskIds) {
			clientRepository.removeTask(taskId);
		}
	}

	// Some Utilities ...
	
	protected String convertToString(Collection<Long> ids) {
		// Joins ids with commas and no spaces, so [3, 5, 8] gives "3,5,8". Null or empty input
		// gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			Iterator<Long> it = ids.iterator();
			if (it.hasNext()) {
				sb.append(it.next());
				while (it.hasNext()) {
					sb.append(',');
					sb.append(it.next());
				}
			}
		}
		return sb.toString();
	}
	
	// Getters

	public Set<Long> getCompletedTaskIds() {
		return completedTaskIds;
	}
	
	public Set<Long> getSavedSearchIds() {
		return savedSearchIds;
	}
	
	public Set<Long> getAddedTaskIds() {
		return addedTaskIds;
	}
	
	public Set<Long> getRemovedTaskIds() {
		return removedTaskIds;
	}
	
	public Exception getError() {
		return error;
	}

	// Synchronize Completed Listener - Event Management ...
	
	public void addSynchronizeCompletedListener(SynchronizeCompletedListener listener) {
		// Created on the first add. As a HashSet, it ignores a duplicate listener and calls
		// listeners in no fixed order.
		if (synchronizeCompletedListeners == null)
			synchronizeCompletedListeners = new HashSet<SynchronizeCompletedListener>();
		synchronizeCompletedListeners.add(listener);
	}

	public void removeSynchronizeCompletedListener(SynchronizeCompletedListener listener) {
		if (synchronizeCompletedListeners != null)
			synchronizeCompletedListeners.remove(listener);
	}

	protected void fireSynchronizeCompleted(SynchronizeCompletedEvent event) {
		if (synchronizeCompletedListeners != null) {
			for (SynchronizeCompletedListener listener : synchronizeCompletedListeners)
				listener.synchronizeCompleted(event);
		}
	}
	
}
