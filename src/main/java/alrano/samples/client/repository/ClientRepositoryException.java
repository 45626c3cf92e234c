/*
 * Checked exception that every ClientRepository operation declares, with the usual message and
 * cause constructors.
 */
package alrano.samples.client.repository;

public class ClientRepositoryException extends Exception {

	public ClientRepositoryException() {
	}

	public ClientRepositoryException(String message) {
		super(message);
	}

	public ClientRepositoryException(Throwable cause) {
		super(cause);
	}

	public ClientRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
