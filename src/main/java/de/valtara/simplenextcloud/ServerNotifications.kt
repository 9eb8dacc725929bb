/*
 * Keeps an on/off switch and a last-seen notification id in one SharedPreferences file, and runs
 * background polling from them. setEnabled writes the switch, clears the cursor and schedules or
 * cancels the work. Each Worker run checks the switch, loads the account, fetches notifications,
 * posts the ones newSince keeps through show, then moves the cursor forward.
 */
package de.valtara.simplenextcloud

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import de.valtara.simplenextcloud.data.AccountStore
import de.valtara.simplenextcloud.data.NextcloudClient
import de.valtara.simplenextcloud.data.ServerNotification
import de.valtara.simplenextcloud.data.TrustedCertificates

import java.util.concurrent.TimeUnit

/**
 * Polls the server's notifications (see [NextcloudClient.notifications]) from a
 * periodic WorkManager [Worker] and posts each new one as a local Android notification.
 */
object ServerNotifications {

    private const val PREFS = "server_notifications"
    private const val ENABLED = "enabled"

    /** Id of the newest notification already seen. */
    private const val LAST_SEEN = "last_seen_id"

    private const val CHANNEL = "nextcloud"
    /**
     * Unique work name: with UPDATE, enabling again keeps a single periodic job under it, and
     * cancelUniqueWork stops that same job.
     */
    private const val WORK = "server-notifications"

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(ENABLED, false)

    /** Whether posting is actually allowed (the OS permission on API 33+). */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    fun setEnabled(context: Context, enabled: Boolean) {
        // Forget what was already seen: enabling should not replay the backlog,
        // and re-enabling later must not resurrect notifications from before.
        prefs(context).edit().putBoolean(ENABLED, enabled).remove(LAST_SEEN).apply()
        val work = WorkManager.getInstance(context)
        if (enabled) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Fifteen minutes is WorkManager's minimum period for periodic work.
            work.enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<Worker>(15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build()
            )
            // run once right away instead of waiting for the first period to elapse
            work.enqueue(OneTimeWorkRequestBuilder<Worker>().setConstraints(constraints).build())
        } else {
            // Only the unique periodic job is cancelled; a one-time run already queued still
            // starts but returns at the isEnabled check in doWork.
            work.cancelUniqueWork(WORK)
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * When posting is not allowed the notification is dropped without a trace, yet doWork still
     * moves the cursor past it, so it is not posted on a later run.
     */
    private fun show(context: Context, notification: ServerNotification) {
        if (!canPost(context)) return

        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Nextcloud notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )

        // Open the notification's link if it has one, otherwise the app.
        val target = notification.link
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(context, MainActivity::class.java)
        // Long.toInt keeps the low 32 bits, so the id 4294967297 maps to 1. FLAG_IMMUTABLE is
        // required for PendingIntents from API 31, and UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent.
        val pending = PendingIntent.getActivity(
            context,
            // distinct request code per server-side notification
            notification.id.toInt(),
            target,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A blank subject gives the title "Nextcloud"; a blank message leaves no content text, and
        // the expanded text then shows the subject.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.subject.ifBlank { "Nextcloud" })
            .setContentText(notification.message.ifBlank { null })
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message.ifBlank { notification.subject }))
            .setContentIntent(pending)
            .setAutoCancel(true)

        try {
            // Uses the same number as the request code, so a repeated server id replaces the
            // earlier notification instead of stacking a new one.
            NotificationManagerCompat.from(context).notify(notification.id.toInt(), builder.build())
        } catch (e: SecurityException) {
            // permission may have been revoked since the check above; never hard-fail polling
        }
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            val app = applicationContext
            if (!isEnabled(app)) return Result.success()

            // Returns success rather than retry when polling is disabled or no account is stored,
            // so WorkManager does not re-run the job for these cases.
            val account = AccountStore(app).load() ?: return Result.success()
            val notifications = try {
                NextcloudClient(TrustedCertificates.client(app)).notifications(account)
            } catch (e: Exception) {
                // transient network/server failure; WorkManager backs off and retries
                return Result.retry()
            }

            val prefs = prefs(app)
            // contains is checked because null, not 0, tells newSince that nothing has been seen;
            // reading the default 0 would post the whole backlog.
            val stored = if (prefs.contains(LAST_SEEN)) prefs.getLong(LAST_SEEN, 0L) else null
            // Example: a stored 40 and ids 42, 41, 40 give 42 and 41, which the reversed loop
            // posts as 41 then 42.
            val fresh = newSince(stored, notifications)

            // post in reverse of the server's order
            for (notification in fresh.asReversed()) {
                show(app, notification)
            }

            // advance the cursor past every notification returned,
            // including ones skipped on the first run so no backlog appears later
            val newestSeen = notifications.maxOfOrNull { it.id } ?: 0L
            // maxOf stops the cursor from moving back: a stored 50 with server ids 45 stays 50. A
            // first run with ids 7 and 9 posts nothing and stores 9, while an empty first run
            // stores 0, after which every later id counts as new.
            prefs.edit().putLong(LAST_SEEN, maxOf(newestSeen, stored ?: 0L)).apply()
            return Result.success()
        }
    }

    /**
     * The notifications worth posting: strictly newer than [lastSeen].
     * A null [lastSeen] means nothing has been seen yet (polling just turned
     * on), so start from "now" rather than replaying everything the server
     * still reports.
     */
    internal fun newSince(lastSeen: Long?, all: List<ServerNotification>): List<ServerNotification> =
        lastSeen?.let { seen -> all.filter { it.id > seen } } ?: emptyList()
}
