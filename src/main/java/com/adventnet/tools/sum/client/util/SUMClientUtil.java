/*
 * Holds the client's status codes in static volatile fields shared by the main thread that polls
 * them, the session thread that sets them and the Swing event thread, and shows its messages as
 * option dialogs. setDownloadFileDetails opens the download progress window, setDownloadAmount and
 * setCancelOperation feed it, and a progress status of 106 closes it; those calls do nothing while
 * no window is open.
 */
package com.adventnet.tools.sum.client.util;

import com.adventnet.tools.sum.client.ui.SUMProgressDialog;
import com.adventnet.tools.sum.common.util.SUMUtil;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The client's state and its dialogs.
 * Exit status: 100 error, 101 start with the current setup, 102 quit, 103 install, 107 uninstall.
 * Progress status: 104 while a session runs, 106 once it is over. Download status: 500
 * downloading, 502 not. Without a display the dialogs print their texts to standard output and a
 * question gets its default answer.
 */
public class SUMClientUtil
{
	/**
	 * Starts at 0, so a run whose session never sets it returns 0.
	 */
	private static volatile int exitStatus = 0;
	private static volatile int progressStatus = 0;
	private static volatile int downloadStatus = 502;
	private static volatile boolean revert = false;

	//The progress window of the download, while one is open.
	private static volatile SUMProgressDialog progressDialog = null;

	public static void setExitStatus(int status)
	{
		exitStatus = status;
	}

	public static int getExitStatus()
	{
		return exitStatus;
	}

	/**
	 * 106 also closes the progress window.
	 */
	public static void setProgressStatus(int status)
	{
		progressStatus = status;
		// Read once into a local, so a concurrent call that clears the field cannot leave a null
		// between the check and the use.
		SUMProgressDialog dialog = progressDialog;
		if ( status == 106 && dialog != null )
		{
			// Cleared before closing, so later amount or cancel calls find no window and skip.
			progressDialog = null;
			dialog.setVisible(false);
			dialog.close();
		}
	}

	public static int getProgressStatus()
	{
		return progressStatus;
	}

	public static void setDownloadStatus(int status)
	{
		downloadStatus = status;
	}

	public static int getDownloadStatus()
	{
		return downloadStatus;
	}

	public static void setRevert(boolean value)
	{
		revert = value;
	}

	public static void showError(String message, String title)
	{
		if ( GraphicsEnvironment.isHeadless() )
		{
			System.out.println(SUMUtil.getString(title)+": "+SUMUtil.getString(message));
			return;
		}
		JOptionPane.showMessageDialog(null, SUMUtil.getString(message), SUMUtil.getString(title), JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(String title, String details, String dialogTitle)
	{
		confirmMessage(title, details, dialogTitle, 400);
	}

	/**
	 * Option 400 is a notice with OK, 401 a question whose default answer is no. Where details are
	 * given, a Details button shows them. Returns 402 for yes or OK, else the option itself.
	 */
	public static int confirmMessage(String title, String details, String dialogTitle, int option)
	{
		String text = SUMUtil.getString(title);
		String detailText = (details == null || details.isEmpty()) ? null : SUMUtil.getString(details);
		dialogTitle = SUMUtil.getString(dialogTitle);
		if ( GraphicsEnvironment.isHeadless() )
		{
			System.out.println(dialogTitle+": "+text+(detailText == null ? "" : "\n"+detailText));
			return option;
		}
		// For 401 with details the buttons are Yes, No and Details, answers is 2, all three are
		// shown and No (index 1) is the default; for 400, answers is 1 and OK is the default.
		// Without details the last button is cut off.
		String[] buttons = (option == 401) ? new String[] {"Yes", "No", "Details"} : new String[] {"OK", "Details"};
		int answers = buttons.length - 1;
		for (int i = 0; i < buttons.length; i++)
		{
			buttons[i] = SUMUtil.getString(buttons[i]);
		}
		Object[] shown = Arrays.copyOf(buttons, (detailText == null) ? answers : buttons.length);
		int type = (option == 401) ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		while ( true )
		{
			int choice = JOptionPane.showOptionDialog(null, text, dialogTitle, JOptionPane.DEFAULT_OPTION, type, null, shown, buttons[answers - 1]);
			// Index answers is Details, whose text is shown before the loop asks again. Yes or OK
			// (0) gives 402, while No or closing the window (-1) gives the option back.
			if ( choice != answers )
			{
				return (choice == 0) ? 402 : option;
			}
			JTextArea area = new JTextArea(detailText, 12, 50);
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			JOptionPane.showMessageDialog(null, new JScrollPane(area), dialogTitle, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public static void deleteInstallTmpFile()
	{
		// The delete result is ignored, so a missing file is no error.
		new File(SUMUtil.getSUMHome()+File.separator+"Patch"+File.separator+"insdet.tmp").delete();
	}

	public static void deleteRevertTmpFile()
	{
		new File(SUMUtil.getSUMHome()+File.separator+"Patch"+File.separator+"revdet.tmp").delete();
	}

	/**
	 * Opens the shared progress window naming the file, where there is a display.
	 */
	public static void setDownloadFileDetails(String fileName, String path, long fileSize, int bufferSize)
	{
		if ( GraphicsEnvironment.isHeadless() )
		{
			return;
		}
		SUMProgressDialog dialog = SUMProgressDialog.getInstance();
		dialog.updateFileLabel(SUMUtil.getString("Downloading")+" "+fileName);
		// Assigned before setDownloadAmount, so that call finds the window and shows 0 of
		// fileSize.
		progressDialog = dialog;
		setDownloadAmount(0, fileSize);
		dialog.setVisible(true);
	}

	public static void setDownloadAmount(long done, long total)
	{
		SUMProgressDialog dialog = progressDialog;
		if ( dialog != null )
		{
			// Whole percent: 50000 of 200000 bytes gives 25, and a total of 0 or less shows 100.
			int percent = (total > 0) ? (int) (done * 100 / total) : 100;
			dialog.displayDownLoadStatus(done+" "+SUMUtil.getString("of")+" "+total+" "+SUMUtil.getString("bytes")+" ("+percent+"%)", percent, true);
		}
	}

	public static void setCancelOperation(boolean value)
	{
		SUMProgressDialog dialog = progressDialog;
		if ( dialog != null )
		{
			dialog.setCancelEnabled(value);
		}
	}
}
