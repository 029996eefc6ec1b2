/*
 * Wizard page that collects a comm directory (picked through its commdir.cfg file), a pair of
 * admin key files and a passphrase. Browse buttons open choosers. Their approve handlers fill the
 * read-only text fields and, when a CommDirData is attached, write the chosen paths back into it.
 * loadKeys keeps the public key and the still-encrypted private key. checkPageContent then
 * decrypts the private key with the passphrase, checks that the keys match each other and the comm
 * directory, and only then stores keyPair. setDefaultFocus pre-fills the page from CommDirData
 * once, and Enter in the passphrase field asks the wizard to finish.
 */
package com.telteno.fspms.migrator.ui;

import NortaZo.TelteNo.Administrator.EncryptedPrivateKey;
import NortaZo.TelteNo.Administrator.InvalidPassphraseException;

import com.telteno.common.awt.BrowseButton;
import com.telteno.common.awt.FButton;
import com.telteno.common.awt.FFileChooserMultiselect;
import com.telteno.common.awt.FGridBagConstraints;
import com.telteno.common.awt.FGridBagLayout;
import com.telteno.common.awt.FOptionPane;
import com.telteno.common.awt.FPanel;
import com.telteno.common.awt.FPasswordField;
import com.telteno.common.awt.FTextField;
import com.telteno.common.awt.UiResourceUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.KeyLoadingException;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.MapPropertiesStore;
import com.telteno.common.util.PropertiesStore;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.migrator.CommDirData;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

final class KeysPage extends WizardPageBase implements KeyListener {
    /**
     * These four keys are passed to the file choosers together with propertiesStore, one import
     * and one export key for each chooser.
     */
    private static final String IMPORT_KEY_DIRECTORY_PROPERTY =
            "com.telteno.pm.pmc.ui.lastKeysDir.import";
    private static final String EXPORT_KEY_DIRECTORY_PROPERTY =
            "com.telteno.pm.pmc.ui.lastKeysDir.export";
    private static final String IMPORT_COMMDIR_DIRECTORY_PROPERTY =
            "com.telteno.pm.pmc.ui.lastCommdirPath.import";
    private static final String EXPORT_COMMDIR_DIRECTORY_PROPERTY =
            "com.telteno.pm.pmc.ui.lastCommdirPath.export";

    /**
     * Preset file of the comm directory chooser; the parent directory of the chosen file becomes
     * the comm directory path. CommdirFileFilter compares lower-cased names against this
     * lower-case constant, so the match ignores case.
     */
    private static final String COMMDIR_CFG = "commdir.cfg";

    /**
     * Shows both key paths joined by ", " after a successful load and is emptied after a failed
     * one. setDefaultFocus uses its emptiness to choose where focus goes.
     */
    private final FTextField keysTextField = new FTextField(15);
    private final FButton keysBrowseButton;
    private final FTextField commdirTextField = new FTextField(15);
    private final FButton commdirBrowseButton;
    private final FPasswordField passphraseTextField = new FPasswordField(15);
    private final PropertiesStore propertiesStore = new MapPropertiesStore(null, null, null);
    /**
     * Ensures that pre-filling from CommDirData happens only on the first setDefaultFocus call.
     */
    private boolean hasAlreadyShown = false;
    /**
     * tryToLoadBothKeys leaves publicKey and encryptedPrivateKey either both set or both null.
     */
    private PublicKey publicKey;
    private EncryptedPrivateKey encryptedPrivateKey;
    private CommDirData commDirData;
    /**
     * Set only by checkPageContent after every check passes. resetKeys clears it, so loading new
     * key files drops a pair that was already accepted.
     */
    private KeyPair keyPair;

    /**
     * Null until checkPageContent has accepted a pair.
     */
    KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * A null passphrase becomes an empty field.
     */
    public void setPassphrase(String passphrase) {
        passphraseTextField.setText(StringUtils.normalizeNullToEmpty(passphrase));
    }

    /**
     * Sets only the displayed path; commDirData is not changed here.
     */
    public void setCommdirPath(String commdirPath) {
        commdirTextField.setText(commdirPath);
    }

    /**
     * When set, choices made in the choosers are written into this object, and setDefaultFocus
     * reads its stored paths.
     */
    public void setCommDirData(CommDirData commDirData) {
        this.commDirData = commDirData;
    }

    /**
     * Lays out three rows of label, field and button (comm directory, keys, passphrase) plus a
     * filler row. Only the text fields take horizontal weight, so they stretch with the page.
     */
    KeysPage(PageController pageController) {
        super(new BorderLayout(), "keysPage", ResourceUtils.getResourceString("title"),
                pageController);

        WizardPagePanel mainPanel = new WizardPagePanel(false);
        mainPanel.setHelpText(ResourceUtils.getResourceString("help"));

        commdirBrowseButton = new BrowseButton();
        commdirBrowseButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                browseCommdir();
            }
        });

        keysBrowseButton = new BrowseButton();
        keysBrowseButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                browseKeys();
            }
        });

        FPanel controlPanel = mainPanel.getControlPanel();

        controlPanel.add(UiResourceUtils.createLabelFromResources(commdirTextField, "labelCommDir"),
                FGridBagLayout.getSharedConstraints(0, 0, 1, 1, 0., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_NONE, 0, 0, 0, 0));
        // Read-only and unfocusable, so these paths change only through the browse buttons or the
        // setters.
        commdirTextField.setEditable(false);
        commdirTextField.setFocusable(false);
        controlPanel.add(commdirTextField,
                FGridBagLayout.getSharedConstraints(1, 0, 1, 1, 1., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_HORIZONTAL, 0, 5, 0, 0));
        controlPanel.add(commdirBrowseButton,
                FGridBagLayout.getSharedConstraints(2, 0, 1, 1, 0., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_NONE, 0, 5, 0, 0));

        controlPanel.add(UiResourceUtils.createLabelFromResources(keysTextField, "labelKeys"),
                FGridBagLayout.getSharedConstraints(0, 1, 1, 1, 0., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_NONE, 5, 0, 0, 0));
        keysTextField.setEditable(false);
        keysTextField.setFocusable(false);
        controlPanel.add(keysTextField,
                FGridBagLayout.getSharedConstraints(1, 1, 1, 1, 1., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_HORIZONTAL, 5, 5, 0, 0));
        controlPanel.add(keysBrowseButton,
                FGridBagLayout.getSharedConstraints(2, 1, 1, 1, 0., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_NONE, 5, 5, 0, 0));

        controlPanel.add(
                UiResourceUtils.createLabelFromResources(passphraseTextField, "passphraseLabel"),
                FGridBagLayout.getSharedConstraints(0, 2, 1, 1, 0., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_NONE, 5, 0, 0, 0));
        controlPanel.add(passphraseTextField,
                FGridBagLayout.getSharedConstraints(1, 2, 1, 1, 1., 0., FGridBagConstraints.Anchor.GB_WEST,
                        FGridBagConstraints.Fill.GB_HORIZONTAL, 5, 5, 0, 0));

        // The filler spans all three columns with both weights at 1, so it takes the extra height
        // and keeps the rows at the top.
        controlPanel.add(new FPanel(),
                FGridBagLayout.getSharedConstraints(0, 3, 3, 1, 1., 1., FGridBagConstraints.Anchor.GB_CENTER,
                        FGridBagConstraints.Fill.GB_BOTH, 0, 0, 0, 0));

        add(mainPanel, BorderLayout.CENTER);

        // The page listens for Enter in the passphrase field (see keyTyped).
        passphraseTextField.addKeyListener(this);
    }

    /**
     * Opens a single-selection file chooser limited to directories and commdir.cfg files, with
     * commdir.cfg preset. The mnemonic is the first character of its resource string.
     */
    private void browseCommdir() {
        FFileChooserMultiselect.choose(
                this, ResourceUtils.getResourceString("importCommdirChooser.title"),
                JFileChooser.FILES_ONLY, 0, false,
                ResourceUtils.getResourceString("importCommdirChooser.replaceButton"),
                ResourceUtils.getResourceString("importCommdirChooser.replaceButton.mnemonic")
                        .charAt(0),
                ResourceUtils.getResourceString("importCommdirChooser.replaceButton.tooltip"),
                true, Arrays.asList(new CommdirFileFilter()), propertiesStore,
                IMPORT_COMMDIR_DIRECTORY_PROPERTY, EXPORT_COMMDIR_DIRECTORY_PROPERTY,
                FFileChooserMultiselect.Directory.CURRENT,
                Arrays.asList(new File(COMMDIR_CFG)),
                new FFileChooserMultiselect.ApproveActionHandler() {
                    public boolean approved(Window parentWindow, FOptionPane optionPane,
                                            FFileChooserMultiselect fileChooser) {
                        // The approve handler accepts only an existing file. On success it stores
                        // the file's parent directory, closes the chooser window and moves focus
                        // to the keys button; otherwise it returns false.
                        File file = fileChooser.getSelectedFile();
                        boolean result = file.exists();
                        if (result) {
                            String commDirPath = file.getParent();
                            commdirTextField.setText(commDirPath);
                            if (commDirData != null) {
                                commDirData.setCommdirPath(commDirPath);
                            }

                            parentWindow.dispose();
                            keysBrowseButton.requestFocus();
                        }
                        return result;
                    }
                });
    }

    /**
     * Opens a multi-selection chooser for .pub and .prv files with admin.pub and admin.prv preset.
     * Approval is decided by loadKeys, and on success focus moves to the passphrase field.
     */
    private void browseKeys() {
        FFileChooserMultiselect.choose(
                this, ResourceUtils.getResourceString("importKeysChooser.title"),
                JFileChooser.FILES_ONLY, 0, true,
                ResourceUtils.getResourceString("importKeysChooser.replaceButton"),
                ResourceUtils.getResourceString("importKeysChooser.replaceButton.mnemonic")
                        .charAt(0),
                ResourceUtils.getResourceString("importKeysChooser.replaceButton.tooltip"),
                true, Arrays.asList(new KeysFileFilter()), propertiesStore,
                IMPORT_KEY_DIRECTORY_PROPERTY, EXPORT_KEY_DIRECTORY_PROPERTY,
                FFileChooserMultiselect.Directory.CURRENT,
                Arrays.asList(new File("admin.pub"), new File("admin.prv")),
                new FFileChooserMultiselect.ApproveActionHandler() {
                    public boolean approved(Window parentWindow, FOptionPane optionPane,
                                            FFileChooserMultiselect fileChooser) {
                        boolean result = loadKeys(fileChooser.getSelectedFiles());
                        if (result) {
                            parentWindow.dispose();
                            passphraseTextField.requestFocus();
                        }
                        return result;
                    }
                });
    }

    /**
     * Accepts exactly two files in either order. Any other count shows an error and leaves
     * previously loaded keys as they were. On success, the keys directory saved into commDirData
     * is the directory of the first file.
     */
    boolean loadKeys(File[] files) {
        boolean result;
        if (files == null || files.length != 2) {
            result = false;
            ErrorMessageUtils.showErrorMessage(
                    this, ResourceUtils.getResourceString("wrongKeyFilesSelected"));
        } else {
            // Assignment inside the condition: result takes the outcome of the load attempt.
            if (result = tryToLoadBothKeys(files)) {
                keysTextField.setText(files[0].getAbsolutePath() + ", " + files[1].getAbsolutePath());
                if (commDirData != null) {
                    commDirData.setKeyPairPath(files[0].getParent());
                }
            } else {
                // The key fields were already reset by tryToLoadBothKeys, so the displayed paths
                // are cleared to match.
                keysTextField.setText("");
            }
        }
        return result;
    }

    private void resetKeys() {
        publicKey = null;
        encryptedPrivateKey = null;
        keyPair = null;
    }

    /**
     * Tries files[0] as the public key and files[1] as the private key. If the public key fails,
     * it retries with the roles swapped. Example: with admin.prv then admin.pub selected, the
     * silent first attempt fails on admin.prv, and the swap loads admin.pub as public and
     * admin.prv as private.
     */
    private boolean tryToLoadBothKeys(File[] files) {
        resetKeys();
        try {
            // errMessage is null here so that a wrong order shows no dialog before the swap is
            // tried.
            publicKey = loadPublicKey(files[0], null);
            encryptedPrivateKey = loadEncryptedPrivateKey(files[1], "invalidPrivateKey");
        } catch (KeyLoadingException ex) {
            // The swap runs only if the public key failed. If the public key loaded but the
            // private key failed, the invalidPrivateKey dialog has already been shown and no swap
            // follows.
            if (publicKey == null) {
                try {
                    publicKey = loadPublicKey(files[1], "invalidPublicKey");
                    encryptedPrivateKey = loadEncryptedPrivateKey(files[0], "invalidPrivateKey");
                } catch (KeyLoadingException ignored) {
                }
            }
        }

        // Any partial result is discarded, so both keys are set or neither is.
        boolean result = publicKey != null && encryptedPrivateKey != null;
        if (!result) {
            resetKeys();
        }
        return result;
    }

    /**
     * Loads a DSA public key. A null errMessage suppresses the dialog; otherwise the resource
     * message is formatted with the file. The exception is always rethrown so that
     * tryToLoadBothKeys can react.
     */
    private PublicKey loadPublicKey(File publicKeyFile, String errMessage)
            throws KeyLoadingException {
        try {
            return SecurityUtils.loadPublicKey(SecurityUtils.SignatureAlgorithm.DSA,
                    publicKeyFile);
        } catch (KeyLoadingException ex) {
            if (errMessage != null) {
                ErrorMessageUtils.showErrorMessage(
                        this, ResourceUtils.getResourceString(errMessage), publicKeyFile);
            }
            throw ex;
        }
    }

    /**
     * The private key stays encrypted here; it is decrypted with the passphrase only in
     * checkPageContent.
     */
    private EncryptedPrivateKey loadEncryptedPrivateKey(File privateKeyFile, String errMessage)
            throws KeyLoadingException {
        try {
            return EncryptedPrivateKey.loadEncryptedPrivateKey(privateKeyFile);
        } catch (KeyLoadingException ex) {
            if (errMessage != null) {
                ErrorMessageUtils.showErrorMessage(
                        this, ResourceUtils.getResourceString(errMessage), privateKeyFile);
            }
            throw ex;
        }
    }

    /**
     * Checks run in a fixed order: already accepted pair, comm directory path, loaded key files,
     * passphrase, key match, comm directory match. Each failure shows a message and focuses the
     * control to fix. Once a pair has been accepted, later calls return true while a path is
     * shown, without asking for the passphrase again.
     */
    @Override public boolean checkPageContent() {
        String commDirPath = commdirTextField.getText();
        if (keyPair != null && !StringUtils.isNullOrEmpty(commDirPath)) {
            return true;
        } else if (StringUtils.isNullOrEmpty(commDirPath)) {
            ErrorMessageUtils.showErrorMessage(
                    this, ResourceUtils.getResourceString("commdirPathIsNotSpecified"));
            commdirBrowseButton.requestFocus();
            return false;
        } else if (publicKey == null || encryptedPrivateKey == null) {
            ErrorMessageUtils.showErrorMessage(
                    this, ResourceUtils.getResourceString("wrongKeyFilesSelected"));
            keysBrowseButton.requestFocus();
            return false;
        } else {
            char[] passphrase = null;
            PrivateKey privateKey = null;
            try {
                // getPassword returns a char array, and the finally block wipes it whether or not
                // decryption succeeds.
                passphrase = passphraseTextField.getPassword();
                privateKey = encryptedPrivateKey.getPrivateKey(passphrase);
            } catch (EncryptedPrivateKey.InvalidFormatException ignore) {
            } catch (InvalidPassphraseException ignore) {
            } finally {
                SecurityUtils.cleanPassphrase(passphrase);
            }

            // A bad format and a wrong passphrase both leave privateKey null, so both lead to the
            // same invalidPassphrase message, and the field is emptied for a fresh entry.
            if (privateKey == null) {
                setPassphrase("");
                ErrorMessageUtils.showErrorMessage(
                        this, ResourceUtils.getResourceString("invalidPassphrase"));
                passphraseTextField.requestFocus();
                return false;
            } else if (!SecurityUtils.keysMatch(publicKey, privateKey)) {
                ErrorMessageUtils.showErrorMessage(
                        this, ResourceUtils.getResourceString("keysDoNotMatch"));
                keysBrowseButton.requestFocus();
                return false;
            } else {
                KeyPair pair = new KeyPair(publicKey, privateKey);
                // A pair that does not fit the comm directory can still be accepted if the user
                // confirms the warning; declining returns focus to the keys button.
                if (!MigrationConsoleWizard.isKeyPairCorrectForCommdir(commDirPath, pair)) {
                    FOptionPane messageBoxOptionPane = new FOptionPane(null,
                            ResourceUtils.getResourceString("warning.title"));
                    if (!messageBoxOptionPane.userConfirmed(ResourceUtils.getResourceString(
                            MigrationConsoleWizard.class, "wrongCommdirKeys?"),
                            1, 2)) {
                        keysBrowseButton.requestFocus();
                        return false;
                    }
                }
                keyPair = pair;
                return true;
            }
        }
    }

    /**
     * On the first call only, fills the comm directory path from CommDirData and tries to load
     * admin.pub and admin.prv from the stored keys directory; that load may show error dialogs.
     * Focus then goes to the first control still empty: comm directory button, then keys button,
     * else the passphrase field.
     */
    public void setDefaultFocus() {
        if (! hasAlreadyShown) {
            hasAlreadyShown = true;
            if (commDirData != null) {
                if (! StringUtils.isNullOrEmpty(commDirData.getCommdirPath())) {
                    commdirTextField.setText(commDirData.getCommdirPath());
                }
                if (! StringUtils.isNullOrEmpty(commDirData.getKeyPairPath())) {
                    File pubFile = new File(commDirData.getKeyPairPath(), "admin.pub");
                    File prvFile = new File(commDirData.getKeyPairPath(), "admin.prv");
                    File[] keys = new File[] {pubFile, prvFile};
                    loadKeys(keys);
                }
            }
        }
        if (StringUtils.isNullOrEmpty(commdirTextField.getText())) {
            commdirBrowseButton.requestFocus();
        } else if (StringUtils.isNullOrEmpty(keysTextField.getText())) {
            keysBrowseButton.requestFocus();
        } else {
            passphraseTextField.requestFocus();
        }
    }

    @Override public void keyTyped(KeyEvent e) {
        // getWizard can be null, so Enter finishes the wizard only when one is attached.
        if (e.getKeyChar() == '\n' && getWizard() != null) {
            getWizard().finish();
        }
    }

    /**
     * keyPressed and keyReleased are empty because KeyListener requires them and only keyTyped is
     * used.
     */
    @Override public void keyPressed(KeyEvent e) {
    }

    @Override public void keyReleased(KeyEvent e) {
    }

    /**
     * Directories are accepted so the user can navigate. Key files are recognised by a lower-cased
     * .pub or .prv ending.
     */
    private final class KeysFileFilter extends FileFilter {
        @Override public boolean accept(File file) {
            String fileName = StringUtils.toLowerCase(file.getName());
            return file.isDirectory() ||
                    fileName.endsWith(".pub") ||
                    fileName.endsWith(".prv");
        }

        @Override public String getDescription() {
            return ResourceUtils.getResourceString("keyFiles");
        }
    }

    /**
     * Shows directories and files named commdir.cfg in any letter case.
     */
    private final class CommdirFileFilter extends FileFilter {
        @Override public boolean accept(File file) {
            return file.isDirectory() || COMMDIR_CFG.equals(StringUtils.toLowerCase(file.getName()));
        }

        @Override public String getDescription() {
            return ResourceUtils.getResourceString("commdirFile");
        }
    }
}
