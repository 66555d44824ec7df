/*
 * Plays the default notification sound together with a 500 ms vibration, either once per start or
 * every second while the service runs. onCreate prepares the vibrator, the ringtone and one Timer
 * with one TimerTask. onStart reads the noise flag and picks between a single playAlarm call and
 * the repeating schedule. onDestroy stops the sound and vibration and cancels the task and the
 * timer.
 */
package es.beldevo.emt.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.Vibrator
import java.util.Timer
import java.util.TimerTask

class SoundService : Service() {
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    private var noise = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Exceptions are caught and printed here because this also runs on the Timer thread, and an
     * uncaught exception there would end all later repeats.
     */
    private fun playAlarm() {
        try {
            if (ringtone != null) {
                ringtone!!.play()
            }

            if (vibrator != null) {
                vibrator!!.vibrate(500)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        try {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // If the lookup throws, ringtone stays null and playAlarm only vibrates.
            ringtone = RingtoneManager.getRingtone(applicationContext, alarmSound)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        timer = Timer()
        // A TimerTask can be scheduled only once, so every repeating start reuses this single
        // task.
        timerTask = object : TimerTask() {
            override fun run() {
                playAlarm()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        if (vibrator != null) {
            vibrator!!.cancel()
            vibrator = null
        }

        if (ringtone != null) {
            ringtone!!.stop()
            ringtone = null
        }

        timerTask?.cancel()
        timer?.cancel()

        super.onDestroy()
    }

    override fun onStart(intent: Intent?, startId: Int) {
        if (intent != null) {
            // Without the extra, the value from an earlier start is kept.
            if (intent.hasExtra("noise")) {
                noise = intent.extras!!.getBoolean("noise")
            }

            if (this.noise) {
                try {
                    // The first run is immediate, then one every 1000 ms. A second noisy start
                    // throws IllegalStateException on the already scheduled task, so repeats never
                    // stack.
                    timer!!.scheduleAtFixedRate(timerTask, 0, 1000)
                } catch (e: IllegalStateException) {
                    //No se realiza nada en caso de excepcion
                }
            } else {
                playAlarm()
            }
        }
    }

}
