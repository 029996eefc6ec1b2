/*
 * Signs data with the management keys of the root domain and builds a new signer on each call. A
 * key pair change counts as relevant only when it concerns the root domain id.
 */
package com.telteno.fspms.https

import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.keys.ManagementKeys
import com.telteno.fspms.keys.FspmsSignatureUtils
import com.telteno.fspms.utils.ContentSigner
import org.springframework.stereotype.Component

@Component
class ManagementKeyPairSigner(
    private val managementKeys: ManagementKeys,
    private val domainTree: DomainTree
) : ContentSigner {

  override fun sign(data: ByteArray): ByteArray {
    FspmsSignatureUtils.createFspmsSigner(managementKeys, domainTree.rootDomainId).let {
      it.update(data)
      return it.sign()
    }
  }

  override fun hasKeyPairChanged(domainId: Long): Boolean {
    return domainId == domainTree.rootDomainId
  }

}
