/*
 * Turns loaded MIB definitions into an immutable Mibs model: per company, each product MIB is
 * expanded into one MibVersion per version number, with settings, tables, columns and alerts as
 * MibNode objects. Sources are gathered through the mib* methods into one lazy stream, which
 * build() consumes: each MIB becomes a CompanyMib, these are sorted by OID and grouped by company.
 * The MIB tree is walked depth first and each visit is reported to a MibVersion.Builder as paired
 * enter/leave calls. Equal nodes are interned so versions share instances, and choice lists drawn
 * from other tables are cached per setting, table and version.
 */
package com.telteno.fspms.api.mib;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBCompany;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBProduct;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTrap;
import NortaZo.TelteNo.mib.MIBTrapRoot;
import NortaZo.TelteNo.mib.MIBTree;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.IntList;
import com.telteno.common.util.Oid;
import com.telteno.fspms.api.policy.ChoiceSource;
import com.telteno.fspms.api.policy.IndexValuesRowComparator;
import com.telteno.fspms.api.policy.PolicyChoice;
import com.telteno.fspms.api.policy.PolicyRange;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicySettingType;
import com.telteno.fspms.api.policy.PolicyTable;
import com.telteno.fspms.api.policy.PolicyTableColumn;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyUtils;
import com.telteno.fspms.api.policy.PolicyValidationResult;
import com.telteno.fspms.api.policy.TableNodeAtVersion;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public final class MibsBuilder {
	/**
	 * Child ids of product-level branches whose subtrees are also wrapped in admin-policy markers
	 * by buildProductSubtree.
	 */
	private static final int SETTINGS_BRANCH_ID = 1;
	private static final int OPERATIONS_BRANCH_ID = 3;
	/**
	 * Short OIDs, as returned by getShortOid, of settings whose choices are fixed to a known table
	 * instead of MIB properties.
	 */
	private static final String INTERNET_SHIELD_DEFAULT_SECURITY_LEVEL = "2213.25.1.30.20";
	private static final String INTERNET_SHIELD_ACTIVE_SECURITY_LEVEL = "2213.25.1.30.30";
	private static final String INTERNET_SHIELD_AUTOSELECT_SECURITY_LEVEL = "2213.25.1.30.40.1.20";
	private static final String INTERNET_SHIELD_STATUS_ACTIVE_SECURITY_LEVEL = "2213.25.2.50.10";
	private static final String INTERNET_SHIELD_RULES_PROFILE_ID = "2213.25.1.10.1.10";
	private static final String LINUX_SECURITY_MINIMUM_SECURITY_LEVEL = "2213.45.1.60.40.30";
	private static final String LINUX_SECURITY_ACTIVE_SECURITY_LEVEL = "2213.45.1.60.40.40";
	private static final String LINUX_SECURITY_STATUS_ACTIVE_SECURITY_LEVEL = "2213.45.2.60.40.50";
	private static final String LINUX_SECURITY_RULES_PROFILE_ID = "2213.45.1.60.20.1.10";
	/**
	 * Property-name prefix shared by the table row chooser properties read in createChoiceSource.
	 */
	private static final String TABLE_ROW_CHOOSER = "User.tableRowChooser.";
	private static final Pattern PROP_FILTER_REGEX_PATTERN = Pattern.compile("User.tableRowChooser.*");
	private static final String TABLE_ROW_CHOOSER_TREAT_AS_REQUIRED = TABLE_ROW_CHOOSER + "mandatoryRequired";
	private static final String TABLE_ROW_CHOOSER_NAME_COLUMN_ID = TABLE_ROW_CHOOSER + "nameColumnId";
	private static final String TABLE_ROW_CHOOSER_ID_COLUMN_ID = TABLE_ROW_CHOOSER + "idColumnId";
	private static final String TABLE_ROW_CHOOSER_TABLE_OID = TABLE_ROW_CHOOSER + "tableOid";
	/**
	 * Keys such as "User.tableRowChooser.rowFilter.fieldRegex.4", whose trailing digits give the
	 * column id whose field the filter applies to.
	 */
	private static final String TABLE_ROW_CHOOSER_FIELD_REGEX = TABLE_ROW_CHOOSER + "rowFilter.fieldRegex.";
	private static final Pattern ROW_FILTER_FIELD_REGEX_PROP_PATTERN =
		Pattern.compile(TABLE_ROW_CHOOSER_FIELD_REGEX + "(\\d+)");

	/**
	 * Sources added so far, joined in call order; build() consumes this stream, so one builder can
	 * build only once.
	 */
	private Stream<MIB> mibs = Stream.empty();
	/**
	 * Choice lists built from table rows, keyed by setting OID, table OID and MIB version;
	 * concurrent so computeIfAbsent can run inside stream lambdas.
	 */
	private final Map<String, List<PolicyChoice>> dynamicChoices = new ConcurrentHashMap<>();
	/**
	 * Intern pool: maps a node to the first equal instance stored, so versions and tables reuse
	 * one object per distinct node.
	 */
	private final Map<MibNode, MibNode> interns = new ConcurrentHashMap<>();

	private MibsBuilder() {}

	public MibsBuilder mibs(MIB... mibs) {
		return mibStream(Stream.of(mibs));
	}

	public MibsBuilder mibByteStream(Stream<ByteArray> mibBytes) {
		Objects.requireNonNull(mibBytes);
		return mibStream(
			mibBytes.map(ByteArray::getInputStream)
				.map(MIB::loadMibFromInternalStream)
		);
	}

	public MibsBuilder mibBytes(Stream<byte[]> mibBytes) {
		Objects.requireNonNull(mibBytes);
		return mibStream(
			mibBytes.map(ByteArrayInputStream::new)
				.map(MIB::loadMibFromInternalStream)
		);
	}

	/**
	 * Each call appends the given stream after any earlier ones, so MIBs are processed in the
	 * order they were added.
	 */
	public MibsBuilder mibStream(Stream<MIB> mibs) {
		Objects.requireNonNull(mibs);
		if (this.mibs == null) {
			this.mibs = mibs;
		} else {
			this.mibs = Stream.concat(this.mibs, mibs);
		}
		return this;
	}

	/**
	 * Terminal step: consumes the gathered stream through buildCompanies.
	 */
	public Mibs build() {
		return new Mibs(buildCompanies());
	}

	/**
	 * Each MIB is built, sorted by full product OID, then grouped by Company, which compares by
	 * company OID only; the LinkedHashMap keeps the groups in the order their first MIB appears
	 * after sorting, and each group keeps its MIBs in OID order.
	 */
	private CompanyMibs[] buildCompanies() {
		return mibs.map(this::buildCompanyMib)
			.sorted()
			.collect(Collectors.groupingBy(
				CompanyMib::getCompany,
				LinkedHashMap::new,
				Collectors.mapping(CompanyMib::getMib,
					Collectors.toList())))
			.entrySet()
			.stream()
			.map(entry -> new CompanyMibs(
				entry.getKey().oid,
				entry.getKey().companyName,
				entry.getValue()))
			.toArray(CompanyMibs[]::new);
	}

	/**
	 * Builds one MibVersion per version from 0 to the latest inclusive, so a latest version of 3
	 * yields an array of 4, indexed by version number; alerts are taken from the latest version
	 * only.
	 */
	private CompanyMib buildCompanyMib(MIB sourceMib) {
		MIBCompany company = sourceMib.getCompany();
		MIBProduct product = company.getProduct();
		int versionCount = sourceMib.getLatestVersion() + 1;
		MibVersion[] mibVersions = new MibVersion[versionCount];
		for (int mibVersion = 0; mibVersion < versionCount; ++mibVersion) {
			MibVersion.Builder builder = MibVersion.Builder.mibVersion();
			buildProductSubtree(product, mibVersion, builder);
			mibVersions[mibVersion] = builder.build();
		}
		Mib mib = new Mib(product.getOid(),
			product.getName(),
			sourceMib.getName(),
			buildAlerts(sourceMib),
			mibVersions);
		return new CompanyMib(company.getName(), mib);
	}

	/**
	 * Every child of the trap root at the latest version is cast to MIBTrap, so the trap root must
	 * hold only traps.
	 */
	private List<AlertMibNode> buildAlerts(MIB sourceMib) {
		int mibVersion = sourceMib.getLatestVersion();
		MIBTrapRoot trapRoot = sourceMib.getCompany().getProduct().getTrapRoot();
		return trapRoot.getChildrenAsList(mibVersion)
			.stream()
			.map(MIBTrap.class::cast)
			.map(trap -> new AlertMibNode(trap.getOid(), trap.getName(), trap.getMessage()))
			.collect(Collectors.toList());
	}

	/**
	 * Only tree children other than the trap root are walked; leaves or tables directly under the
	 * product are skipped.
	 */
	private void buildProductSubtree(MIBProduct product,
		int mibVersion,
		MibVersion.Builder builder) {
		product.getChildrenAsList(mibVersion)
			.stream()
			.filter(child -> child instanceof MIBTree && !(child instanceof MIBTrapRoot))
			.forEach(child -> {
				SubtreeMibNode node = intern(new SubtreeMibNode(child.getOid(), child.getName()));
				long childNodeId = child.getId();
				// For ids 1 and 3 the admin-policy markers enclose the subtree markers, entered
				// first and left last, so the builder sees properly nested scopes.
				boolean adminPolicies = childNodeId == SETTINGS_BRANCH_ID
					|| childNodeId == OPERATIONS_BRANCH_ID;
				if (adminPolicies) {
					builder.enterAdminPolicies(node);
				}
				builder.enterSubtree(node);
				buildSubtree((MIBTree) child, mibVersion, builder);
				builder.leaveSubtree(node);
				if (adminPolicies) {
					builder.leaveAdminPolicies(node);
				}
			});
	}

	/**
	 * Leaves become settings, tables become table nodes, and any other child is cast to MIBTree
	 * and walked recursively between enter and leave calls, so the builder receives a depth-first,
	 * bracketed walk.
	 */
	private void buildSubtree(MIBTree subTree, int mibVersion, MibVersion.Builder builder) {
		for (MIBNode child : subTree.getChildrenAsList(mibVersion)) {
			if (child instanceof MIBLeaf) {
				buildSetting((MIBLeaf) child, mibVersion, builder);
			} else if (child instanceof MIBTable) {
				buildTable((MIBTable) child, mibVersion, builder);
			} else {
				SubtreeMibNode node = intern(new SubtreeMibNode(child.getOid(), child.getName()));
				builder.enterSubtree(node);
				buildSubtree((MIBTree) child, mibVersion, builder);
				builder.leaveSubtree(node);
			}
		}
	}

	/**
	 * Derives choices and range from the leaf's restriction, resolves the setting type from them,
	 * then validates the MIB default against the restriction and lock flag to build an unchanged,
	 * inherited default PolicySetting.
	 */
	private void buildSetting(MIBLeaf mibNode, int mibVersion, MibVersion.Builder builder) {
		String oid = mibNode.getOid();
		String name = mibNode.getName();
		// Passing this lets table-backed choice sources build their table node through this
		// builder's intern pool.
		ChoiceSource choiceSource = createChoiceSource(mibNode, mibVersion, this);
		List<PolicyChoice> choices = getChoices(mibNode, mibVersion, choiceSource);
		PolicyRestriction restriction = mibNode.getRestriction();
		PolicyRange range = getRange(restriction);
		PolicySettingType type =
			PolicySettingType.resolveSettingType(mibNode, choiceSource, choices, range);
		String value = getDefaultValue(mibNode);
		boolean lockedOnClient = isLockedOnClientByDefault(mibNode);
		PolicyValidationResult validationResult = PolicyUtils
			.validateValueAndRestrictions(mibNode,
				value,
				restriction,
				lockedOnClient);
		// The leaf's numeric type is used directly as an index into
		// PolicyFileSettingType.values(), so it must lie within that enum's range.
		builder.visitSetting((SettingMibNode) intern(new SettingMibNode(oid,
			name,
			PolicyFileSettingType.values()[mibNode.getType()],
			type,
			choiceSource,
			PolicyUtils.isRequired(mibNode),
			PolicySetting.Builder
				.policySetting()
				.name(name)
				.oid(oid)
				.changed(false)
				.lockedOnClient(lockedOnClient)
				.lockedOnClientInherited(true)
				.lockedOnClientChanged(false)
				.type(type)
				.choices(choices)
				.range(range)
				.value(value)
				.valueInherited(true)
				.inheritedValue(value)
				.validationResult(validationResult)
				.build())));
	}

	/**
	 * Column nodes are reported between enterTable and leaveTable, in column order.
	 */
	private void buildTable(MIBTable tableNode, int mibVersion, MibVersion.Builder builder) {
		TableMibNode node;
		if (!PolicyUtils.isFwRulesTable(tableNode.getOid())) {
			node = createTable(tableNode, mibVersion);
		} else {
			node = createFwRulesTable(tableNode, mibVersion);
		}
		builder.enterTable(node);
		node.getColumnNodes().forEach(builder::visitColumn);
		builder.leaveTable(node);
	}

	/**
	 * Default rows carry exactly one field per column here, unlike the firewall-rules variant
	 * below.
	 */
	private TableMibNode createTable(MIBTable tableNode, int mibVersion) {
		List<ColumnMibNode> columnNodes = createColumnNodes(tableNode, mibVersion);
		String oid = tableNode.getOid();
		String name = tableNode.getName();
		List<PolicyTableColumn> columns = createColumns(columnNodes);
		boolean lockedOnClient = tableNode.isLockedOnClientByDefault();
		int columnCount = tableNode.getColumnCount(mibVersion);
		List<PolicyTableRow> clientRows =
			createDefaultRows(tableNode, mibVersion, columnNodes, columns, columnCount, lockedOnClient);
		return (TableMibNode) intern(new TableMibNode(oid,
			name,
			new IntList(tableNode.getIndexColumns(mibVersion)),
			columnNodes,
			PolicyTable.Builder
				.policyTable()
				.name(name)
				.oid(oid)
				.changed(false)
				.lockedOnClient(lockedOnClient)
				.lockedOnClientInherited(true)
				.lockedOnClientChanged(false)
				.columns(columns)
				.clientRows(clientRows)
				.build(),
			Arrays.asList(tableNode.getRowDefaults(mibVersion))));
	}

	/**
	 * Builds two default policies: defaultPolicy, whose rows are inherited, and a root-domain copy
	 * whose rows are the same but marked not inherited; both go into the node.
	 */
	private FwRulesTableMibNode createFwRulesTable(MIBTable tableNode, int mibVersion) {
		List<ColumnMibNode> columnNodes = createColumnNodes(tableNode, mibVersion);
		String oid = tableNode.getOid();
		String name = tableNode.getName();
		List<PolicyTableColumn> columns = createColumns(columnNodes);
		boolean lockedOnClient = tableNode.isLockedOnClientByDefault();

		// Rows carry one extra trailing field holding a copy of the second field's value
		int rowFieldCount = tableNode.getColumnCount(mibVersion) + 1;
		List<PolicyTableRow> clientRows =
			createDefaultRows(tableNode, mibVersion, columnNodes, columns, rowFieldCount, lockedOnClient)
				.stream()
				.map(row -> PolicyTableRow.Builder
					.samePolicyTableRowAs(row)
					.changeValue(rowFieldCount - 1, row.getValue(1))
					.build())
				.collect(Collectors.toList());
		PolicyTable defaultPolicy = PolicyTable.Builder
			.policyTable()
			.name(name)
			.oid(oid)
			.changed(false)
			.lockedOnClient(lockedOnClient)
			.lockedOnClientInherited(true)
			.lockedOnClientChanged(false)
			.columns(columns)
			.clientRows(clientRows)
			.build();
		// Copies rows from the built policy rather than clientRows, so the root-domain rows match
		// what the PolicyTable holds.
		List<PolicyTableRow> rootDomainDefaultClientRows = defaultPolicy.getClientRows()
			.stream()
			.map(row -> PolicyTableRow.Builder.samePolicyTableRowAs(row).inherited(false).build())
			.collect(Collectors.toList());
		PolicyTable rootDomainDefaultPolicy = PolicyTable.Builder
			.samePolicyTableAs(defaultPolicy)
			.clientRows(rootDomainDefaultClientRows)
			.build();
		return intern(new FwRulesTableMibNode(oid,
			name,
			new IntList(tableNode.getIndexColumns(mibVersion)),
			columnNodes,
			rootDomainDefaultPolicy,
			defaultPolicy,
			Arrays.asList(tableNode.getRowDefaults(mibVersion))));
	}

	/**
	 * Builds a ColumnMibNode per column in column order, with the same default-setting derivation
	 * as buildSetting; a column counts as an index column when its id is among the table's index
	 * ids.
	 */
	private List<ColumnMibNode> createColumnNodes(MIBTable tableNode, int mibVersion) {
		int columnCount = tableNode.getColumnCount(mibVersion);
		List<ColumnMibNode> columns = new ArrayList<>(columnCount);
		PolicyFileSettingType[] policyFileTypes = PolicyFileSettingType.values();
		// Boxed to Long so contains can compare with columnNode.getId().
		List<Long> indexColumnIds = Arrays.stream(tableNode.getIndexes()).boxed().collect(Collectors.toList());
		for (int i = 0; i < columnCount; ++i) {
			MIBLeaf columnNode = tableNode.getColumnNode(i, mibVersion);
			String oid = columnNode.getOid();
			String name = columnNode.getName();
			ChoiceSource choiceSource = createChoiceSource(columnNode, mibVersion, this);
			List<PolicyChoice> choices = getChoices(columnNode, mibVersion, choiceSource);
			PolicyRestriction restriction = columnNode.getRestriction();
			PolicyRange range = getRange(restriction);
			PolicySettingType type = PolicySettingType.resolveSettingType(columnNode,
				choiceSource,
				choices,
				range);
			String value = getDefaultValue(columnNode);
			boolean lockedOnClient = isLockedOnClientByDefault(columnNode);
			PolicyValidationResult validationResult = PolicyUtils
				.validateValueAndRestrictions(columnNode,
					value,
					restriction,
					lockedOnClient);
			columns.add((ColumnMibNode) intern(new ColumnMibNode(oid,
				name,
				policyFileTypes[columnNode.getType()],
				type,
				choiceSource,
				PolicyUtils.isRequired(columnNode),
				PolicySetting.Builder
					.policySetting()
					.name(name)
					.oid(oid)
					.changed(false)
					.lockedOnClient(lockedOnClient)
					.lockedOnClientInherited(true)
					.lockedOnClientChanged(false)
					.type(type)
					.choices(choices)
					.range(range)
					.value(value)
					.valueInherited(true)
					.validationResult(validationResult)
					.build(),
				indexColumnIds.contains(columnNode.getId()))));
		}
		return columns;
	}

	/**
	 * Each table column copies name, OID, type, range and choices from its column node's default
	 * setting, so the lists line up index by index.
	 */
	private List<PolicyTableColumn> createColumns(List<ColumnMibNode> columnNodes) {
		return columnNodes.stream()
			.map(columnNode -> PolicyTableColumn.Builder
				.policyTableColumn()
				.name(columnNode.getName())
				.oid(columnNode.getOid())
				.type(columnNode.getType())
				.range(columnNode.getDefaultPolicy().getRange())
				.choices(columnNode.getDefaultPolicy().getPolicyChoices())
				.build())
			.collect(Collectors.toList());
	}

	/**
	 * Builds inherited, unchanged rows from the MIB defaults, gives each an id, validates it
	 * against the column nodes, then sorts rows by index values; a table without default rows
	 * yields an empty list.
	 */
	private List<PolicyTableRow> createDefaultRows(MIBTable tableNode,
		int mibVersion,
		List<ColumnMibNode> columnNodes,
		List<PolicyTableColumn> columns,
		int rowFieldCount,
		boolean isLockedOnClient) {
		String[][] defaultRowValues = tableNode.getDefaultRowValues(mibVersion);
		if (defaultRowValues == null) {
			return Collections.emptyList();
		}
		return Arrays.stream(defaultRowValues)
			.map(rowValues -> PolicyTableRow.Builder.policyTableRow()
				.inherited(true)
				.added(false)
				.changed(false)
				.values(rowValues)
				.rowFieldCount(rowFieldCount)
				.tableNode(new TableNodeAtVersion(tableNode, mibVersion))
				.makeId()
				.validateAndBuild(columnNodes,
					columns,
					isLockedOnClient))
			.sorted(new IndexValuesRowComparator(tableNode, mibVersion))
			.collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private <T extends MibNode> T intern(T node) {
		return (T)interns.computeIfAbsent(node, n -> node);
	}

	/**
	 * Table-backed sources take choices from the source table's default rows; other settings get
	 * choices from the restriction, which is null when it is not a choice restriction.
	 */
	private List<PolicyChoice> getChoices(MIBLeaf settingNode,
		int mibVersion,
		ChoiceSource choiceSource) {
		if (choiceSource.isDynamic()) {
			String tableOid = choiceSource.getTableOid();
			// The table node is resolved eagerly on every call, even when the cache already holds
			// the list.
			MIBTable tableNode = (MIBTable) settingNode.getMib().getNode(tableOid, mibVersion);
			// Choices from a table are cached per setting OID, table OID and MIB version, so each
			// setting gets a list built with its own filters and flags.
			return dynamicChoices.computeIfAbsent(settingNode.getOid() + "@" + tableOid + "@" + mibVersion,
				key -> createChoices(settingNode, mibVersion, choiceSource, tableNode));
		}
		return getChoices(settingNode.getRestriction());
	}

	private List<PolicyChoice> createChoices(MIBLeaf settingNode,
		int mibVersion,
		ChoiceSource choiceSource,
		MIBTable tableMibNode) {
		// As in createDefaultRows, a table without default rows yields no rows.
		String[][] defaultRowValues = tableMibNode.getDefaultRowValues(mibVersion);
		// The setting's required flag is passed on, so the source can shape its list according to
		// whether a value is mandatory.
		return choiceSource.createChoices(
			defaultRowValues != null ? Arrays.stream(defaultRowValues) : Stream.empty(),
			PolicyUtils.isRequired(settingNode));
	}

	public static MibsBuilder mibsBuilder() {
		return new MibsBuilder();
	}

	public static MibsBuilder mibsBuilder(MIB... mibs) {
		return mibsBuilder().mibs(mibs);
	}

	/**
	 * Picks the choice source for a leaf: fixed table-backed sources for the known security-level
	 * and profile-id OIDs, otherwise one described by User.tableRowChooser properties, else
	 * ChoiceSource.MIB. A null mibsBuilder leaves the source without a table node.
	 */
	public static ChoiceSource createChoiceSource(MIBLeaf node, int mibVersion, MibsBuilder mibsBuilder) {
		String oid = node.getShortOid();
		MIB mib = node.getMib();
		if (! StringUtils.isBlank(oid)) {
			if (INTERNET_SHIELD_DEFAULT_SECURITY_LEVEL.equals(oid) ||
				INTERNET_SHIELD_ACTIVE_SECURITY_LEVEL.equals(oid) ||
				INTERNET_SHIELD_AUTOSELECT_SECURITY_LEVEL.equals(oid) ||
				INTERNET_SHIELD_STATUS_ACTIVE_SECURITY_LEVEL.equals(oid)) {
				ChoiceSource.Builder builder = ChoiceSource.Builder.tableChoiceSource()
					.tableOid("1.3.6.1.4.1.2213.25.1.30.10")
					.tableMibNode(createTableMibNode(mibsBuilder, mib, "1.3.6.1.4.1.2213.25.1.30.10", mibVersion))
					.idColumnIndex(0)
					.nameColumnIndex(1)
					.treatAsRequired(true);
				// Only the default-level setting filters on field 7, and every setting in this
				// group except the status one filters field 5 to "[0-1]"; the profile-id settings
				// below use no filters or column indexes.
				if (INTERNET_SHIELD_DEFAULT_SECURITY_LEVEL.equals(oid)) builder.rowFieldFilter(7, "1");
				if (!INTERNET_SHIELD_STATUS_ACTIVE_SECURITY_LEVEL.equals(oid)) builder.rowFieldFilter(5, "[0-1]");
				return builder.build();
			}
			if (LINUX_SECURITY_MINIMUM_SECURITY_LEVEL.equals(oid) ||
				LINUX_SECURITY_ACTIVE_SECURITY_LEVEL.equals(oid) ||
				LINUX_SECURITY_STATUS_ACTIVE_SECURITY_LEVEL.equals(oid)) {
				ChoiceSource.Builder builder = ChoiceSource.Builder.tableChoiceSource()
					.tableOid("1.3.6.1.4.1.2213.45.1.60.40.10")
					.tableMibNode(createTableMibNode(mibsBuilder, mib, "1.3.6.1.4.1.2213.45.1.60.40.10", mibVersion))
					.idColumnIndex(0)
					.nameColumnIndex(1)
					.treatAsRequired(true);
				if (LINUX_SECURITY_MINIMUM_SECURITY_LEVEL.equals(oid)) builder.rowFieldFilter(7, "1");
				if (!LINUX_SECURITY_STATUS_ACTIVE_SECURITY_LEVEL.equals(oid)) builder.rowFieldFilter(5, "[0-1]");
				return builder.build();
			}
			if (INTERNET_SHIELD_RULES_PROFILE_ID.equals(oid)) {
				return ChoiceSource.Builder.tableChoiceSource()
					.tableOid("1.3.6.1.4.1.2213.25.1.30.10")
					.tableMibNode(createTableMibNode(mibsBuilder, mib, "1.3.6.1.4.1.2213.25.1.30.10", mibVersion))
					.build();
			}
			if (LINUX_SECURITY_RULES_PROFILE_ID.equals(oid)) {
				return ChoiceSource.Builder.tableChoiceSource()
					.tableOid("1.3.6.1.4.1.2213.45.1.60.40.10")
					.tableMibNode(createTableMibNode(mibsBuilder, mib, "1.3.6.1.4.1.2213.45.1.60.40.10", mibVersion))
					.build();
			}
		}
		Set<String> propertyNames = node.getPropertyNames();
		// Both the table OID and the id column are required; without either the setting takes
		// choices from its own MIB restriction.
		if (propertyNames.contains(TABLE_ROW_CHOOSER_TABLE_OID) &&
			propertyNames.contains(TABLE_ROW_CHOOSER_ID_COLUMN_ID)) {
			// Collects only the chooser properties, as strings, into a map keyed by full property
			// name.
			Map<String, String> props = propertyNames.stream()
				.filter(propName -> PROP_FILTER_REGEX_PATTERN.matcher(propName).matches())
				.collect(Collectors.toMap(Function.identity(),
					propName -> node.getProperty(propName).toString()));
			String tableOid = props.get(TABLE_ROW_CHOOSER_TABLE_OID);
			MIBNode mibNode = mib.getNode(tableOid, mibVersion);
			// A missing node or a non-table node at the given OID falls back to MIB choices.
			if (! (mibNode instanceof MIBTable)) {
				return ChoiceSource.MIB;
			}
			MIBTable tableMibNode = (MIBTable) mibNode;
			int idFieldIndex = getIdColumnIndex(tableMibNode, mibVersion, props);
			// An unparsable id column gives -1 here, and any negative index falls back to MIB
			// choices instead of a broken table source.
			if (idFieldIndex < 0) {
				return ChoiceSource.MIB;
			}
			int nameFieldIndex = getNameColumnIndex(tableMibNode, mibVersion, props);
			// Absent or non-"true" values give false, per Boolean.parseBoolean.
			boolean treatAsRequired = Boolean.parseBoolean(props.get(TABLE_ROW_CHOOSER_TREAT_AS_REQUIRED));
			ChoiceSource.Builder builder = ChoiceSource.Builder.tableChoiceSource()
				.tableOid(tableOid)
				.tableMibNode(createTableMibNode(mibsBuilder, mib, tableOid, mibVersion))
				.idColumnIndex(idFieldIndex)
				.nameColumnIndex(nameFieldIndex)
				.treatAsRequired(treatAsRequired);
			// Each fieldRegex property adds one filter on the field holding that column id; a
			// non-numeric suffix or a filter rejected with PatternSyntaxException drops only that
			// property.
			for (Map.Entry<String, String> entry : props.entrySet()) {
				try {
					String propertyName = entry.getKey();
					Matcher matcher = ROW_FILTER_FIELD_REGEX_PROP_PATTERN.matcher(propertyName);
					if (! matcher.matches()) {
						continue;
					}
					int columnId = IntegerUtils.parseInt(matcher.group(1));
					int fieldIndex = tableMibNode.getEntry(mibVersion).indexOf(columnId, mibVersion);
					builder.rowFieldFilter(fieldIndex, entry.getValue());
				} catch (FNumberFormatException | PatternSyntaxException e) {
					// Ignore, move along to next property
				}
			}
			return builder.build();
		}
		return ChoiceSource.MIB;
	}

	/**
	 * Builds the table node through the given builder so it is interned with the other nodes; the
	 * node at the OID must be a MIBTable.
	 */
	private static TableMibNode createTableMibNode(MibsBuilder mibsBuilder, MIB mib, String oid, int mibVersion) {
		return mibsBuilder != null ? mibsBuilder.createTable((MIBTable) mib.getNode(oid, mibVersion), mibVersion) : null;
	}

	/**
	 * Converts the configured column id to the field position in the table entry at this version;
	 * a non-numeric id gives -1.
	 */
	private static int getIdColumnIndex(MIBTable tableMibNode,
		int mibVersion,
		Map<String, String> tableRowChooserProperties) {
		int idFieldIndex;
		try {
			int columnId =
				IntegerUtils.parseInt(tableRowChooserProperties.get(TABLE_ROW_CHOOSER_ID_COLUMN_ID));
			idFieldIndex = tableMibNode.getEntry(mibVersion).indexOf(columnId, mibVersion);
		} catch (FNumberFormatException e) {
			return -1;
		}
		return idFieldIndex;
	}

	/**
	 * A blank or non-numeric name column falls back to the id column, so choices then show the id
	 * as their name.
	 */
	private static int getNameColumnIndex(MIBTable tableMibNode,
		int mibVersion,
		Map<String, String> tableRowChooserProperties) {
		int nameFieldIndex;
		try {
			String nameId = tableRowChooserProperties.get(TABLE_ROW_CHOOSER_NAME_COLUMN_ID);
			if (! StringUtils.isBlank(nameId)) {
				int columnId = IntegerUtils.parseInt(nameId);
				nameFieldIndex = tableMibNode.getEntry(mibVersion).indexOf(columnId, mibVersion);
			} else {
				nameFieldIndex = getIdColumnIndex(tableMibNode,
					mibVersion,
					tableRowChooserProperties);
			}
		} catch (FNumberFormatException e) {
			nameFieldIndex = getIdColumnIndex(tableMibNode, mibVersion, tableRowChooserProperties);
		}
		return nameFieldIndex;
	}

    /**
     * Leaves are locked only when their default value carries a final restriction, tables use
     * their own flag, and null, leaves without a default and other node types are unlocked.
     */
    public static boolean isLockedOnClientByDefault(MIBNode mibNode)
    {
			if (mibNode == null)
			{
					return false;
			}
			else if (mibNode instanceof MIBLeaf)
			{
					MIBLeaf mibLeaf = (MIBLeaf)mibNode;
					SnmpVar defaultValue = mibLeaf.getDefVal();
					if (defaultValue != null)
					{
							PolicyRestriction restriction = defaultValue.getPolicyRestriction();
							return (restriction != null && restriction.isFinal());
					}
			}
			else if (mibNode instanceof MIBTable)
			{
					return ((MIBTable)mibNode).isLockedOnClientByDefault();
			}
			return false;
		}

	/**
	 * Converts each map entry into a choice whose value is the key and whose name is the visible
	 * value, or the item value when the visible value is null; list order follows the map's
	 * iteration order.
	 */
	public static List<PolicyChoice> getChoices(PolicyRestriction restriction)
	{
		if (restriction instanceof NortaZo.TelteNo.policy.impl.PolicyChoice)
		{
			NortaZo.TelteNo.policy.impl.PolicyChoice sourcePolicyChoice = (NortaZo.TelteNo.policy.impl.PolicyChoice)restriction;
			return sourcePolicyChoice.getValueToChoiceItemMap()
				.entrySet()
				.stream()
				.map(entry -> PolicyChoice.Builder.policyChoice()
					.name(Optional.ofNullable(entry.getValue().getVisibleValue())
						.orElse(entry.getValue().getValue()))
					.value(entry.getKey())
					.build())
				.collect(Collectors.toList());
		}
		return null;
	}

	/**
	 * @param restriction policy restriction data
	 * @return a range if one exists; {@code null} otherwise
	 */
	public static PolicyRange getRange(PolicyRestriction restriction)
	{
		if (restriction instanceof NortaZo.TelteNo.policy.impl.PolicyRange)
		{
			NortaZo.TelteNo.policy.impl.PolicyRange range =
				(NortaZo.TelteNo.policy.impl.PolicyRange)restriction;
			return PolicyRange.Builder
				.policyRange()
				.begin(range.getLongLower())
				.end(range.getLongHigher())
				.build();
		}
		return null;
	}

	/**
	 * Both a missing default and a null default value give the empty string, so callers never
	 * receive null.
	 */
	public static String getDefaultValue(MIBLeaf settingNode) {
		SnmpVar mibDefault = settingNode.getDefVal();
		return mibDefault != null ? com.telteno.common.lang.StringUtils.normalizeNullToEmpty(mibDefault.getValue()) : "";
	}

	/**
	 * Grouping key for buildCompanies; equality and hash use only the OID, so MIBs with the same
	 * company OID share one group whatever names they report.
	 */
	private static final class Company {
		final String companyName;
		final String oid;

		Company(String companyName, String oid) {
			this.companyName = companyName;
			this.oid = oid;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (! (o instanceof Company)) return false;
			Company that = (Company) o;
			return Objects.equals(oid, that.oid);
		}

		@Override
		public int hashCode() {
			return Objects.hash(oid);
		}
	}

	/**
	 * Sort key pairing a built Mib with its company; comparison uses the full product OID, which
	 * sets the order of companies and of MIBs within each company.
	 */
	private static final class CompanyMib implements Comparable<CompanyMib> {
		final Company company;
		final Mib mib;
		final Oid oid;

		/**
		 * The company OID is derived from the MIB's own OID, not from the source company node.
		 */
		CompanyMib(String companyName, Mib mib) {
			String oid = mib.getOid();
			this.company = new Company(companyName, Oid.getCompanyOid(oid));
			this.mib = mib;
			this.oid = new Oid(oid);
		}

		Company getCompany() {
			return company;
		}

		Mib getMib() {
			return mib;
		}

		@Override
		public int compareTo(CompanyMib that) {
			return Oid.comparator().compare(this.oid, that.oid);
		}
	}
}
