/*
 * Callback that ClientRepositorySynchronizer notifies after each pass, whether it succeeded or
 * failed.
 */
package alrano.samples.client.repository;

import java.util.EventListener;

public interface SynchronizeCompletedListener extends EventListener {

	public void synchronizeCompleted(SynchronizeCompletedEvent event);

}
