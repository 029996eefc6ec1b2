/*
 * Text-console counterpart of the migration wizard: start prompts for a commdir folder and a
 * key-pair folder, loads and decrypts the keys, checks them against the commdir's signed state,
 * then runs the migration with this object as the status observer. The prompt helpers share the
 * console and the keyPair field, which tryToLoadKeyPair fills as a side effect of path validation,
 * so the console must be obtained before any prompt. Status callbacks print one line per task and
 * dots while a task stays in progress. A shutdown hook cancels the migrator and stops the executor
 * if the process ends during migration.
 */
package com.telteno.fspms.migrator.ui;

import NortaZo.TelteNo.Administrator.EncryptedPrivateKey;
import NortaZo.TelteNo.Administrator.InvalidPassphraseException;
import NortaZo.security.DFSignedObject;

import com.telteno.common.console.ConsoleUi;
import com.telteno.common.console.ConsoleUiFactory;
import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.KeyLoadingException;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.concurrent.FExecutors;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.migrator.CommDirData;
import com.telteno.fspms.migrator.CommdirMigrator;
import com.telteno.fspms.migrator.MigrationStatusObserver;
import com.telteno.fspms.migrator.MigrationTask;
import com.telteno.fspms.migrator.MigrationTaskStatus;
import com.telteno.fspms.migrator.Migrator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MigrationConsoleWizard implements MigrationStatusObserver {


    /**
     * A folder counts as a commdir only when this name exists in it as a regular file.
     */
    private static final String COMMDIR_CFG = "commdir.cfg";

    /**
     * The label is read from ProgressPage's resources, so console and window show the same task
     * heading.
     */
    private static final String TASK_INFO = ResourceUtils.getResourceString(ProgressPage.class, "migrationTaskInfo");

    private final ExecutorService executor;
    private ConsoleUi console;
    /**
     * taskName and taskState hold the last task reported; statusUpdated compares against them to
     * choose between a new line, an appended state or a progress dot.
     */
    private String taskName;
    private MigrationTaskStatus.TaskState taskState = MigrationTaskStatus.TaskState.NOT_STARTED;
    /**
     * Filled only by tryToLoadKeyPair when both files load, the passphrase decrypts and the keys
     * match; reset to null at the start of every load attempt.
     */
    private KeyPair keyPair;

    /**
     * True between the migrationStarted and migrationFinished callbacks; the shutdown hook acts
     * only while it is set.
     */
    private boolean migrationStarted = false;

    /**
     * Task list from the latest migrationStarted call; while it is null, updateInProgressState
     * does nothing.
     */
    List<MigrationTask> tasks;

    /**
     * The executor is used only by the shutdown hook, which stops it after cancelling the
     * migrator.
     */
    public MigrationConsoleWizard(ExecutorService executor) {
        this.executor = executor;
    }


    public void start(final Migrator migrator, final CommDirData commDirData) {

        try {
            // If the hook cannot be registered, only a message is printed and migration still
            // proceeds without shutdown handling.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread(migrator));
        } catch (Throwable t) {
            CommdirMigrator.println("Could not add Shutdown hook");
        }

        // Check commdir path and keys argument
        console = ConsoleUiFactory.getDefaultConsoleUi();
        // The console must be set before this call, because every prompt helper reads from it.
        commDirData.setCommdirPath(enterCommDirPath(commDirData.getCommdirPath()));
        boolean keysAreCorrect;
        do {
            // Validating the path also loads the keys and asks for the passphrase, which leaves
            // keyPair filled for the check below.
            commDirData.setKeyPairPath(enterKeyPairPath(commDirData.getKeyPairPath()));
            keysAreCorrect = isKeyPairCorrectForCommdir(commDirData.getCommdirPath(), keyPair);
            if (!keysAreCorrect) {
                // A Y answer keeps the mismatched keys and proceeds; N clears the path and key
                // pair, so the loop asks for the key folder again with no default.
                keysAreCorrect = askQuestion(ResourceUtils.getResourceString("wrongCommdirKeys?"));
                if (!keysAreCorrect) {
                    commDirData.setKeyPairPath(null);
                    keyPair = null;
                }
            }
        } while (!keysAreCorrect);

        // If command-line arguments are correct - start migration
        migrator.migrate(keyPair, this);
        // After migrate returns, any task still shown as in progress is closed out as succeeded
        // and printed.
        updateInProgressState();
        System.out.println();
    }


    /**
     * Empty input repeats the question; Y or N in either case gives true or false, and any other
     * non-empty reply ends the loop and yields false. For example, 'Continue?' is shown as
     * 'Continue [Y/N] ?'.
     */
    private boolean askQuestion(String question) {
        String res = null;
        if(question.endsWith("?")) {
            question = question.substring(0, question.length() - 1); // we asking with letter options Y N, remove question sign
        }
        question = question + " [Y/N] ?";
        while (StringUtils.isNullOrEmpty(res)) {
            CommdirMigrator.print(question);
            cleanInputStream();
            res = StringUtils.toUpperCase(console.readLine()).trim();
            if ("Y".equalsIgnoreCase(res)) {
                return true;
            } else if ("N".equalsIgnoreCase(res)) {
                return false;
            }
        }

        return false;
    }

    /**
     * A given default is offered first and kept when the user just presses Enter; then the prompt
     * repeats until isRightKeysPath accepts a path, which also loads keyPair. An invalid default
     * goes straight to the prompt loop.
     */
    private String enterKeyPairPath(String path) {

        if (!StringUtils.isNullOrEmpty(path)) {
            CommdirMigrator.print(ResourceUtils.getResourceString("confirmDefKeyPairPath", new Object[]{path}));
            cleanInputStream();
            String newPath = console.readLine();
            if (!newPath.isEmpty()) {
                path = newPath;
            }
        }

        while (true) {
            if (isRightKeysPath(path)) {
                break;
            }
            CommdirMigrator.print(ResourceUtils.getResourceString("enterSigningKeysPath"));
            cleanInputStream();
            path = console.readLine();
            if (isRightKeysPath(path)) {
                break;
            }
            CommdirMigrator.println(ResourceUtils.getResourceString("invalidPathSpecified"));
        }
        return path;
    }

    /**
     * Same flow as enterKeyPairPath but checks only for the commdir config file, looping until a
     * valid folder is entered.
     */
    private String enterCommDirPath(String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            CommdirMigrator.print(ResourceUtils.getResourceString("confirmDefCommdirPath", new Object[]{path}));
            cleanInputStream();
            String newPath = console.readLine();
            if (!newPath.isEmpty()) {
                path = newPath;
            }
        }

        while (true) {
            if (isRightCommdirPath(path)) {
                break;
            }
            CommdirMigrator.print(ResourceUtils.getResourceString("enterCommdirPath"));
            cleanInputStream();
            path = console.readLine();
            if (!isRightCommdirPath(path)) {
                CommdirMigrator.println(ResourceUtils.getResourceString("invalidPathSpecified"));
            } else {
                break;
            }
        }
        return path;
    }

    /**
     * Reads and drops every character already waiting in the console reader, so keystrokes typed
     * ahead of a prompt cannot answer it; a read failure just stops the draining.
     */
    private void cleanInputStream() {
        try {
            while (console.getReader().ready()) {
                console.getReader().read();
            }
        } catch (IOException ignore) {

        }
    }

    private boolean isRightKeysPath(String keyPairPath) {
        if (StringUtils.isNullOrEmpty(keyPairPath)) {
            return false;
        }
        // Relative paths resolve against the process working directory.
        keyPairPath = new File(keyPairPath).getAbsolutePath();

        File pubFile = new File(keyPairPath, "admin.pub");
        File prvFile = new File(keyPairPath, "admin.prv");
        // Both files must exist before any key loading, and the && order means the passphrase is
        // asked for only when both are present.
        return pubFile.exists() && prvFile.exists() && tryToLoadKeyPair(pubFile, prvFile);
    }

    private boolean isRightCommdirPath(String commdirPath) {
        if (StringUtils.isNullOrEmpty(commdirPath)) {
            return false;
        }
        commdirPath = new File(commdirPath).getAbsolutePath();

        File configFile = new File(commdirPath, COMMDIR_CFG);
        return configFile.exists() && configFile.isFile();
    }

    /**
     * Loads the public key and the encrypted private key, retries with the files swapped if the
     * public key could not be read, then decrypts and checks the pair; it sets keyPair and returns
     * true only when every step succeeds.
     */
    private boolean tryToLoadKeyPair(File publicKeyFile, File privateKeyFile) {
        EncryptedPrivateKey encryptedPrivateKey = null;
        PublicKey publicKey = null;
        keyPair = null;
        try {
            // The first attempt passes no message, so a failure here prints nothing before the
            // swapped retry.
            publicKey = loadPublicKey(publicKeyFile, null);
            encryptedPrivateKey = loadEncryptedPrivateKey(privateKeyFile, "invalidPrivateKey");
        } catch (KeyLoadingException ex) {
            // Swapping is tried only when the public key failed; a valid public key with a bad
            // private file ends the attempt with the private-key message.
            if (null == publicKey) {
                // If one of the files is private, second one - public. Try to load with swapped files
                try {
                    publicKey = loadPublicKey(privateKeyFile, "invalidPublicKey");
                    encryptedPrivateKey = loadEncryptedPrivateKey(publicKeyFile, "invalidPrivateKey");
                } catch (KeyLoadingException iex) {
                }
            }
        }

        if (null != publicKey && null != encryptedPrivateKey) {
            // Now that both key formats are valid, let's ask user for the passphrase to decrypt
            PrivateKey privateKey = tryToGetPrivateKey(encryptedPrivateKey);
            if (null != privateKey) {
                if (SecurityUtils.keysMatch(publicKey, privateKey)) {
                    keyPair = new KeyPair(publicKey, privateKey);
                    return true;
                } else {
                    CommdirMigrator.println(ResourceUtils.getResourceString(KeysPage.class, "keysDoNotMatch"));
                }
            }
        }
        return false;
    }

    private PrivateKey tryToGetPrivateKey(EncryptedPrivateKey encryptedPrivateKey) {
        PrivateKey privateKey = null;

        // Up to three passphrase attempts; after the third failure null is returned and the caller
        // treats the path as invalid.
        for (int i = 0; i < 3; i++) {
            char[] passphrase = console.readPassword(ResourceUtils.getResourceString("enterPrivateKeyPassphrase"),
                    new Object[0]);
            try {
                // A passphrase that decrypts to a malformed key counts as a failed attempt, the
                // same as a wrong passphrase.
                privateKey = encryptedPrivateKey.getPrivateKey(passphrase);
            } catch (InvalidPassphraseException ignore) { // if passphrase is incorrect

            } catch (EncryptedPrivateKey.InvalidFormatException ignore) {
            } finally {
                // The passphrase characters are wiped after each attempt, whether decryption
                // succeeded or threw.
                SecurityUtils.cleanPassphrase(passphrase);
            }
            if (null != privateKey) {
                break;
            }
            CommdirMigrator.println(ResourceUtils.getResourceString(KeysPage.class, "invalidPassphrase"));
        }
        return privateKey;
    }

    /**
     * A null errMessage suppresses the printed error; otherwise the '{0}' placeholder in the
     * resource text is replaced by the file's absolute path. The exception is rethrown either way.
     */
    private PublicKey loadPublicKey(File publicKeyFile, String errMessage) throws KeyLoadingException {
        try {
            return SecurityUtils.loadPublicKey(SecurityUtils.SignatureAlgorithm.DSA, publicKeyFile);
        } catch (KeyLoadingException ex) {
            if (null!=errMessage) {
                CommdirMigrator.println(ResourceUtils.getResourceString(KeysPage.class, errMessage).replace("{0}", publicKeyFile.getAbsolutePath()));
            }
            throw ex;
        }
    }

    private EncryptedPrivateKey loadEncryptedPrivateKey(File privateKeyFile, String errMessage) throws KeyLoadingException {
        try {
            return EncryptedPrivateKey.loadEncryptedPrivateKey(privateKeyFile);
        } catch (KeyLoadingException ex) {
            if (null!=errMessage) {
                CommdirMigrator.println(ResourceUtils.getResourceString(KeysPage.class, errMessage).replace("{0}", privateKeyFile.getAbsolutePath()));
            }
            throw ex;
        }
    }

    @Override
    public void migrationStarted(List<MigrationTask> tasks) {
        // Runs before tasks is replaced, so it closes out tasks from an earlier list; on the first
        // call tasks is still null and nothing happens.
        updateInProgressState();
        migrationStarted = true;
        this.tasks = tasks;
    }

    /**
     * Marks each task still IN_PROGRESS as SUCCEEDED with an empty message and reports it through
     * statusUpdated, so its final state is printed.
     */
    private void updateInProgressState() {
        if (tasks == null) {
            return;
        }

        for (MigrationTask t : tasks) {
            if (t.getStatus().getTaskState() == MigrationTaskStatus.TaskState.IN_PROGRESS) {
                t.setTaskState(MigrationTaskStatus.TaskState.SUCCEEDED, "");
                statusUpdated(t);
            }
        }
    }

    /**
     * Returns false only when the commdir holds a state.ser under the domains tree that
     * deserializes to a MAC-signed DFSignedObject whose MAC fails for this private key. A missing
     * folder or file, another object type, or any read, class or cast failure gives true.
     */
    public static boolean isKeyPairCorrectForCommdir(final String commDirPath, KeyPair keyPair) {
        ObjectInputStream in = null;
        try {
            File domainTree = new File(commDirPath, CommDirData.FSA_DOMAINS_TREE_DIR);
            if (!domainTree.exists() || !domainTree.isDirectory()) {
                return true;
            }
            File stateSer = new File(domainTree.getAbsolutePath(), "state.ser");
            if (!stateSer.exists() || !stateSer.isFile()) {
                return true;
            }

            // The whole file is read into memory, and exactly one object is deserialized from it.
            ByteArray fileBytes = IOUtils.getFileBytes(stateSer);

            in = new ObjectInputStream(
                    new ByteArrayInputStream(fileBytes.getBytes(), 0, fileBytes.getSize()));
            Object obj = in.readObject();
            in.close();
            if (obj instanceof DFSignedObject) {
                return verifySignature((DFSignedObject)obj, keyPair.getPrivate());
            } else {
                return true;
            }
        } catch (ClassCastException ignore) {
            return true;
        } catch (ClassNotFoundException ignore) {
            return true;
        } catch (IOException ignore) {
            return true;
        } finally {
            ClosingUtils.closeQuietly(in);
        }
    }

    /**
     * Verifies the MAC of a signed Admin State object. The MAC key is the SHA-1 digest of the encoded private key.
     * Objects that are not MAC-signed, and unsupported algorithms or keys, are accepted.
     */
    public static boolean verifySignature(DFSignedObject signedObject, PrivateKey privateKey) {
        try {
            if (!signedObject.isMAC()) {
                return true;
            }

            String hmacAlgorithm = signedObject.getAlgorithm();
            Mac mac = Mac.getInstance(hmacAlgorithm);
            // SHA-1 yields a 20-byte digest, which is used as the HMAC key under the object's own
            // algorithm name.
            mac.init(new SecretKeySpec(SecurityUtils.getStandardMessageDigest(SecurityUtils.DigestAlgorithm.SHA1).digest(privateKey.getEncoded()), hmacAlgorithm));
            return signedObject.verify(mac);
        } catch (NoSuchAlgorithmException ignore) {

        } catch (InvalidKeyException ignore) {
        }
        return true;
    }

    @Override
    public void migrationFinished() {
        // Disarms the shutdown hook once migration completes.
        migrationStarted = false;
    }

    /**
     * idxPropeller steps through 0 to 3 with each printed dot; prevPropellerTime holds the
     * SystemTime reading of the last update that changed neither name nor state.
     */
    private int idxPropeller = 0;
    private long prevPropellerTime = 0;
    @Override
    public void statusUpdated(MigrationTask task) {
        if (task == null) {
            return;
        }
        // A new name starts a fresh line with the task heading; a state change on the same task
        // appends '... message' to the current line.
        if (isTaskNameChanged(task) || isTaskStateChanged(task)) {
            if (isTaskNameChanged(task)) {
                CommdirMigrator.print("\n" + TASK_INFO + " '" + task.getName() + "': " + task.getStatus().getStatusMessage());
            } else { // only state changed probably
                CommdirMigrator.print("... " + task.getStatus().getStatusMessage());
            }

            // Recorded after printing, so the next update is compared with this one.
            taskName = task.getName();
            taskState = task.getStatus().getTaskState();

        } else {
            // A repeat of the same name and state prints a dot only while in progress and only
            // when more than 5000 passed since the previous repeat, because the timestamp is reset
            // on every repeat; repeats at t, t+3000 and t+9000 print a dot only at t+9000.
            if (taskState == MigrationTaskStatus.TaskState.IN_PROGRESS) {
                long time = SystemTime.systemTime().getTime();
                if (time - prevPropellerTime > 5000) {
                    prevPropellerTime = time;
                    // The & 3 mask keeps the index in 0..3, wrapping 3 back to 0.
                    idxPropeller = ++idxPropeller & 3;
                    System.out.print(".");
                }
            }

            prevPropellerTime = SystemTime.systemTime().getTime();
        }
    }

    /**
     * Names compare ignoring case; a null taskName before the first update counts as changed.
     */
    private boolean isTaskNameChanged(MigrationTask task) {
        return taskName == null || !taskName.equalsIgnoreCase(task.getName());
    }

    /**
     * Enum compareTo returns 0 only for the same constant, so this is a plain state inequality
     * test.
     */
    private boolean isTaskStateChanged(MigrationTask task) {
        return taskState == null || taskState.compareTo(task.getStatus().getTaskState()) != 0;
    }

    /**
     * Runs at JVM shutdown and reads the outer migrationStarted flag, so an exit after
     * migrationFinished does nothing.
     */
    class ShutdownThread extends Thread {

        private final Migrator migrator;

        ShutdownThread(Migrator migrator) {
            this.migrator = migrator;
        }

        @Override
        public void run() {
            if (migrationStarted) {
                CommdirMigrator.println("Shutdown signal has been detected. Migration procedure will be terminated.");

                migrator.cancel();

                // shutdown executor
                try {
                    // Waits up to 10000 for the executor's running tasks to end; an interrupt ends
                    // the wait silently.
                    FExecutors.shutdownAndWait(executor, 10000);
                } catch (InterruptedException ignored) {

                }
            }
        }
    }
}
