/*
 * STAND-IN: not the workflow server. A small replacement for the two Web API operations that this
 * library calls, served by Axis 1.4's own SimpleAxisServer and deployed with the deploy.wsdd that
 * WSDL2Java's server side makes from WebAPIService.wsdl. Tasks come from a plain data file; there
 * is no sign-in and no credentials check.
 */
package alrano.samples.stubs;

import alrano.samples.client.ClientUtilities;

import com.lombardisoftware.webapi.ComplexValue;
import com.lombardisoftware.webapi.Task;
import com.lombardisoftware.webapi.TaskListSyncInput;
import com.lombardisoftware.webapi.TaskListSyncOutput;
import com.lombardisoftware.webapi.TaskSyncAction;
import com.lombardisoftware.webapi.TaskSyncItem;
import com.lombardisoftware.webapi.Variable;
import com.lombardisoftware.webapi.WebAPI;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.axis.utils.XMLUtils;

public class StandInWebAPI implements WebAPI {

  /** Open tasks of the running stand-in, by id; a completed task leaves this map. */
  private static final Map<Long, Task> openTasks = new TreeMap<Long, Task>();
  /** The saved-search ids each task of the data file belongs to. */
  private static final Map<Long, Set<Long>> savedSearchesOfTask = new TreeMap<Long, Set<Long>>();

  /** Usage: StandInWebAPI PORT TASK_DATA_FILE; runs until stopped. */
  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Stand-in Web API listening on http://localhost:" + args[0]
        + "/axis/services/WebAPISoap");
    Thread.currentThread().join();
  }

  /**
   * Loads the tasks, one a line: task id, comma-separated saved-search ids, subject. Blank lines
   * and lines starting with '#' are skipped.
   */
  public static synchronized SimpleAxisServer start(int port, File taskData) throws Exception {
    openTasks.clear();
    savedSearchesOfTask.clear();
    for (String line : Files.readAllLines(taskData.toPath())) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] fields = line.trim().split("\\s+", 3);
      long id = Long.parseLong(fields[0]);
      openTasks.put(id, new Task(id, fields.length > 2 ? fields[2] : ""));
      savedSearchesOfTask.put(id, parseIds(fields[1]));
    }
    FileProvider config = new FileProvider(
        SimpleAxisServer.class.getResourceAsStream("/org/apache/axis/server/server-config.wsdd"));
    SimpleAxisServer server = new SimpleAxisServer();
    server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    server.setMyConfig(config);
    server.getAxisServer();
    new WSDDDocument(XMLUtils.newDocument(StandInWebAPI.class
        .getResourceAsStream("/com/lombardisoftware/webapi/deploy.wsdd")))
        .deploy(config.getDeployment());
    server.start(true);
    return server;
  }

  private static Set<Long> parseIds(String ids) {
    Set<Long> result = new HashSet<Long>();
    for (String id : ids.split(",")) {
      if (!id.isBlank()) {
        result.add(Long.valueOf(id.trim()));
      }
    }
    return result;
  }

  public boolean completeTask(long taskId, Variable[] outputs) throws RemoteException {
    boolean accepted;
    synchronized (StandInWebAPI.class) {
      accepted = openTasks.remove(taskId) != null;
    }
    StringBuilder line = new StringBuilder("completeTask " + taskId
        + (accepted ? " accepted" : " refused"));
    for (Variable output : outputs == null ? new Variable[0] : outputs) {
      Object value = output.getValue();
      try {
        line.append(' ').append(output.getName()).append('=').append(value instanceof ComplexValue
            ? ClientUtilities.toXMLString((ComplexValue) value) : value);
      } catch (Exception e) {
        throw new RemoteException("Unreadable output " + output.getName(), e);
      }
    }
    System.out.println(line);
    return accepted;
  }

  public TaskListSyncOutput[] synchronizeTaskLists(TaskListSyncInput[] inputs) {
    List<TaskListSyncOutput> outputs = new ArrayList<TaskListSyncOutput>();
    synchronized (StandInWebAPI.class) {
      for (TaskListSyncInput input : inputs == null ? new TaskListSyncInput[0] : inputs) {
        Set<Long> known = parseIds(input.getTaskIdSet() == null ? "" : input.getTaskIdSet());
        List<TaskSyncItem> items = new ArrayList<TaskSyncItem>();
        for (Task task : openTasks.values()) {
          if (savedSearchesOfTask.get(task.getId()).contains(input.getSavedSearchId())) {
            TaskSyncAction action = known.remove(task.getId()) ? TaskSyncAction.UPDATE
                : TaskSyncAction.ADD;
            items.add(new TaskSyncItem(task.getId(), action, task));
          }
        }
        // what is left of the client's ids is no longer an open task of this saved search
        for (long id : known) {
          items.add(new TaskSyncItem(id, TaskSyncAction.REMOVE, null));
        }
        outputs.add(new TaskListSyncOutput(input.getSavedSearchId(), Calendar.getInstance(),
            items.toArray(new TaskSyncItem[0])));
      }
    }
    return outputs.toArray(new TaskListSyncOutput[0]);
  }
}
