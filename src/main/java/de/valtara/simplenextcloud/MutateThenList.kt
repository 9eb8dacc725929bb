package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile

/**
 * Runs [mutation] for [account], then lists [listedPath] again.
 */
internal suspend fun FileViewModel.mutateThenList(mutation: (Account) -> Unit, account: Account, listedPath: String): List<CloudFile> = mutation(account).let { client.list(account, listedPath) }
