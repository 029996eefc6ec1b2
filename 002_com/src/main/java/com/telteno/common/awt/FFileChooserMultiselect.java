package com.telteno.common.awt;

import com.telteno.common.util.PropertiesStore;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser shown in its own modal dialog that stays open until the approve handler accepts
 * the selection or the user cancels. The directory of an approved selection is remembered in a
 * properties store and offered the next time.
 */
public class FFileChooserMultiselect extends JFileChooser {

    private static final long serialVersionUID = -3920713758153346906L;

    /**
     * Where the chooser starts when the store has no remembered directory.
     */
    public enum Directory {
        /** The working directory of the application. */
        CURRENT
    }

    public interface ApproveActionHandler {
        /**
         * Called when the user approves a selection. Returns true to accept it; the handler may
         * dispose parentWindow itself. With false the chooser stays open.
         *
         * @param parentWindow the dialog showing the chooser
         * @param optionPane message boxes over that dialog
         */
        boolean approved(Window parentWindow, FOptionPane optionPane, FFileChooserMultiselect fileChooser);
    }

    /**
     * Shows the chooser and returns when its dialog is closed.
     *
     * @param fileSelectionMode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
     * @param dialogType JFileChooser.OPEN_DIALOG or SAVE_DIALOG; it picks which of the two
     * directory properties is used
     * @param acceptAllFileFilterUsed whether "All files" is offered besides fileFilters; the
     * first of fileFilters is selected
     * @param selectedFiles files preselected when they exist; relative ones are looked up in the
     * start directory
     */
    public static void choose(Component parent, String title, int fileSelectionMode, int dialogType,
                              boolean multiSelectionEnabled, String approveButtonText, char approveButtonMnemonic,
                              String approveButtonToolTip, boolean acceptAllFileFilterUsed,
                              List<? extends FileFilter> fileFilters, PropertiesStore propertiesStore,
                              String importDirectoryProperty, String exportDirectoryProperty,
                              Directory defaultDirectory, List<File> selectedFiles,
                              ApproveActionHandler approveActionHandler) {
        // The chooser is built anew on every call, so filters and settings do not carry over
        // between calls.
        FFileChooserMultiselect chooser = new FFileChooserMultiselect();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setDialogType(dialogType);
        chooser.setMultiSelectionEnabled(multiSelectionEnabled);
        chooser.setApproveButtonText(approveButtonText);
        chooser.setApproveButtonMnemonic(approveButtonMnemonic);
        chooser.setApproveButtonToolTipText(approveButtonToolTip);
        chooser.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
        // Filters are offered in list order; an empty list leaves only "All files", or no filter
        // when acceptAllFileFilterUsed is false.
        for (FileFilter filter : fileFilters) {
            chooser.addChoosableFileFilter(filter);
        }
        if (!fileFilters.isEmpty()) {
            chooser.setFileFilter(fileFilters.get(0));
        }

        // Open and save dialogs remember their directories separately.
        String directoryProperty = dialogType == SAVE_DIALOG ? exportDirectoryProperty : importDirectoryProperty;
        String rememberedDirectory = propertiesStore.getProperty(directoryProperty);
        // A remembered directory that no longer exists or is not a directory falls back to the
        // default start directory.
        File directory = rememberedDirectory != null && new File(rememberedDirectory).isDirectory()
                ? new File(rememberedDirectory) : getDefaultDirectory(defaultDirectory);
        chooser.setCurrentDirectory(directory);
        // Must follow setCurrentDirectory: relative names in selectedFiles are resolved against
        // the same directory.
        preselect(chooser, directory, selectedFiles);

        // APPLICATION_MODAL makes setVisible block until the dialog is disposed.
        JDialog dialog = new JDialog(FDialog.getWindow(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        FOptionPane optionPane = new FOptionPane(dialog, title);
        chooser.addActionListener(e -> {
            if (APPROVE_SELECTION.equals(e.getActionCommand())) {
                // The directory is stored before the handler runs, so it is remembered even when
                // the handler rejects the selection.
                File currentDirectory = chooser.getCurrentDirectory();
                if (currentDirectory != null) {
                    propertiesStore.setProperty(directoryProperty, currentDirectory.getAbsolutePath());
                }
                // With false the dialog stays open and the user can pick again or cancel.
                if (approveActionHandler.approved(dialog, optionPane, chooser)) {
                    dialog.dispose();
                }
            } else {
                // Any other command, such as CANCEL_SELECTION, closes the dialog without calling
                // the handler or storing the directory.
                dialog.dispose();
            }
        });
        // Closing the window also skips the handler and the directory store, as Cancel does.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(chooser);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private static File getDefaultDirectory(Directory directory) {
        // CURRENT is the only start directory.
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Files that do not exist are dropped. In single selection only the first existing file is
     * selected. If none exist, nothing is preselected.
     */
    private static void preselect(JFileChooser chooser, File directory, List<File> files) {
        List<File> existing = new ArrayList<>();
        for (File file : files) {
            File resolved = file.isAbsolute() ? file : new File(directory, file.getPath());
            if (resolved.exists()) {
                existing.add(resolved);
            }
        }
        if (existing.isEmpty()) {
            return;
        }
        if (chooser.isMultiSelectionEnabled()) {
            chooser.setSelectedFiles(existing.toArray(new File[0]));
        } else {
            chooser.setSelectedFile(existing.get(0));
        }
    }
}
