/*
 * Tests that a MsiBuildMonitor shows a QuestionDialog for the "MsiBuildEnabled" event and that the
 * pressed button sets isCancelled. A daemon thread polls for the dialog and clicks a labelled
 * button while the test thread calls handleEvent.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The MSI question when a project is opened; needs a display (Xvfb).
 */
public class MsiBuildMonitorTest
{

	/**
	 * Depth-first search through nested containers; only showing buttons match, and null means
	 * none was found.
	 */
	private static JButton findButton(Container container, String label)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JButton && child.isShowing() && label.equals(((JButton) child).getText()))
			{
				return (JButton) child;
			}
			JButton found = child instanceof Container ? findButton((Container) child, label) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Presses the button labelled label once the question dialog shows. */
	private static void pressWhenShown(final String label)
	{
		// Started before handleEvent, it polls every 50 ms until a showing QuestionDialog appears.
		Thread presser = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						for (final Window window : Window.getWindows())
						{
							if (window instanceof QuestionDialog && window.isShowing())
							{
								SwingUtilities.invokeAndWait(new Runnable()
								{
									public void run()
									{
										// The click runs on the event dispatch thread; a missing
										// button throws NullPointerException, which the catch
										// below prints.
										findButton((QuestionDialog) window, label).doClick();
									}
								});
								return;
							}
						}
						Thread.sleep(50);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// As a daemon, a thread still polling never keeps the JVM alive.
		presser.setDaemon(true);
		presser.start();
	}

	/**
	 * The timeout ends the test if the dialog never resolves.
	 */
	@Test(timeout = 30000)
	public void cancelCancelsOpeningAndOtherEventsAskNothing()
	{
		MsiBuildMonitor monitor = new MsiBuildMonitor(new Frame());
		pressWhenShown("Cancel");
		monitor.handleEvent("MsiBuildEnabled");
		assertTrue(monitor.isCancelled());

		monitor.handleEvent("SomethingElse");
		assertTrue(monitor.isCancelled());
	}

	@Test(timeout = 30000)
	public void okContinuesOpening()
	{
		MsiBuildMonitor monitor = new MsiBuildMonitor(new Frame());
		pressWhenShown("OK");
		monitor.handleEvent("MsiBuildEnabled");
		assertFalse(monitor.isCancelled());
	}
}
