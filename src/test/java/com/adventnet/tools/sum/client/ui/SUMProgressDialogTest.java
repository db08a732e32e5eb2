/*
 * Drives the SUMProgressDialog singleton through the static download state in SUMClientUtil, then
 * checks what the dialog shows and how its Cancel button changes that state. The helpers walk the
 * dialog's component tree, and settle drains the event queue so that each read comes after the
 * updates. The test presses Cancel once while the download status is 502 and again after setting
 * it to 500, then answers the Yes button that appears in another dialog.
 */
package com.adventnet.tools.sum.client.ui;

import static org.junit.Assert.*;

import com.adventnet.tools.sum.client.util.SUMClientUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The progress window as a download drives it, on a display.
 */
public class SUMProgressDialogTest
{
	/**
	 * Walks the tree depth-first, adding each container before its children, so nested panels are
	 * searched too; the container passed in is not itself in the list.
	 */
	private static List<Component> components(Container container)
	{
		List<Component> all = new ArrayList<>();
		for (Component component : container.getComponents())
		{
			all.add(component);
			if (component instanceof Container)
				all.addAll(components((Container) component));
		}
		return all;
	}

	private static List<String> labels(Container container)
	{
		List<String> texts = new ArrayList<>();
		for (Component component : components(container))
			if (component instanceof JLabel)
				texts.add(((JLabel) component).getText());
		return texts;
	}

	private static AbstractButton button(Container container, String text)
	{
		for (Component component : components(container))
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
		return null;
	}

	/**
	 * An empty task run with invokeAndWait returns only after every event queued ahead of it has
	 * run.
	 */
	private static void settle() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void showsTheDownloadAndCancelsItWithYes() throws Exception
	{
		SUMClientUtil.setProgressStatus(104);
		SUMClientUtil.setDownloadStatus(502);
		SUMClientUtil.setDownloadFileDetails("sp2.ppm", "Patch/sp2.ppm", 200, 64);
		SUMClientUtil.setDownloadAmount(50, 200);
		SUMProgressDialog dialog = SUMProgressDialog.getInstance();
		settle();
		assertTrue(labels(dialog).contains("Downloading sp2.ppm"));
		// 50 of 200 bytes is 50*100/200 = 25%, the same value the progress bar below must hold.
		assertTrue(labels(dialog).contains("50 of 200 bytes (25%)"));
		for (Component component : components(dialog))
			if (component instanceof JProgressBar)
				assertEquals(25, ((JProgressBar) component).getValue());

		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		AbstractButton cancel = button(dialog, "Cancel");
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertTrue(dialog.isShowing());
		assertEquals(104, SUMClientUtil.getProgressStatus());

		SUMClientUtil.setDownloadStatus(500);
		// The click is queued rather than awaited because it brings up a dialog with a Yes button,
		// and the test thread must stay free to find that button and press it.
		SwingUtilities.invokeLater(cancel::doClick);
		AbstractButton yes = null;
		// Polls up to 100 times at 100 ms, about ten seconds; if no Yes button shows, yes stays
		// null and the click below throws NullPointerException.
		for (int i = 0; i < 100 && yes == null; i++)
		{
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					yes = button(window, "Yes");
		}
		SwingUtilities.invokeAndWait(yes::doClick);
		settle();
		assertEquals(106, SUMClientUtil.getProgressStatus());
		assertEquals(102, SUMClientUtil.getExitStatus());
		assertFalse(dialog.isShowing());
	}
}
