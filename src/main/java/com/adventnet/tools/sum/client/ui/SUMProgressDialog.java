/*
 * Shows a download progress window with an image label on top, a file label, a text label and a
 * progress bar in the middle, and a Cancel button at the bottom. The first init resolves the
 * resource bundle from parameters, then creates, lays out, styles and wires the widgets in that
 * order, centres the window and installs a custom bar UI. Callers report progress through
 * displayDownLoadStatus, which queues the bar and label changes onto the event thread. Hiding and
 * window closing only take effect once SUMClientUtil's progress status reads 106, which the Cancel
 * listener sets after the user confirms. close then tears the window down on the event thread and
 * clears the widget fields and the shared instance.
 */
package com.adventnet.tools.sum.client.ui;

import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.update.installer.BuilderResourceBundle;
import com.adventnet.tools.update.installer.ParameterChangeListener;
import com.adventnet.tools.update.installer.ParameterObject;
import com.adventnet.tools.update.installer.Utility;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * The class listens to its own window events so that windowClosing can decide whether a close is
 * allowed. It also registers as a parameter listener, but its change handler does nothing.
 */
public class SUMProgressDialog extends JFrame implements WindowListener, ParameterChangeListener {

    /**
     * Guards the one-time widget build. init still reloads the resource bundle on every call, but
     * returns before rebuilding once this is true.
     */
    private boolean initialized = false;
    private Applet applet = null;
    private String localePropertiesFileName = "UpdateManagerResources";
    /**
     * Static, so it is shared by all instances. Each init overwrites it, and initVariables may
     * replace it again with SUMUtil's bundle when that bundle is non-null.
     */
    static BuilderResourceBundle resourceBundle = null;
    /**
     * These parameter names are parsed from the command line in main and looked up again through
     * getParameter.
     */
    private static final String[] param = { "RESOURCE_LOCALE", "RESOURCE_PROPERTIES" };

    /**
     * Only start and stop read or change this flag.
     */
    private boolean running = false;

    JPanel Top = null;
    JPanel mainPanel = null;

    JPanel imagePanel = null;
    JLabel imageLabel = null;

    JPanel progressPanel = null;
    private JLabel fileLabel = null;
    private JLabel percentageLabel = null;
    private JProgressBar downLoadBar = null;

    JPanel buttonPanel = null;
    JButton cancelButton = null;

    /**
     * Static, set by main or setParameterObject. getParameter checks it first, and removePanels
     * clears it for every instance.
     */
    private static ParameterObject po = null;

    /**
     * One constraints object is reused for every grid add. setConstraints overwrites all of its
     * fields before each add, and GridBagLayout keeps its own copy per component, so earlier rows
     * are not affected.
     */
    GridBagConstraints cons = new GridBagConstraints();
    Insets inset;

    /**
     * Lazily created by getInstance and cleared again by removePanels when the window is closed.
     */
    private static SUMProgressDialog proDialog = null;
    private CancelButtonListener cancelListener = null;

    /**
     * Showing runs init and then start on every call. After the first build, init only reloads the
     * resource bundle.
     */
    public void setVisible(boolean value) {
        if(value) {
            init();
            start();
        }
        else {
            stop();
        }
        // hiding is only allowed once the progress status is 106
        if(value || SUMClientUtil.getProgressStatus() == 106)
        {
            // For example, setVisible(false) while the status is 500 only clears running, and the
            // window stays on screen.
            super.setVisible(value);
        }
    }

    public void stop() {
        if(!running) {
            return;
        }
        running = false;
    }

    public void start() {
        if(running) {
            return;
        }
        running = true;
    }

    /**
     * The call order inside the try matters: initVariables must create the widgets before setUpGUI
     * adds them and setUpProperties styles them.
     */
    public void init() {
        if(getParameter("RESOURCE_PROPERTIES") != null) {
            localePropertiesFileName = getParameter("RESOURCE_PROPERTIES");
        }

        // The bundle is resolved before the initialized check, so a changed RESOURCE_LOCALE or
        // RESOURCE_PROPERTIES parameter still reaches the bundle on later calls.
        resourceBundle = Utility.getBundle(localePropertiesFileName, getParameter("RESOURCE_LOCALE"), applet);

        if(initialized) {
            return;
        }

        // This padded size is temporary, because setUpProperties replaces it with a fixed 450 by
        // 275.
        setSize(getPreferredSize().width + 149 + 300, getPreferredSize().height + 36 + 250);
        setTitle(resourceBundle.getString("ScreenTitle"));

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        try {
            initVariables();
            setUpGUI(contentPane);
            setUpProperties();
            setUpConnections();
        }
        catch (Exception exception) {
            // A failure here is only printed, and initialized is still set below. A half-built
            // window is therefore never rebuilt, and the steps after this may then meet null
            // widgets.
            showStatus(resourceBundle.getString("Error in init method"), exception);
        }

        initialized = true;
        // This centres the window using its current size, which by now is the 450 by 275 set in
        // setUpProperties.
        centerWindow(this);
        // The bar UI is installed last. setCellSpacing and setCellLength cast the bar's UI to
        // SUMProgressBarUI, so they require init to have run first.
        downLoadBar.setUI(new SUMProgressBarUI(this));
    }

    /**
     * Lookup order: the shared ParameterObject, then the applet, then Utility's parsed parameters,
     * then built-in defaults for the two known names. Any other missing name returns null.
     * Example: with no po, no applet and nothing parsed, RESOURCE_LOCALE gives "en_US".
     */
    public String getParameter(String name) {
        if(po != null && po.getParameter(name) != null) {
            return (String) po.getParameter(name);
        }
        String param = null;
        if(applet != null) {
            param = applet.getParameter(name);
        }
        else {
            param = (String) Utility.getParameter(name);
        }
        if(param == null) {
            if(name.equals("RESOURCE_LOCALE")) {
                param = "en_US";
            }
            if(name.equals("RESOURCE_PROPERTIES")) {
                param = "UpdateManagerResources";
            }
        }
        return param;
    }

    public void setUpProperties() {

        // This fixed size overrides the padded size set in init.
        setSize(new Dimension(450, 275));

        ImageIcon iconImage = Utility.findImage("com/adventnet/tools/sum/client/images/sum_icon.png", applet, true);
        if(iconImage != null) {
            setIconImage(iconImage.getImage());
        }
    
        setResizable(false);
        // With this setting, the title-bar close button does nothing by itself; only windowClosing
        // below can hide and close the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Each widget is styled in its own try block, so one failure is printed and the remaining
        // widgets are still styled.
        try {
            mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + mainPanel, exception);
        }

        try {
            imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
            imageLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
            imageLabel.setForeground(new Color(0xff000000));
            imageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + imageLabel, exception);
        }

        try 
        {
            fileLabel.setHorizontalAlignment(SwingConstants.LEFT);
            fileLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
            fileLabel.setForeground(new Color(0xff000000));
            fileLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
            fileLabel.setText(resourceBundle.getString(""));
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + fileLabel, exception);
        }

        try 
        {
            percentageLabel.setHorizontalAlignment(SwingConstants.LEFT);
            percentageLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
            percentageLabel.setForeground(new Color(0xff000000));
            percentageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
            percentageLabel.setText(resourceBundle.getString(""));
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + percentageLabel, exception);
        }

        try {
            downLoadBar.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + downLoadBar, exception);
        }

        try {
            cancelButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
            cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            cancelButton.setText(resourceBundle.getString("Cancel"));
        }
        catch (Exception exception) {
            showStatus(resourceBundle.getString("Exception while setting properties for bean ") + cancelButton, exception);
        }

        //Auto-layout
        buttonPanel.setPreferredSize(new Dimension(buttonPanel.getPreferredSize().width + 301, buttonPanel.getPreferredSize().height + 0));
        // Each preferred size is the widget's current preferred size plus a fixed pad. For
        // example, imageLabel grows by 433 wide and 73 high. Running this twice would pad the
        // sizes twice.
        progressPanel.setPreferredSize(new Dimension(progressPanel.getPreferredSize().width + 229, progressPanel.getPreferredSize().height + 0));
        imageLabel.setPreferredSize(new Dimension(imageLabel.getPreferredSize().width + 433, imageLabel.getPreferredSize().height + 73));
        imagePanel.setPreferredSize(new Dimension(imagePanel.getPreferredSize().width + 10, imagePanel.getPreferredSize().height + 10));
        mainPanel.setPreferredSize(new Dimension(mainPanel.getPreferredSize().width + 10, mainPanel.getPreferredSize().height + 10));
    }

    /**
     * Creates all the internal GUI components and
     * registers for parameter changes.
     */

    public void initVariables() {
        // A non-null bundle from SUMUtil takes precedence over the one init just loaded.
        BuilderResourceBundle resBundle = SUMUtil.getResourceBundle();
        if(resBundle != null) {
            resourceBundle = resBundle;
        }

        Top = new JPanel();
        mainPanel = new JPanel();
        imagePanel = new JPanel();
        imageLabel = new JLabel();
        progressPanel = new JPanel();
        fileLabel = new JLabel();
        percentageLabel = new JLabel();
        downLoadBar = new JProgressBar();
        buttonPanel = new JPanel();
        cancelButton = new JButton();

        // parameter related initialization (for Dynamic Parameter Interaction)
        initializeParameters();
    }

    /**
     * Invoked while creating the component..
     * This method is responsible for ONLY creating the 
     * visualization of the bean...
     * This does NOT have any connection code etc..
     * @param container the container the components are added to
     */
    public void setUpGUI(Container container) {
        /*Configuration for component Top */
        container.add(Top, BorderLayout.CENTER);
        // The nesting is: content pane, Top, mainPanel. mainPanel holds the image panel to the
        // north, the progress grid in the centre and the button row to the south.
        Top.setLayout(new BorderLayout(5, 5));
        Top.add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout(5, 5));
        mainPanel.add(imagePanel, BorderLayout.NORTH);
        imagePanel.setLayout(new BorderLayout(5, 5));
        imagePanel.add(imageLabel, BorderLayout.NORTH);
        mainPanel.add(progressPanel, BorderLayout.CENTER);
        progressPanel.setLayout(new GridBagLayout());
        inset = new Insets(5, 5, 5, 5);
        // The grid has one column. The file label, the text label and the bar sit in rows 0, 1 and
        // 2, each filled horizontally, with ipady adding 10 pixels of height.
        setConstraints(0, 0, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 10);
        progressPanel.add(fileLabel, cons);
        inset = new Insets(5, 5, 5, 5);
        setConstraints(0, 1, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 10);
        progressPanel.add(percentageLabel, cons);
        inset = new Insets(5, 5, 5, 5);
        setConstraints(0, 2, 1, 1, 0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 10);
        progressPanel.add(downLoadBar, cons);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttonPanel.add(cancelButton);
    }

    public void setUpConnections() {
        // The listener is kept in a field so that close can remove the same instance later.
        cancelListener = new CancelButtonListener();
        cancelButton.addActionListener(cancelListener);
        addWindowListener(this);
    }

    public void setCancelEnabled(boolean value) {
        cancelButton.setEnabled(value);
    }

    public void showStatus(String err) {
        // Errors are only written to standard output and are never shown to the user.
        System.out.println("Internal Error :" + err);
    }

    public void showStatus(String err, Exception ex) {
        System.out.println("Internal Error :" + err);
        ex.printStackTrace();
    }

    /**
     * Method to initialize this class.
     */
    public SUMProgressDialog() {
        super();
        // pack runs while the content pane is still empty; the widgets are built later in init.
        pack();
    }

    public SUMProgressDialog(Applet applet) {
        super();
        this.applet = applet;
        pack();
    }

    public void setDialogTitle(String strText) {
        setTitle(strText);
    }

    /**
     * This requires init to have installed SUMProgressBarUI; under the default UI the cast fails.
     */
    public void setCellSpacing(int cellSpacing) {
        ((SUMProgressBarUI) downLoadBar.getUI()).setCellSpacing(cellSpacing);
    }

    public void setCellLength(int cellLength) {
        ((SUMProgressBarUI) downLoadBar.getUI()).setCellLength(cellLength);
    }

    public synchronized void updateImage(String imageResourceName) {
        imageLabel.setIcon(Utility.findImage(imageResourceName, applet, true));
    }

    /**
     * The label and bar are changed on the event thread, whatever thread calls this.
     */
    public void displayDownLoadStatus(String text, int value, boolean drawString) {
        // Both updates run in one queued task, bar first and then label, so they appear together.
        // The captured text, value and drawString are the arguments as passed.
        SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    updateProgress(value, drawString);
                    updateDownloadAmount(text);
                }
            });
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance. Because
     * close clears proDialog, the next call after a close builds and inits a fresh window.
     */
    public static synchronized SUMProgressDialog getInstance() {
        if(proDialog == null) {
            proDialog = new SUMProgressDialog();
            proDialog.init();
            return proDialog;
        }
        return proDialog;
    }

    /**
     * The window is placed so its centre meets the screen centre, with negative coordinates
     * clamped to 0. Example: on a 1280 by 1024 screen a 450 by 275 window gets left 640-225=415
     * and top 512-137=375.
     */
    private void centerWindow(Component component) {
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        Point center = new Point(dimension.width / 2, dimension.height / 2);
        int left = center.x - component.getSize().width / 2;
        int top = center.y - component.getSize().height / 2;
        if(left < 0) {
            left = 0;
        }
        if(top < 0) {
            top = 0;
        }
        component.setLocation(left, top);
    }

    private synchronized void updateProgress(int progressValue, boolean isStringPainted) {
        // The null check covers calls that arrive after removePanels has cleared the widget
        // fields.
        if(downLoadBar == null) {
            return;
        }
        downLoadBar.setStringPainted(isStringPainted);
        downLoadBar.setValue(progressValue);
    }

    public synchronized void updateFileLabel(String text) {

        if(fileLabel == null) {
            return;
        }

        fileLabel.setText(text);
    }

    private synchronized void updateDownloadAmount(String downloadedSize) {
        if(percentageLabel == null) {
            return;
        }

        percentageLabel.setText(downloadedSize);
    }

    /**
     * paintImmediately paints the visible area synchronously, then a visible component is also
     * toggled to force another repaint.
     */
    private void paintNow(JComponent visualComponent) {
        visualComponent.paintImmediately(visualComponent.getVisibleRect());
        if(visualComponent.isVisible()) {
            forceRepaint(visualComponent);
        }
    }

    /**
     * The component is hidden and disabled, then only the states that were originally on are
     * restored, so a disabled button stays disabled.
     */
    private void forceRepaint(Component component) {

        boolean isEnabled = component.isEnabled();
        boolean isVisible = component.isVisible();

        component.setVisible(false);
        component.setEnabled(false);

        if(isVisible) {
            component.setVisible(true);
        }

        if(isEnabled) {
            component.setEnabled(true);
        }
    }

    public void close() {

        // All teardown runs on the event thread. The order is: detach the cancel listener and the
        // bar UI, strip the component tree, drop the root pane, reset text and icons, dispose the
        // window, then null the fields.
        SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    if(cancelButton != null) {
                        // cancelListener holds the listener added in setUpConnections, so this
                        // removes exactly that instance.
                        cancelButton.removeActionListener(cancelListener);
                        cancelButton.removeNotify();
                    }

                    if(downLoadBar != null) {
                        downLoadBar.setUI(null);
                    }

                    // The private recursive overload, not Container.removeAll; it empties every
                    // nested panel as well as the content pane.
                    removeAll(getContentPane());
                    removeFocusListeners();
                    SUMProgressDialog.super.setRootPane(null);
                    // This must run before removePanels, because it dereferences imageLabel and
                    // percentageLabel, which removePanels sets to null.
                    resetValues();
                    SUMProgressDialog.this.dispose();
                    SUMProgressDialog.this.removeAll();
                    removePanels();
                }
            });
    }

    /**
     * Removes every focus listener on the button, including any the look and feel installed, using
     * a snapshot array so removal does not disturb the loop.
     */
    private void removeFocusListeners() {

        FocusListener[] focusListeners = cancelButton.getListeners(FocusListener.class);
        int focusListenerCount = focusListeners.length;
        for(int i = 0; i < focusListenerCount; i++) {
            cancelButton.removeFocusListener(focusListeners[i]);
        }
    }

    /**
     * Depth-first: it always takes index 0, empties that child when it is a container, and then
     * removes it, until the count reaches 0.
     */
    private void removeAll(Container container) {

        while(container.getComponentCount() > 0) {
            Component component = container.getComponent(0);
            if(component instanceof Container) {
                removeAll((Container) component);
            }
            container.remove(0);
        }
    }

    /**
     * Clearing the title passes null to setTitle.
     */
    private void resetValues() {
        imageLabel.setIcon(null);
        percentageLabel.setText(null);
        setDialogTitle(null);
    }

    /**
     * Besides the widgets, this clears the static po and proDialog, which affects getParameter and
     * getInstance for every caller.
     */
    private void removePanels() {
        applet = null;
        Top = null;
        mainPanel = null;
        imagePanel = null;
        imageLabel = null;
        progressPanel = null;
        fileLabel = null;
        percentageLabel = null;
        downLoadBar = null;
        buttonPanel = null;
        cancelButton = null;
        po = null;
        cons = null;
        inset = null;
        proDialog = null;
        cancelListener = null;
    }

    /**
     * The colours are pushed onto the bar in installUI, and the cell sizes are returned through
     * the getters that BasicProgressBarUI reads while painting.
     */
    private static class SUMProgressBarUI extends BasicProgressBarUI {

        int cellSpacing;
        int cellLength;
        Color fgcolour;
        Color bgcolour;
        private final SUMProgressDialog progressDialog;

        private SUMProgressBarUI(SUMProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            // Both the cell length and the cell spacing start at 1; setCellSpacing and
            // setCellLength on the dialog change them.
            this.cellSpacing = 1;
            this.cellLength = 1;
            this.fgcolour = Color.blue;
            this.bgcolour = new Color(204, 204, 204);
        }

        /**
         * The colours are applied before the base install. A later setForegroundColour or
         * setBackgroundColour only takes effect if the UI is installed again.
         */
        public void installUI(JComponent jcomponent) {
            jcomponent.setBackground(this.bgcolour);
            jcomponent.setForeground(this.fgcolour);
            super.installUI(jcomponent);
        }

        /**
         * The base UI uses this colour for the percentage text over the unfilled part of the bar,
         * and getSelectionForeground for the text over the filled part.
         */
        protected Color getSelectionBackground() {
            return Color.black;
        }

        protected Color getSelectionForeground() {
            return Color.white;
        }

        protected int getCellSpacing() {
            return this.cellSpacing;
        }

        protected int getCellLength() {
            return this.cellLength;
        }

        protected void setCellSpacing(int spacing) {
            this.cellSpacing = spacing;
        }

        protected void setCellLength(int length) {
            this.cellLength = length;
        }

        protected void setForegroundColour(Color fgcolour) {
            this.fgcolour = fgcolour;
        }

        protected void setBackgroundColour(Color bgcolour) {
            this.bgcolour = bgcolour;
        }

        protected void uninstallListeners() {
            super.uninstallListeners();
        }
    }

    class CancelButtonListener implements ActionListener, Serializable {

        /**
         * The listener acts only while the download status is 500. It asks for confirmation with
         * option set 401, and only the reply 402 goes ahead. It then sets the revert flag,
         * progress status 106 and exit status 102. The window itself is not closed here; 106 only
         * permits a later hide or close.
         */
        public void actionPerformed(ActionEvent e) {
            if(SUMClientUtil.getDownloadStatus() == 500) {
                int input = SUMClientUtil.confirmMessage("Do you really want to cancel the download process?", null, "Confirm Message", 401);
                if(input != 402) {
                    return;
                }
                SUMClientUtil.setRevert(true);
                SUMClientUtil.setProgressStatus(106);
                SUMClientUtil.setExitStatus(102);
            }
            else {
                return;
            }
        }
    }

    /**
     * When no ParameterObject has been set, the properties are dropped.
     */
    public void setProperties(Properties props) {
        if(po != null) {
            po.setParameters(props);
        }
    }

    public void setParameterObject(ParameterObject pobj) {
        SUMProgressDialog.po = pobj;
    }

    /**
     * Registration only happens if a ParameterObject was set before init ran initVariables.
     */
    private void initializeParameters() {
        if(po != null) {
            po.addParameterChangeListener(this);
        }
    }

    /**
     * Undoes the registration made by initializeParameters, when a ParameterObject is present.
     */
    public void destroy() {
        if(po != null) {
            po.removeParameterChangeListener(this);
        }
    }

    public void parameterChanged(ParameterObject po) {
        //Do nothing for now.
    }

    /**
     * Writes every field of the shared cons, including insets by reference, so the caller must add
     * the component before the next call.
     */
    public void setConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets inset, int ipadx, int ipady) {
        cons.gridx = gridx;
        cons.gridy = gridy;
        cons.gridwidth = gridwidth;
        cons.gridheight = gridheight;
        cons.weightx = weightx;
        cons.weighty = weighty;
        cons.anchor = anchor;
        cons.fill = fill;
        cons.insets = inset;
        cons.ipadx = ipadx;
        cons.ipady = ipady;
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * The window is only hidden and torn down once the progress status is 106. Otherwise the close
     * request is ignored, because the default close operation does nothing.
     */
    public void windowClosing(WindowEvent e) {
        if(SUMClientUtil.getProgressStatus() == 106) {
            this.setVisible(false);
            close();
        }
        else {
            return;
        }
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public static void main(String[] args) {
        // The arguments are parsed into both the shared ParameterObject and Utility, so
        // getParameter finds them through either route.
        po = new ParameterObject(param, args);
        Utility.parseAndSetParameters(param, args);
        SUMProgressDialog dialog = new SUMProgressDialog();
        // This goes through the overridden setVisible, so init builds the window here.
        dialog.setVisible(true);
        dialog.addWindowListener(new WindowAdapter() {

                // In this standalone run, closing exits the JVM whatever the progress status is.
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
    }
}
