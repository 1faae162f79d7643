/*
 * Restarts the app: it schedules a PendingIntent for MainActivity through AlarmManager 100 ms
 * ahead, then ends the current process.
 */
package app.plugin.action

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brabezo.april30.android.MainActivity

class RestartAppTask(private val plugin: DevicePlugin): Runnable {
    override fun run() {
        val intent = Intent(plugin.context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(plugin.context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = plugin.context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Relaunch the activity shortly after the process has exited
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        // The system holds the alarm, so the relaunch still fires after exitProcess has ended this
        // process.
        kotlin.system.exitProcess(0)
    }
}
