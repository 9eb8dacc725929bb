/*
 * Adapts a captured file-mutation call into a function of Account, so code that only supplies an
 * account can run the per-account step.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import kotlin.jvm.internal.Ref

/**
 * Runs the per-account step of a file mutation with the values captured from the caller.
 */
class MutateFilesAccountLambda(
    private val model: FileViewModel,
    private val path: String,
    private val ref: Ref.ObjectRef<*>,
    private val list: List<*>,
    private val mapper: (Any?) -> Any?,
    private val reducer: (Any?, Throwable) -> Unit,
) : (Account) -> Any? {
    /**
     * Forwards every captured value unchanged, with the account passed last.
     */
    override fun invoke(account: Account): Any? =
        model.mutateFilesAccount(path, ref, list, mapper, reducer, account)
}
