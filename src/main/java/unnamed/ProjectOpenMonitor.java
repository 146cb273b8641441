package unnamed;

/**
 * Watches the events raised while a project is opened and may cancel the opening.
 */
public interface ProjectOpenMonitor
{

	void handleEvent(String eventKey);

	/**
	 * Callers read this after handleEvent and ask for the message only when it is true.
	 */
	boolean isCancelled();

	String getCancelMessage();
}
