/*
 * Holds one installation's report as a mutable, serializable value. The identifiers are
 * installationUuid, winName and uid. It also carries an ntErrorCode/ntErrorMessage pair, an
 * errorDescr with errorCode and errorParams, and trapNum, trapOid and trapParams. Instances are
 * filled either through the setters or through the nested Builder, which gathers the same eleven
 * values and copies them into a new report in build(). equals and hashCode both cover all eleven
 * fields, so two reports match only when every field matches, nulls included.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The implicit no-argument constructor leaves every field null, and any field may stay null, since
 * no setter or builder step checks its input.
 */
public final class InstallationReport implements Serializable {
    /**
     * The UID is fixed rather than computed by the JVM, so serialized reports stay readable as
     * long as this value is unchanged; changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String installationUuid;
    private String winName;
    private String uid;
    
    private String ntErrorCode;
    private String ntErrorMessage;

    private String errorDescr;
    private String errorCode;
    private List<String> errorParams;

    private String trapNum;
    private String trapOid;
    private List<String> trapParams;

    public String getInstallationUuid() {
        return installationUuid;
    }

    public void setInstallationUuid(String installationUuid) {
        this.installationUuid = installationUuid;
    }
    
    public String getWinName() {
        return winName;
    }

    public void setWinName(String winName) {
        this.winName = winName;
    }
    
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getNtErrorCode() {
        return ntErrorCode;
    }
    
    public void setNtErrorCode(String ntErrorCode) {
        this.ntErrorCode = ntErrorCode;
    }
    
    public String getNtErrorMessage() {
        return ntErrorMessage;
    }
    
    public void setNtErrorMessage(String ntErrorMessage) {
        this.ntErrorMessage = ntErrorMessage;
    }
    
    public String getErrorDescr() {
        return errorDescr;
    }

    public void setErrorDescr(String errorDescr) {
        this.errorDescr = errorDescr;
    }
    
    public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<String> getErrorParams() {
		return errorParams;
	}

	/**
	 * The list is stored as given, not copied, so later changes the caller makes to it also show
	 * up in this report and in its equals and hashCode results.
	 */
	public void setErrorParams(List<String> errorParams) {
		this.errorParams = errorParams;
	}

	public String getTrapNum() {
        return trapNum;
    }

    public void setTrapNum(String trapNum) {
        this.trapNum = trapNum;
    }

    public String getTrapOid() {
        return trapOid;
    }

    public void setTrapOid(String trapOid) {
        this.trapOid = trapOid;
    }

    public List<String> getTrapParams() {
        return trapParams;
    }

    public void setTrapParams(List<String> trapParams) {
        this.trapParams = trapParams;
    }

    /**
     * Each field is compared with Objects.equals, so two nulls count as equal. The list fields
     * match only when they hold equal elements in the same order. Because the class is final, the
     * instanceof check cannot admit a subclass with different rules.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallationReport)) return false;
        InstallationReport that = (InstallationReport) o;
        return Objects.equals(installationUuid, that.installationUuid) && Objects.equals(winName, that.winName)
                && Objects.equals(uid, that.uid) && Objects.equals(ntErrorCode, that.ntErrorCode)
                && Objects.equals(ntErrorMessage, that.ntErrorMessage) && Objects.equals(errorDescr, that.errorDescr)
                && Objects.equals(errorCode, that.errorCode) && Objects.equals(errorParams, that.errorParams)
                && Objects.equals(trapNum, that.trapNum) && Objects.equals(trapOid, that.trapOid)
                && Objects.equals(trapParams, that.trapParams);
    }

    /**
     * It hashes the same eleven fields that equals compares, with null counted as zero, so equal
     * reports hash alike. Changing any field after a report is put in a hash-based collection
     * changes its hash.
     */
    @Override public int hashCode() {
        return Objects.hash(installationUuid, winName, uid, ntErrorCode, ntErrorMessage, errorDescr, errorCode, errorParams, trapNum, trapOid,
                trapParams);
    }

    @Override public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * The Builder mirrors every report field; its setters return the builder itself so calls can
     * be chained, and nothing is checked until build().
     */
    public static final class Builder {
        private String installationUuid;
        private String winName;
        private String uid;
        private String ntErrorCode;
        private String ntErrorMessage;
        private String errorDescr;
        private String errorCode;
        private List<String> errorParams;
        private String trapNum;
        private String trapOid;
        private List<String> trapParams;

        private Builder() {
        }

        /**
         * The constructor is private, so this static factory is the only way to obtain a builder.
         */
        public static Builder installationReport() {
            return new Builder();
        }

        public Builder installationUuid(String installationUuid) {
            this.installationUuid = installationUuid;
            return this;
        }

        public Builder winName(String winName) {
            this.winName = winName;
            return this;
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder ntErrorCode(String ntErrorCode) {
            this.ntErrorCode = ntErrorCode;
            return this;
        }

        public Builder ntErrorMessage(String ntErrorMessage) {
            this.ntErrorMessage = ntErrorMessage;
            return this;
        }

        public Builder errorDescr(String errorDescr) {
            this.errorDescr = errorDescr;
            return this;
        }

        public Builder errorCode(String errorCode) {
			this.errorCode = errorCode;
            return this;
        }

        public Builder errorParams(List<String> errorParams) {
			this.errorParams = errorParams;
            return this;
        }

        public Builder trapNum(String trapNum) {
            this.trapNum = trapNum;
            return this;
        }

        public Builder trapOid(String trapOid) {
            this.trapOid = trapOid;
            return this;
        }

        public Builder trapParams(List<String> trapParams) {
            this.trapParams = trapParams;
            return this;
        }

        /**
         * Each call creates a new report from the builder's current values. A builder can
         * therefore be reused, and fields that were never set stay null. Reports built from the
         * same builder share the same list instances.
         */
        public InstallationReport build() {
            InstallationReport installationReport = new InstallationReport();
            installationReport.setInstallationUuid(installationUuid);
            installationReport.setWinName(winName);
            installationReport.setUid(uid);
            installationReport.setNtErrorCode(ntErrorCode);
            installationReport.setNtErrorMessage(ntErrorMessage);
            installationReport.setErrorDescr(errorDescr);
            installationReport.setErrorCode(errorCode);
            installationReport.setErrorParams(errorParams);
            installationReport.setTrapNum(trapNum);
            installationReport.setTrapOid(trapOid);
            installationReport.setTrapParams(trapParams);
            return installationReport;
        }
    }
}
