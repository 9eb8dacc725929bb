package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.TrustedCertificates
import de.valtara.simplenextcloud.data.UntrustedCertificate

/**
 * Fetches the certificate [serverUrl] presents so the UI can offer to trust it.
 */
suspend fun FileViewModel.fetchUntrustedCertificate(serverUrl: String): UntrustedCertificate = TrustedCertificates.fetch(serverUrl)
