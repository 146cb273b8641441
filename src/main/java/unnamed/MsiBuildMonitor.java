/*
 * On the "MsiBuildEnabled" event, asks the user in a question dialog whether to keep opening a
 * project configured for MSI builds. A cancel press is recorded so that the project-open code can
 * check isCancelled and show getCancelMessage.
 */
package unnamed;

import com.zerog.util.IAResourceBundle;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class MsiBuildMonitor implements ProjectOpenMonitor
{
	
	private Frame ownerFrame;
	
	private boolean cancelled;
	
	public MsiBuildMonitor(Object anOwner)
	{
		// The owner must be a Frame; any other object throws ClassCastException here.
		this.ownerFrame = (Frame)anOwner;
	}
	 
	@Override
	public void handleEvent(String eventKey)
	{
		if(eventKey.equals("MsiBuildEnabled"))
		{
			QuestionDialog dialog = new QuestionDialog(ownerFrame, getResourceText("Title"), getResourceText("Explanation"), getResourceText("Question"));
			dialog.setCancelButtonVisible(true);
			dialog.setVisible(true);
			
			// Other event keys leave the flag as it was.
			this.cancelled = dialog.getLastButtonPressed() == JOptionPane.CANCEL_OPTION;
		}	
		
	}
	
	@Override
	public boolean isCancelled()
	{
		return this.cancelled;
	}
	
	@Override
	public String getCancelMessage()
	{
		return "User cancelled the opening of the project because it is configured to build MSI installers with InstallAnywhere .NET.";
	}
	 
	private String getResourceText(String key)
	{
		return IAResourceBundle.getValue("Designer.ScriptMonitor.MsiExport." + key);
	}
	 
}
