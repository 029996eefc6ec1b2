package com.telteno.common.net

import com.sun.jna.Platform
import com.sun.jna.platform.win32.COM.COMException
import com.sun.jna.platform.win32.COM.util.Factory
import com.sun.jna.platform.win32.COM.util.IDispatch
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod
import com.sun.jna.platform.win32.COM.util.annotation.ComObject
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty
import org.slf4j.LoggerFactory

/**
 * Active Directory data of the local computer, read through the Windows ADSI COM objects.
 */
object ActiveDirectoryUtils {

    private val logger = LoggerFactory.getLogger(ActiveDirectoryUtils::class.java)

    /**
     * ADSI enum values passed unchanged to NameTranslate: global catalog init, distinguished name
     * input, GUID output.
     */
    private const val ADS_NAME_INITTYPE_GC = 3
    private const val ADS_NAME_TYPE_1779 = 1
    private const val ADS_NAME_TYPE_GUID = 7

    @ComObject(progId = "ADSystemInfo")
    interface ADSystemInfo : IDispatch {
        @get:ComProperty(name = "ComputerName")
        val computerName: String?
    }

    @ComObject(progId = "NameTranslate")
    interface NameTranslate : IDispatch {
        @ComMethod(name = "Init")
        fun init(initType: Int, adsPath: String)

        @ComMethod(name = "Set")
        fun set(type: Int, path: String)

        @ComMethod(name = "Get")
        fun get(type: Int): String?
    }

    /**
     * Runs the block with a COM object factory on its own COM thread; does nothing outside
     * Windows. The factory and its thread are released afterwards.
     */
    @JvmStatic
    fun doWithCom(block: (Factory) -> Unit) {
        // The COM classes exist only on Windows, so the block never runs elsewhere and callers
        // must cope with that.
        if (!Platform.isWindows()) {
            return
        }
        // Starts a dedicated COM thread; objects from this factory belong to it and must not
        // outlive the block.
        val factory = Factory()
        try {
            block(factory)
        } finally {
            // Objects are released first, while the COM thread still runs; terminate then waits at
            // most 10 seconds for that thread.
            factory.disposeAll()
            factory.comThread.terminate(10_000)
        }
    }

    /** Distinguished name of this computer's AD object, null when it is not in a domain. */
    @JvmStatic
    fun getActiveDirectoryDistinguishedName(factory: Factory): String? = try {
        // Reading the property fails with COMException when there is no domain; that is logged at
        // debug level only.
        factory.createObject(ADSystemInfo::class.java).computerName
    } catch (e: COMException) {
        logger.debug("Cannot read Active Directory computer name", e)
        null
    }

    /** The objectGUID ("{...}") of the AD object with the given distinguished name. */
    @JvmStatic
    fun getActiveDirectoryGuid(factory: Factory, distinguishedName: String?): String? {
        // Blank names skip the COM calls entirely.
        if (distinguishedName.isNullOrBlank()) {
            return null
        }
        return try {
            val translate = factory.createObject(NameTranslate::class.java)
            // Init must come before Set, and Set before Get, on the same object.
            translate.init(ADS_NAME_INITTYPE_GC, "")
            translate.set(ADS_NAME_TYPE_1779, distinguishedName)
            translate.get(ADS_NAME_TYPE_GUID)
        } catch (e: COMException) {
            logger.debug("Cannot read Active Directory GUID of {}", distinguishedName, e)
            null
        }
    }
}
