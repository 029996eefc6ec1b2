/*
 * Immutable holder of three strings: a class path and the class names of an installation wizard
 * and an uninstallation wizard. All three are set once by the package-private constructor and read
 * back through plain getters.
 */
package com.telteno.fspms.service.installation;

final class RiwsParams {

    private final String classPath;
    private final String installationWizardClassName;
    private final String uninstallationWizardClassName;

    RiwsParams(String classPath, String installationWizardClassName, String uninstallationWizardClassName) {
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
