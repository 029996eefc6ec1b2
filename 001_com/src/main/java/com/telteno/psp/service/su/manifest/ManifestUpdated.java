package com.telteno.psp.service.su.manifest;

/**
 * Published after a newer partner manifest has been stored, so caches built from the previous one
 * can be revalidated.
 */
public final class ManifestUpdated {
}
