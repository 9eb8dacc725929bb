package de.valtara.simplenextcloud.data

/**
 * One notification item reported by the server, phrased by the app that raised it.
 *
 * @property id notification id
 * @property app originating app
 * @property subject the already-composed headline
 * @property message longer body (may be empty)
 * @property link where the notification points, when present
 */
data class ServerNotification(
    val id: Long,
    val app: String,
    val subject: String,
    val message: String,
    val link: String?,
)
