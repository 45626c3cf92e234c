/*
 * Runs two synchronizations of an in-memory repository against the Web API that WebAPIFactory
 * builds. The saved-search ids from the arguments are shared by both runs. Between the runs, main
 * queues a completed task with a decision output for the first task stored under the first saved
 * search. That completion stays local until the second run submits it. Each run gets a fresh
 * synchronizer with a fresh SynchronizeExample listener, which prints that run's outcome and the
 * stored task lists.
 */
package alrano.samples.example;

import alrano.samples.client.ClientUtilities;
import alrano.samples.client.WebAPIFactory;
import alrano.samples.client.repository.ClientRepository;
import alrano.samples.client.repository.ClientRepositoryException;
import alrano.samples.client.repository.ClientRepositorySynchronizer;
import alrano.samples.client.repository.CompletedTask;
import alrano.samples.client.repository.SimpleClientRepository;
import alrano.samples.client.repository.SynchronizeCompletedEvent;
import alrano.samples.client.repository.SynchronizeCompletedListener;

import com.lombardisoftware.webapi.Task;
import com.lombardisoftware.webapi.Variable;
import com.lombardisoftware.webapi.WebAPI;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Synchronizes a local repository with the Web API named in WebAPIFactory.properties for the
 * saved-search ids given as arguments, completes the first task it got, and synchronizes again.
 */
public class SynchronizeExample implements SynchronizeCompletedListener {

  public static void main(String[] args) throws Exception {
    Set<Long> savedSearchIds = new LinkedHashSet<Long>();
    for (String arg : args) {
      // Long.valueOf throws NumberFormatException on a non-numeric argument. The LinkedHashSet
      // keeps argument order and drops repeats, so iterator().next() below yields the first id
      // given, and at least one id is needed.
      savedSearchIds.add(Long.valueOf(arg));
    }
    WebAPI webAPI = WebAPIFactory.newInstance().newWebAPI();
    ClientRepository repository = new SimpleClientRepository();

    synchronize(repository, webAPI, savedSearchIds);

    List<Long> taskIds = repository.loadTaskIdsForSavedSearch(savedSearchIds.iterator().next());
    // No task list, or an empty one, for that saved search leaves nothing to complete, so the
    // program ends after the first run.
    if (taskIds == null || taskIds.isEmpty()) {
      return;
    }
    CompletedTask completedTask = new CompletedTask();
    completedTask.setTaskId(taskIds.get(0));
    // The output value is XML wrapped as a ComplexValue; malformed XML would make toComplexValue
    // throw and end main.
    Variable decision = new Variable("decision",
        ClientUtilities.toComplexValue("<decision approved=\"true\">Looks fine</decision>"));
    completedTask.setOutputs(new Variable[] {decision});
    // Storing the completion only queues it in the repository; the server learns of it through the
    // next synchronize call.
    repository.storeCompletedTask(completedTask);

    synchronize(repository, webAPI, savedSearchIds);
  }

  private static void synchronize(ClientRepository repository, WebAPI webAPI,
      Set<Long> savedSearchIds) {
    // Each run builds its own synchronizer and registers a new listener before run(), so every
    // listener reports exactly one run.
    ClientRepositorySynchronizer synchronizer =
        new ClientRepositorySynchronizer(repository, webAPI, savedSearchIds);
    synchronizer.addSynchronizeCompletedListener(new SynchronizeExample());
    synchronizer.run();
  }

  /**
   * A null getError() counts as success. The id sets are printed either way, then the repository's
   * current lists for each synchronized saved search.
   */
  public void synchronizeCompleted(SynchronizeCompletedEvent event) {
    ClientRepositorySynchronizer synchronizer = event.getSynchronizer();
    System.out.println("Synchronization " + (synchronizer.getError() == null ? "succeeded"
        : "failed: " + synchronizer.getError()));
    System.out.println("  completed: " + synchronizer.getCompletedTaskIds());
    System.out.println("  added:     " + synchronizer.getAddedTaskIds());
    System.out.println("  removed:   " + synchronizer.getRemovedTaskIds());
    try {
      for (long savedSearchId : synchronizer.getSavedSearchIds()) {
        System.out.println("  saved search " + savedSearchId + ":");
        List<Long> taskIds = event.getRepository().loadTaskIdsForSavedSearch(savedSearchId);
        // A saved search with no stored list gives null and prints only its header.
        if (taskIds != null) {
          for (Task task : event.getRepository().loadTasks(taskIds)) {
            System.out.println("    " + task.getId() + " " + task.getSubject());
          }
        }
      }
    } catch (ClientRepositoryException e) {
      System.out.println("  repository error: " + e);
    }
  }
}
