package com.telteno.fspms.api.quarantine;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Describes infected objects.
 */
public final class QuarantinedObject
        implements Serializable {

    /**
     FILE object type constant
     */
    public static final int FILE = 1;

    /**
     SPYWARE object type constant
     */
    public static final int SPYWARE = 3;

    /**
     SYSTEM_INFECTION object type constant
     */
    public static final int SYSTEM_INFECTION = 4;

    private static final long serialVersionUID = -7028313487103609343L;

    /**
     * Boxed so that it can be null; equals and hashCode handle a null id.
     */
    private final Integer objectId;
    private final int objectType;
    private final String filePath;
    private final String infectionName;
    private final String spywareType;
    /**
     * Defaults to 1 in every constructor that does not take it.
     */
    private final int reportingHostsCount;
    private final boolean rebootPending;

    /**
     Creates instance
     
     @param infectionName name of the infection
     @param fileName path to the infected file
     */
    public QuarantinedObject( String infectionName, 
                    String fileName ) {
        // Type -1 matches none of FILE, SPYWARE or SYSTEM_INFECTION, so getMalwareType returns
        // null unless a spyware type is set.
        this( -1, infectionName, fileName );
    }

    /**
     Creates quarantined object instance
     
     @param objectType type of an infection
     @param infectionName name of the infection
     @param filePath path to the infected file
     */
    public QuarantinedObject( int objectType, 
                    String infectionName, 
                    String filePath ) {
        // No spyware type, no id and no reboot pending; the reporting host count becomes 1.
        this( objectType, infectionName, filePath, null, null, false );
    }

    /**
     Creates quarantined object instance
     
     @param objectType type of an infection
     @param infectionName name of the infection
     @param filePath path to the infected file
     @param spywareType optional spyware infection classification name
     @param objectId unique identifier of a quarantined objects
     */
    public QuarantinedObject( int objectType, 
                    String infectionName, 
                    String filePath,
                    String spywareType,
                    Integer objectId,
                    boolean rebootPending ) {
        this( objectType, infectionName, filePath, spywareType, objectId, rebootPending, 1 );
    }

    /**
     Creates quarantined object instance
     
     @param objectType type of an infection
     @param infectionName name of the infection
     @param filePath path to the infected file
     @param spywareType optional spyware infection classification name
     @param objectId unique identifier of a quarantined object
     @param reportingHostsCount number of hosts that reported this object
     */
    public QuarantinedObject( int objectType, 
                    String infectionName, 
                    String filePath,
                    String spywareType,
                    Integer objectId,
                    boolean rebootPending,
                    int reportingHostsCount ) {
        this.objectType = objectType;
        this.infectionName = infectionName;
        this.filePath = filePath;
        this.spywareType = spywareType;
        this.objectId = objectId;
        this.rebootPending = rebootPending;
        this.reportingHostsCount = reportingHostsCount;
    }

    /**
     Returns type of the infection
     */
    public int getObjectType() {
         return objectType;
    }

    /**
     Returns name of the infection
     */
    public String getInfectionName() { 
        return infectionName;
    }

    /**
     Returns a path to the infected file
     */
    public String getFilePath() { 
        return filePath;
    }

    /**
     Returns spyware infection classification name
     */
    public String getSpywareType() {
        return spywareType;
    }

    /**
     Returns number of reporting hosts.
     */
    public int getReportingHostsCount() {
        return reportingHostsCount;
    }

    /**
     Returns unique identifier of a quarantined object
     */
    public Integer getObjectId() {
        return objectId;
    }

    /**
     Returns {@code true} if quarantined objects has an next reboot action pending
     */
    public boolean isRebootPending() {
        return rebootPending;
    }

    /**
     Returns a readable objects classification (spyware or virus) or {@code null} if it is unknown
     */
    public String getMalwareType() {
        String spywareType = getSpywareType();
        
        // A non-blank spyware type wins over objectType, even when objectType is FILE.
        if (StringUtils.isBlank( spywareType )) {
            if (objectType == FILE) {
                return ResourceUtils.getResourceString( "virus" );
            }
            else if (objectType == SYSTEM_INFECTION) {
                return ResourceUtils.getResourceString( "systemInfection" );
            }
            else {
                // SPYWARE with a blank spyware type lands here and also yields null.
                return null;
            }
        }
        else {
            // For example, "riskware" becomes "Riskware"; other text is kept as it is.
            return capitalizePropertyName(spywareType);
        }
    }

    private String capitalizePropertyName(String name) {
        // The length check keeps charAt(0) from failing on an empty string; a blank spyware type
        // never reaches this method.
        if (name.length() > 0 && Character.isLowerCase(name.charAt(0))) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /**
     Compares objects by file name and infection name
     */
    public boolean equalsByNameAndPath( Object o ) {
        if (this == o) return true;
        if ( !(o instanceof QuarantinedObject) ) return false;

        QuarantinedObject that = (QuarantinedObject) o;

        // Ignores objectId, so two objects with different ids can still match here. A null
        // infectionName on this object throws NullPointerException.
        return Objects.equals( filePath, that.filePath) &&
                   infectionName.equals( that.infectionName );
    }

    @Override
    public boolean equals( Object o ) {
        if (this == o) return true;
        if ( !(o instanceof QuarantinedObject) ) return false;

        QuarantinedObject that = (QuarantinedObject) o;

        // infectionName must be non-null on this object, or equals throws NullPointerException.
        return 
            Objects.equals( objectId, that.objectId ) &&
            Objects.equals( filePath, that.filePath) &&
            infectionName.equals( that.infectionName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects always hash alike.
        return Objects.hash( objectId, filePath, infectionName );
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString( this );
    }
}
