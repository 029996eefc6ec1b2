/*
 * Holds three strings fixed at construction: a class path and the class names of an installation
 * wizard and an uninstallation wizard. No setters exist, so a RiwsParams cannot change after it is
 * built. The constructor is package-private, so only code in this package can create one, while
 * any caller can read the three values.
 */
package com.telteno.fspms.installation;

final class RiwsParams {

    private final String classPath;
    private final String installationWizardClassName;
    private final String uninstallationWizardClassName;

    RiwsParams(final String classPath, final String installationWizardClassName, final String uninstallationWizardClassName) {
        this.classPath = classPath;
        this.installationWizardClassName = installationWizardClassName;
        this.uninstallationWizardClassName = uninstallationWizardClassName;
    }

    public String getClassPath() {
        return classPath;
    }

    public String getInstallationWizardClassName() {
        return installationWizardClassName;
    }

    public String getUninstallationWizardClassName() {
        return uninstallationWizardClassName;
    }

}
