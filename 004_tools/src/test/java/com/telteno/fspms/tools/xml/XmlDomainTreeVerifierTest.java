package com.telteno.fspms.tools.xml;

import static com.telteno.fspms.api.domain.CompositeDomain.compositeDomain;
import static com.telteno.fspms.api.domain.Host.host;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlDomainTreeVerifierTest {

    @TempDir
    Path temp;

    @Test
    void checksATreeAgainstXmlThatNamesTheBundledDtd() throws Exception {
        // No domainTree.dtd exists in the temp folder, so parsing succeeds only if the DTD comes
        // from the bundled copy.
        Path xml = Files.writeString(temp.resolve("tree.xml"), "<!DOCTYPE domain-tree SYSTEM \"domainTree.dtd\"><domain-tree>"
                + "<composite-domain name=\"Root\"><host name=\"ws-1\" hostIdentity=\"id-1\"/></composite-domain></domain-tree>");
        XmlDomainTreeVerifier verifier = new XmlDomainTreeVerifier(xml.toUri().toURL());

        verifier.verifyDomainTree(compositeDomain().name("Root").child(host().name("ws-1").identity("id-1")).build(), false);
        // A host with the identity from the file but another name must fail verification.
        assertThrows(DomainTreeVerificationException.class,
                () -> verifier.verifyDomainTree(compositeDomain().name("Root").child(host().name("ws-2").identity("id-1")).build(), false));
    }
}
