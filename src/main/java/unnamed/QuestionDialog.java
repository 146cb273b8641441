/*
 * Builds a modal dialog with two wrapped read-only text areas above an OK button and a hidden
 * Cancel button. Each button's listener records its JOptionPane option and disposes the dialog.
 * After setVisible(true) returns, getLastButtonPressed gives the answer. Closing the window frame
 * leaves the initial value.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal dialog that explains a situation and asks a question, answered with OK or, when shown,
 * Cancel. getLastButtonPressed() tells the answer; closing the window leaves CLOSED_OPTION.
 */
public class QuestionDialog extends JDialog
{

	/**
	 * Starts at CLOSED_OPTION, so a dialog closed without a button press reports that value.
	 */
	private int lastButtonPressed = JOptionPane.CLOSED_OPTION;

	private JButton cancelButton = new JButton("Cancel");

	public QuestionDialog(Frame owner, String title, String explanation, String question)
	{
		// true makes the dialog modal, so showing it blocks the caller until it is disposed.
		super(owner, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		text.add(createTextArea(explanation));
		text.add(Box.createVerticalStrut(12));
		text.add(createTextArea(question));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(createCloser(JOptionPane.OK_OPTION));
		this.cancelButton.addActionListener(createCloser(JOptionPane.CANCEL_OPTION));
		// Hidden by default; a caller must call setCancelButtonVisible(true) to offer Cancel.
		this.cancelButton.setVisible(false);
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(this.cancelButton);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setCancelButtonVisible(boolean visible)
	{
		this.cancelButton.setVisible(visible);
		// Packs again and recentres because showing or hiding Cancel changes the preferred size.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * JOptionPane.OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when no button was pressed.
	 */
	public int getLastButtonPressed()
	{
		return this.lastButtonPressed;
	}

	private JTextArea createTextArea(String content)
	{
		// Zero rows and 40 columns fix the width near 40 characters and let the wrapped text set
		// the height.
		JTextArea area = new JTextArea(content, 0, 40);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		// Unfocusable, transparent areas read like labels and leave keyboard focus to the buttons.
		area.setFocusable(false);
		area.setOpaque(false);
		return area;
	}

	private ActionListener createCloser(final int option)
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Set before dispose, so the value is already in place when the modal setVisible
				// call returns.
				QuestionDialog.this.lastButtonPressed = option;
				dispose();
			}
		};
	}
}
