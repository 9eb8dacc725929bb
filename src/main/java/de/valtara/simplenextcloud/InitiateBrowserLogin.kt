package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.LoginFlowSession

/**
 * Starts a browser login against [serverUrl] and returns the session for the UI to open and poll.
 */
suspend fun FileViewModel.initiateBrowserLogin(serverUrl: String): LoginFlowSession = client.initiateLogin(serverUrl)
