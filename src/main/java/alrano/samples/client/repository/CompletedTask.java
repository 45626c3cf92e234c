/*
 * Serializable record of a task finished on the client: its id and the output variables that the
 * synchronizer passes to completeTask.
 */
package alrano.samples.client.repository;

import com.lombardisoftware.webapi.Variable;

import java.io.Serializable;

public class CompletedTask implements Serializable {

	private long taskId;
	private Variable[] outputs;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public Variable[] getOutputs() {
		return outputs;
	}

	public void setOutputs(Variable[] variables) {
		this.outputs = variables;
	}

}
