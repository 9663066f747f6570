/*
 * Shows a modal, non-resizable error dialog with three parts: a message label with an icon on top,
 * a right-aligned row of buttons, and a stack-trace pane that starts hidden. The constructors call
 * init, which builds the layout, fills in the message and trace, and packs the dialog before
 * placing it relative to the parent. All three buttons send their clicks to actionPerformed, which
 * chooses an action by command string. One command shows or hides the trace pane and repacks, one
 * disposes the dialog, and one passes export to ErrorReportExporter. The exporter gets the path
 * stored by setMetaDir, or an empty string if setMetaDir was never called.
 */
package de.jalvirex.launcher.getdown.exceptionhandler.ui;

import com.garrotia.getdown.launcher.exceptionhandling.ErrorReportExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Dialog to inform the User about an Error, with its stack trace available
 * as details and an option to export an error report.
 */
public class ExceptionDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 2663221381444518628L;

    /**
     * Classpath resource path, loaded through the thread's context class loader in
     * getExceptionIcon.
     */
    private static final String EXCEPTION_ICON = "image/MessagePaneException.gif";

    private final JLabel textLabel = new JLabel();

    /* Button */
    private final JPanel buttonPanel = new JPanel();
    private final JButton okButton = new JButton();
    private final JButton exportReportZipButton = new JButton();
    private final JButton showDetailsButton = new JButton();

    /* Details */
    private final JTextArea throwableStackTrace = new JTextArea();
    /**
     * The text area is set as the scroll pane's view when the field is created, so
     * initDetailsPanel only needs to configure and add the pane.
     */
    private final JScrollPane throwableScrollPane = new JScrollPane(
            throwableStackTrace);
    /* Meta-Dir for Export Methods */
    private String metaDir = "";


    public ExceptionDialog(final Frame parent, final String message, final Exception exception) {
        super(parent);
        init(parent, message, exception);
    }

    public ExceptionDialog(final Window parent, final String message, final Exception exception) {
        super(parent);
        init(parent, message, exception);
    }

    private void init(final Window parent, final String message, final Exception exception) {
        initDialog(message, exception);
        // Centering uses the packed size, so initDialog must run first; the dialog is then moved
        // 150 pixels up from the centered position.
        setLocationRelativeTo(parent);
        // Set the window a bit higher
        setLocation(getLocation().x, getLocation().y - 150);
    }

    private void initDialog(final String message, final Exception exception) {
        setTitle(getLocale("titel"));
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        initGui();
        setMessageText(message);
        throwableStackTrace.setText(getStackTraceAsString(exception));
        pack();
        validate();
    }

    private void initGui() {
        setLayout(new BorderLayout());
        setResizable(false);
        initMessageLabel();
        initButtonPanel();
        initDetailsPanel();
    }

    private void initMessageLabel() {
        textLabel.setIcon(getExceptionIcon());
        textLabel.setBackground(new Color(245, 245, 245));
        textLabel.setOpaque(true);
        // Same 640 by 150 size as the details pane, so the dialog keeps one width whether or not
        // the trace is visible.
        textLabel.setPreferredSize(new Dimension(640, 150));
        textLabel.setBorder(BorderFactory.createLineBorder(new Color(205, 205,
                205)));
        // Wraps the line border set just above in 15 pixels of inner padding; it reads
        // getBorder(), so it must come after that call.
        textLabel.setBorder(BorderFactory.createCompoundBorder(
                textLabel.getBorder(), BorderFactory.createEmptyBorder(15, 15,
                        15, 15)));
        textLabel.setVerticalAlignment(SwingConstants.TOP);
        textLabel.setIconTextGap(15);
        add(textLabel, BorderLayout.NORTH);
    }

    private void initButtonPanel() {
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 0, 5));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        exportReportZipButton.setText(this.getLocale("create_report_btn"));
        exportReportZipButton.setActionCommand("EXPORT_REPORT");
        exportReportZipButton.addActionListener(this);
        buttonPanel.add(exportReportZipButton);
        okButton.setText(this.getLocale("ok_btn"));
        okButton.setActionCommand("CONFIRM");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        showDetailsButton.setText(this.getLocale("details_btn"));
        showDetailsButton.setActionCommand("TOGGLE_DETAIL_VIEW");
        showDetailsButton.addActionListener(this);
        buttonPanel.add(showDetailsButton);
        // The buttons sit in CENTER and the details in SOUTH; while hidden, the SOUTH pane takes
        // no space after pack.
        add(buttonPanel, BorderLayout.CENTER);
    }

    private void initDetailsPanel() {
        throwableStackTrace.setEditable(false);
        throwableScrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                throwableScrollPane.getBorder()));
        throwableScrollPane.setPreferredSize(new Dimension(640, 150));
        // Scrollpane is hidden by default. Will be shown on button click
        throwableScrollPane.setVisible(false);
        add(throwableScrollPane, BorderLayout.SOUTH);
    }

    private void setMessageText(final String message) {
        // The html wrapper makes the JLabel render the message as HTML, so long text wraps inside
        // the fixed label width instead of being cut off.
        textLabel.setText("<html>" + message + "</html>");
    }

    private ImageIcon getExceptionIcon() {
        try (final InputStream imageStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(EXCEPTION_ICON)) {
            // If reading the image throws an IOException, the method returns null and the label is
            // shown without an icon.
            return new ImageIcon(ImageIO.read(imageStream));
        } catch (IOException e) {
            return null;
        }
    }

    private String getStackTraceAsString(final Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final String actionCommand = actionEvent.getActionCommand();
        // Any command other than the three listed is ignored.
        switch (actionCommand) {
            // Toggle Details
            case "TOGGLE_DETAIL_VIEW":
                toggleDetailView();
                break;
            // Call Export Error Report
            case "EXPORT_REPORT":
                exportErrorReport();
                break;
            // Confirm -> Hide Dialog
            case "CONFIRM":
                this.dispose();
                break;
        }
    }

    private void exportErrorReport() {
        final ErrorReportExporter exporter = new ErrorReportExporter(metaDir);
        Window window = null;
        // getParent returns a Container; a Frame or Window owner is reused, and otherwise a new,
        // never-shown JFrame is passed to the exporter as its window.
        if (getParent() instanceof Window) {
            window = (Window) getParent();
        } else {
            window = new JFrame();
        }
        exporter.exportErrorReport(window);
    }

    private void toggleDetailView() {
        // pack after the toggle makes the dialog grow or shrink by the pane's height of 150 pixels
        // plus its 5-pixel borders.
        throwableScrollPane.setVisible(!throwableScrollPane.isVisible());
        pack();
        validate();
    }

    public void setMetaDir(final File metaDirFile) {
        // Stores the absolute path string, which exportErrorReport passes to the exporter on each
        // click.
        this.metaDir = metaDirFile.getAbsolutePath();
    }

    private String getLocale(final String localeKey) {
        // Keys get the prefix "m.errordialog.", so "ok_btn" is looked up as "m.errordialog.ok_btn"
        // in the bundle for the default locale; a missing key throws MissingResourceException.
        return ResourceBundle.getBundle("com.garrotia.getdown.messages").getString("m.errordialog." + localeKey);
    }
}
