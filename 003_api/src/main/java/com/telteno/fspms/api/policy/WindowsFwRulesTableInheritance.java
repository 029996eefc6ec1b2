package com.telteno.fspms.api.policy;

final class WindowsFwRulesTableInheritance extends FwRulesTableInheritance {


    /**
     Inheritance rules for FW rules tree table
     */

    static final TableInheritance INSTANCE =
            new WindowsFwRulesTableInheritance();

    private WindowsFwRulesTableInheritance() {
        // The string is passed unchanged to the base class as the key for this table; nothing else
        // here uses or checks it.
        super("1.3.6.1.4.1.2213.25.1.30.10");
    }
}
