/*
 * Serves installation packages and existence checks through the host-interface URL for clients
 * that name the package in query parameters rather than in the path. Both handlers turn the
 * FileName parameter into a numeric operation id with InstallationPackageUtils.parseOperationId.
 * They then reuse the cache-backed streaming and lookup inherited from InstallationOperationProxy.
 */
package com.telteno.fspms.proxy.controllers.base

import com.telteno.fspms.hostinterface.PackageTypes
import com.telteno.fspms.proxy.controllers.oneclient.InstallationOperationProxy
import com.telteno.fspms.proxy.installation.InstallationOperationProxyCacheService
import com.telteno.fspms.service.counter.CounterRepository
import com.telteno.fspms.service.installation.InstallationPackageUtils
import com.telteno.fspms.utils.reactive.CurrentEventLoop

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class FsmaInstallationOperationProxyController(installationOperationProxyCache: InstallationOperationProxyCacheService,
                                               counterRepository: CounterRepository,
                                               currentEventLoop: CurrentEventLoop
) :
    InstallationOperationProxy(installationOperationProxyCache, counterRepository, currentEventLoop) {

    /**
     * Matches only when FSMSCommand is GetPackage and Type equals the policy-based installation
     * type. Spring ranks this mapping, with its param conditions, above the plain GET mapping on
     * the same path in HostInterfaceProxyController.
     */
    @GetMapping(path = ["/fsms/fsmsh.dll"], params = ["FSMSCommand=GetPackage", "Type=${PackageTypes.POLICY_BASED_INSTALLATION_TYPE}"], produces = ["application/octet-stream"])
    fun installationPackageForOperation(@RequestParam("FileName") fileName: String) : Flux<DataBuffer> {
        return getInstallationPackage(InstallationPackageUtils.parseOperationId(fileName))
    }

    /**
     * HEAD requests with the same parameters come here and return only the cache existence result,
     * with no package body.
     */
    @RequestMapping(path = ["/fsms/fsmsh.dll"], method = [RequestMethod.HEAD], params = ["FSMSCommand=GetPackage", "Type=${PackageTypes.POLICY_BASED_INSTALLATION_TYPE}"])
    fun operationExists(@RequestParam("FileName") fileName: String) : Mono<Void> {
        return getExists(InstallationPackageUtils.parseOperationId(fileName))
    }
}
