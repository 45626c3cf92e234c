/*
 * Passed to listeners when a synchronization pass ends. It gives access to the repository and to
 * the synchronizer, whose getters hold the pass's results and error.
 */
package alrano.samples.client.repository;

import java.util.EventObject;

public class SynchronizeCompletedEvent extends EventObject {

	private ClientRepository repository;
	private ClientRepositorySynchronizer synchronizer;

	public SynchronizeCompletedEvent(Object source, ClientRepository repository, ClientRepositorySynchronizer synchronizer) {
		super(source);
		this.repository = repository;
		this.synchronizer = synchronizer;
	}

	public ClientRepository getRepository() {
		return repository;
	}

	public ClientRepositorySynchronizer getSynchronizer() {
		return synchronizer;
	}

}
