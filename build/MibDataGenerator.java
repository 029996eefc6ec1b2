import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBCompany;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBProduct;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTableEntry;
import NortaZo.TelteNo.mib.MIBTrap;
import NortaZo.TelteNo.mib.MIBTrapRoot;
import NortaZo.TelteNo.mib.MIBTree;
import NortaZo.TelteNo.policy.impl.PolicyChoice;
import NortaZo.TelteNo.policy.impl.PolicyRange;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static NortaZo.TelteNo.policy.impl.SnmpVarTypes.INTEGER;
import static NortaZo.TelteNo.policy.impl.SnmpVarTypes.IP_ADDRESS;
import static NortaZo.TelteNo.policy.impl.SnmpVarTypes.STRING;
import static NortaZo.TelteNo.policy.impl.SnmpVarTypes.TIME_TICKS;

/**
 * Writes the bundled MIB files (a serialized MIB object each, no MIBHeader in front) for the
 * management agent (2213.11), browsing protection (2213.61), virus protection (2213.12), automatic update
 * agent (2213.42) and policy manager proxy (2213.46).
 * Usage: MibDataGenerator <output dir of com/telteno/psp/common/mibs/pm>
 */
public final class MibDataGenerator {
    private static final int V0 = 0;
    private static final int ALL = Integer.MAX_VALUE;
    /**
     * Equals Integer.MAX_VALUE. Every product puts its Alerts root under this id, e.g.
     * 1.3.6.1.4.1.2213.11.2147483647.
     */
    private static final long TRAP_ROOT_ID = 2147483647L;

    public static void main(String[] args) throws Exception {
        // Only the first argument is read.
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        // Each file name is the company id and product id of the MIB written to it, so both must
        // change together.
        write(dir.resolve("2213.11.mib.ser"), managementAgent());
        write(dir.resolve("2213.61.mib.ser"), browsingProtection());
        write(dir.resolve("2213.12.mib.ser"), virusProtection());
        write(dir.resolve("2213.42.mib.ser"), automaticUpdateAgent());
        write(dir.resolve("2213.46.mib.ser"), policyManagerProxy());
    }

    private static void write(Path file, MIB mib) throws Exception {
        // Existing files are overwritten. The output is plain Java serialization, so the files
        // load only with compatible versions of these MIB classes.
        try (OutputStream out = new FileOutputStream(file.toFile());
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(mib);
        }
    }

    // ---- 1.3.6.1.4.1.2213.11: management agent -------------------------------------------

    static MIB managementAgent() {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        MIBProduct product = new MIBProduct(11, "Management Agent");
        company.add(product);

        // Child ids append to the parent's OID, e.g. "Allow users to unload products" is
        // 1.3.6.1.4.1.2213.11.1.13.2.
        MIBTree settings = tree(product, 1, "Settings");

        MIBTree productManagement = tree(settings, 13, "Product Management");
        productManagement.add(leaf(2, "Allow users to unload products", INTEGER,
                yesNo("0", false), false));
        // The default "2" is "Not allowed".
        productManagement.add(leaf(11, "Allow users to uninstall products", INTEGER,
                choiceDefault("2", false, item("1", "Allowed"), item("2", "Not allowed")), false));
        productManagement.add(leaf(12, "Uninstallation password", STRING, plain(STRING, ""), false));

        MIBTree communications = tree(settings, 14, "Communications");
        // Locked to "centrally managed" by default; PolicyUtils accepts only "2" while locked
        communications.add(leaf(2, "Management mode", INTEGER,
                choiceDefault("2", true, item("1", "Stand-alone"), item("2", "Centrally managed")), false));
        MIBTree policyManager = tree(communications, 4, "Policy Manager");
        MIBTree serverConnection = tree(policyManager, 2, "Server Connection");
        serverConnection.add(leaf(1, "Policy Manager Server address", STRING, plain(STRING, ""), false));
        // Time ticks (1/100 s): 1 minute .. 1 day, 10 minutes by default
        serverConnection.add(leaf(2, "Polling interval", TIME_TICKS,
                range(TIME_TICKS, "60000", 6000, 8640000), true));
        // Defaults to 443, within the TCP port range 1..65535.
        serverConnection.add(leaf(15, "HTTPS port", INTEGER, range(INTEGER, "443", 1, 65535), true));
        serverConnection.add(leaf(16, "Allow switching to HTTP host communication protocol", INTEGER,
                yesNo("0", false), false));
        MIBTree pushNotifications = tree(policyManager, 12, "Push Notifications");
        pushNotifications.add(leaf(10, "Push notifications enabled", INTEGER, yesNo("1", false), false));

        MIBTree status = tree(product, 2, "Status");
        // Status leaves have no default and therefore no restriction.
        status.add(leaf(1, "Product version", STRING, null, false));
        status.add(leaf(4, "MIB version", INTEGER, null, false));
        MIBTree hostProperties = tree(status, 90, "Host Properties");
        hostProperties.add(leaf(4, "Platform", STRING, null, false));
        hostProperties.add(leaf(5, "Platform version", STRING, null, false));
        hostProperties.add(leaf(6, "WINS name", STRING, null, false));
        hostProperties.add(leaf(7, "DNS name", STRING, null, false));
        hostProperties.add(leaf(8, "IP address", IP_ADDRESS, null, false));
        hostProperties.add(leaf(9, "Unique ID", STRING, null, false));

        MIBTree operations = tree(product, 3, "Operations");
        // Policy-Based Installation sits at 2213.11.3.20.1.
        MIBTree installation = tree(tree(operations, 20, "Software Installation"), 1, "Policy-Based Installation");
        // Rows: operation id (index), jar file name, parameters, package id (PolicyBasedInstallationsImpl)
        installation.add(table(1, "Installation operations", new long[]{1}, null,
                leaf(1, "Operation ID", INTEGER, null, true),
                leaf(2, "Package file", STRING, plain(STRING, ""), false),
                leaf(3, "Parameters", STRING, plain(STRING, ""), false),
                leaf(4, "Package ID", STRING, plain(STRING, ""), false)));
        // The index array names a column by its leaf id: {10} is the ID column here, as {1} is
        // Operation ID above.
        MIBTree remoteOperations = tree(operations, 100, "Remote Operations");
        // Rows are generated per host from the started operations (OperationPolicyTableGenerator)
        remoteOperations.add(table(10, "Operations", new long[]{10}, null,
                leaf(10, "ID", STRING, null, true),
                leaf(20, "Type", STRING, null, false),
                leaf(30, "Parameters", STRING, null, false),
                leaf(40, "Result reference", STRING, null, false)));

        // %1 and %2 in the messages are placeholders, numbered from 1.
        MIBTrapRoot alerts = trapRoot(product);
        alerts.add(new MIBTrap(1, "Policy Manager Server cannot be reached",
                "Cannot connect to Policy Manager Server %1", V0, ALL));
        alerts.add(new MIBTrap(2, "Policy file rejected",
                "The policy file received from %1 was rejected: %2", V0, ALL));
        alerts.add(new MIBTrap(51, "Installation failed",
                "Installation of %1 failed: %2", V0, ALL));
        alerts.add(new MIBTrap(52, "Uninstallation failed",
                "Uninstallation of %1 failed: %2", V0, ALL));

        return new MIB("FSMA", 1, V0, company);
    }

    // ---- 1.3.6.1.4.1.2213.61: browsing protection -----------------------------------------

    static MIB browsingProtection() {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        MIBProduct product = new MIBProduct(61, "Browsing Protection");
        company.add(product);

        MIBTree settings = tree(product, 1, "Settings");
        settings.add(leaf(3, "Browsing protection enabled", INTEGER, yesNo("1", false), false));

        MIBTree browsing = tree(settings, 10, "Browsing Protection");
        browsing.add(leaf(1, "Reputation based browsing enabled", INTEGER, yesNo("1", false), false));
        browsing.add(leaf(25, "Allow users to continue to blocked pages", INTEGER, yesNo("1", false), false));
        browsing.add(table(21, "Disallowed sites", new long[]{1}, null,
                leaf(1, "Site", STRING, null, true),
                leaf(2, "Enabled", INTEGER, yesNo("1", false), false),
                leaf(3, "Comment", STRING, plain(STRING, ""), false)));

        MIBTree contentControl = tree(browsing, 5, "Content Control");
        MIBTree connectionControl = tree(contentControl, 100, "Connection Control");
        connectionControl.add(leaf(10, "Connection control enabled", INTEGER, yesNo("0", false), false));
        // Default rows list values in column order: {"Adult", "0"} is category Adult, not blocked.
        MIBTree webContentControl = tree(contentControl, 110, "Web Content Control");
        webContentControl.add(leaf(10, "Web content control enabled", INTEGER, yesNo("0", false), false));
        // Category names match the keys of common.content.allowed_categories (underscores as spaces)
        webContentControl.add(table(22, "Blocked categories", new long[]{1},
                new String[][]{{"Adult", "0"}, {"Gambling", "0"}, {"Weapons", "0"}},
                leaf(1, "Category", STRING, null, true),
                leaf(2, "Blocked", INTEGER, yesNo("0", false), false)));

        MIBTree status = tree(product, 2, "Status");
        status.add(leaf(1, "Product version", STRING, null, false));
        status.add(leaf(4, "MIB version", INTEGER, null, false));

        MIBTrapRoot alerts = trapRoot(product);
        alerts.add(new MIBTrap(1, "Web site blocked", "Access to %1 was blocked: %2", V0, ALL));

        return new MIB("FSBP", 1, V0, company);
    }

    // ---- 1.3.6.1.4.1.2213.12: virus protection (the setting of windows.realtime_scanning.scanning_enabled) ----

    static MIB virusProtection() {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        MIBProduct product = new MIBProduct(12, "Virus Protection");
        company.add(product);

        // The leaf below is 1.3.6.1.4.1.2213.12.1.111.2.10.
        MIBTree realTimeScanning = tree(tree(tree(product, 1, "Settings"), 111, "Virus Scanning"), 2, "Real-Time Scanning");
        realTimeScanning.add(leaf(10, "Real-time scanning enabled", INTEGER, yesNo("1", false), false));

        MIBTree status = tree(product, 2, "Status");
        status.add(leaf(1, "Product version", STRING, null, false));
        status.add(leaf(4, "MIB version", INTEGER, null, false));
        // Created with no traps, so each product still has an Alerts node.
        trapRoot(product);

        return new MIB("TNVP", 1, V0, company);
    }

    // ---- 1.3.6.1.4.1.2213.42: automatic update agent (the HTTP proxy of pmp.general_settings.http_proxy) ----

    static MIB automaticUpdateAgent() {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        MIBProduct product = new MIBProduct(42, "Automatic Update Agent");
        company.add(product);

        MIBTree httpProxy = tree(tree(tree(product, 1, "Settings"), 11, "Communications"), 4, "HTTP Proxy");
        // The values PmpSettings.pmpUseHttpProxy maps to HttpProxyType ids
        httpProxy.add(leaf(1, "Use HTTP proxy", INTEGER,
                choiceDefault("1", false, item("0", "No"), item("1", "Default proxy"), item("2", "User-defined proxy")), false));
        // Address is 2213.42.1.11.4.3.1.
        tree(httpProxy, 3, "User-Defined Proxy").add(leaf(1, "Address", STRING, plain(STRING, ""), false));

        MIBTree status = tree(product, 2, "Status");
        status.add(leaf(1, "Product version", STRING, null, false));
        status.add(leaf(4, "MIB version", INTEGER, null, false));
        trapRoot(product);

        return new MIB("FSAUA", 1, V0, company);
    }

    // ---- 1.3.6.1.4.1.2213.46: policy manager proxy (pmp.general_settings.software_updater.maximum_disk_space) ----

    static MIB policyManagerProxy() {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        MIBProduct product = new MIBProduct(46, "Policy Manager Proxy");
        company.add(product);

        MIBTree softwareUpdater = tree(tree(product, 1, "Settings"), 300, "Software Updater");
        // Megabytes, 20 GB by default as the proxy's own cache size
        softwareUpdater.add(leaf(200, "Maximum disk space", INTEGER, range(INTEGER, "20480", 1, Integer.MAX_VALUE), false));

        MIBTree status = tree(product, 2, "Status");
        status.add(leaf(1, "Product version", STRING, null, false));
        status.add(leaf(4, "MIB version", INTEGER, null, false));
        trapRoot(product);

        return new MIB("FSPMP", 1, V0, company);
    }

    // ---- node helpers -----------------------------------------------------------------------

    private static MIBTree tree(MIBTree parent, long id, String name) {
        // The node is already attached to its parent when returned, so callers only add children
        // to it.
        MIBTree tree = new MIBTree(id, name, V0, ALL);
        parent.add(tree);
        return tree;
    }

    private static MIBTrapRoot trapRoot(MIBProduct product) {
        MIBTrapRoot root = new MIBTrapRoot(TRAP_ROOT_ID, "Alerts", V0, ALL);
        product.add(root);
        return root;
    }

    /**
     * Each table has one entry with id 1, so a column's OID is table.1.column. For example, the
     * Disallowed sites "Site" column is 2213.61.1.10.21.1.1.
     */
    private static MIBTable table(long id, String name, long[] indexes, String[][] defaultRows, MIBLeaf... columns) {
        MIBTable table = new MIBTable(id, name, V0, ALL, indexes, defaultRows, false);
        MIBTableEntry entry = new MIBTableEntry(1, name + " entry", V0, ALL);
        table.add(entry);
        for (MIBLeaf column : columns) {
            entry.add(column);
        }
        return table;
    }

    /**
     * A leaf; its restriction is the one of its default value, whose final flag locks it on
     * clients by default.
     */
    private static MIBLeaf leaf(long id, String name, int type, SnmpVar defVal, boolean required) {
        // A leaf without a default gets no restriction.
        PolicyRestriction restriction = defVal == null ? null : defVal.getPolicyRestriction();
        // This is an exact class check, not instanceof. A bare PolicyRestriction from plain()
        // constrains nothing and is dropped, while a range or choice is kept.
        if (restriction != null && restriction.getClass() == PolicyRestriction.class) {
            restriction = null;
        } else if (restriction instanceof PolicyChoice && restriction.isFinal()) {
            // only the default carries the lock; the leaf restriction itself is not final
            restriction = new PolicyChoice(((PolicyChoice) restriction).getValueToChoiceItemMap().values()
                    .toArray(new SnmpVar[0]), false);
        }
        // Every leaf uses plain representation.
        return new MIBLeaf(id, name, V0, ALL, type, defVal, restriction, required, MIBLeaf.REPRESENTATION_PLAIN);
    }

    private static SnmpVar plain(int type, String value) {
        // Not final, so the default stays editable on clients.
        return SnmpVar.createSnmpVar(type, value, new PolicyRestriction(false));
    }

    private static SnmpVar range(int type, String value, long lower, long higher) {
        return SnmpVar.createSnmpVar(type, value, new PolicyRange(lower, higher, false));
    }

    private static SnmpVar yesNo(String value, boolean isFinal) {
        // Values are "0" for No and "1" for Yes; the default must be one of them.
        return choiceDefault(value, isFinal, item("0", "No"), item("1", "Yes"));
    }

    private static SnmpVar choiceDefault(String value, boolean isFinal, SnmpVar... items) {
        // isFinal locks this default on clients; leaf() keeps the lock off the leaf's own
        // restriction.
        return SnmpVar.createSnmpVar(INTEGER, value, new PolicyChoice(isFinal, items));
    }

    private static SnmpVar item(String value, String label) {
        // An item carries only a value and its label, no restriction.
        return SnmpVar.createSnmpVar(INTEGER, value, null, label);
    }

    private MibDataGenerator() {
    }
}
