/*
 * Speaks a message through a one-shot TextToSpeech engine. It speaks only when the app is
 * activated or debug tracking is on, the screen is not interactive, and transient audio focus is
 * granted. speak gathers those conditions and the speech parameters, then creates the engine.
 * TtsInitListener.onInit receives the result and reads everything through Ref.ObjectRef holders
 * shared with speak. After the utterance finishes or fails, focus is abandoned and the engine shut
 * down; when nothing is spoken, onInit shuts it down at once.
 */
package app.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import es.beldevo.emt.EmtApp
import java.util.Locale
import kotlin.jvm.internal.Ref

class TtsAnnouncer {
    companion object {
        fun speak(context: EmtApp, msg: String) {
            val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // check if registered
            var service_is_activated = false
            val settings = context.getSharedPreferences("ACTIVATION_CODE", 0)
            // Any stored string under this key counts as activated; its content is not checked.
            settings.getString("ACTIVATION_CODE", null)?.let { code ->
                service_is_activated = true
            }

            val show_track = PreferencesStore.getInstance(context).isDebugTrackingEnabled()

            var powered_on_interactive = false
            // isInteractive exists from Lollipop onward; older releases fall back to isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val power_manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                powered_on_interactive = power_manager.isInteractive()
            } else {
                val power_manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                powered_on_interactive = power_manager.isScreenOn()
            }

            // The listener reads the engine through these holders because it is assigned only
            // after the TextToSpeech constructor returns. They also let onInit and onDone share
            // the focus request, the focus listener and the result.
            val tts = Ref.ObjectRef<TextToSpeech>()
            val Ops_FM_Listener = Ref.ObjectRef<AudioManager.OnAudioFocusChangeListener>()
            val audioFocusRequest = Ref.ObjectRef<AudioFocusRequest>()
            val audioFocusResult = Ref.ObjectRef<Int>()
            val ttsBundle = Ref.ObjectRef<Bundle?>()
            val ttsParams = Ref.ObjectRef<HashMap<String, String>?>()

            // Lollipop and later use the Bundle overload of speak, and older releases take a
            // HashMap, so only one of the two holders is filled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ttsBundle.element = Bundle()
                ttsBundle.element!!.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1")
                ttsBundle.element!!.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, "3")
                ttsBundle.element!!.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "")
            } else {
                ttsParams.element = HashMap<String, String>()
                ttsParams.element!!.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1")
                ttsParams.element!!.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "3")
                ttsParams.element!!.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6768583962")
            }

            val initListener = TtsInitListener(tts, service_is_activated, show_track, powered_on_interactive, Ops_FM_Listener, audioFocusRequest,
                audioFocusResult, audioManager, msg, ttsBundle, ttsParams)

            // Initialization runs asynchronously and reports to initListener.onInit.
            tts.element = TextToSpeech(EmtApp.context!!, initListener)
        }

        private class TtsInitListener(val tts_:Ref.ObjectRef<TextToSpeech>,val service_is_activated_:Boolean,val show_track_:Boolean,
            val pp_:Boolean, val F_:Ref.ObjectRef<OnAudioFocusChangeListener>, val r_:Ref.ObjectRef<AudioFocusRequest>,
            val cont_:Ref.ObjectRef<Int>, val audioManager_:AudioManager?, val msg_: String, val ttsB_:Ref.ObjectRef<Bundle?>,
            val ttsP_:Ref.ObjectRef<HashMap<String, String>?>) : TextToSpeech.OnInitListener {
            override fun onInit(initStatus_: Int) {
                if (initStatus_ == TextToSpeech.SUCCESS) {
                    // Setup needs the engine from the holder; if the holder is still empty, no
                    // progress listener is installed.
                    tts_.element?.let { tts2 ->
                        tts2.setLanguage(Locale.getDefault())
                        tts2.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String) {}
                            override fun onDone(utteranceId: String) {
                                // Focus is released the same way it was requested: through the
                                // AudioFocusRequest on Android O and later, and through the
                                // listener before that.
                                audioManager_?.let { audioManager2 ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        r_.element?.let { audioFocusRequest2 ->
                                            audioManager2.abandonAudioFocusRequest(
                                                audioFocusRequest2
                                            )
                                        }
                                    } else {
                                        F_.element?.let { Ops_FM_Listener2 ->
                                            audioManager2.abandonAudioFocus(
                                                Ops_FM_Listener2
                                            )
                                        }
                                    }
                                }
                                tts2.shutdown()
                            }

                            // Errors take the same cleanup path as a finished utterance.
                            override fun onError(utteranceId: String) { onDone(utteranceId) }
                        })
                    }
                    if ((service_is_activated_) || (show_track_)) {
                        // speak only while the screen is not interactive, after gaining audio focus
                        if (pp_ != true) {
                            // The focus listener ignores changes; it exists so the request can be
                            // built and, before Android O, abandoned.
                            F_.element = object : OnAudioFocusChangeListener {
                                override fun onAudioFocusChange(focusChange: Int) {
                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Delayed gain is refused, so the request is either granted or
                                // failed, never postponed.
                                r_.element =
                                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                        .setAudioAttributes(
                                            AudioAttributes.Builder().setUsage(
                                                AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                                .build()
                                        )
                                        .setAcceptsDelayedFocusGain(false)
                                        .setOnAudioFocusChangeListener(F_.element!!)
                                        .build()
                                cont_.element = audioManager_!!.requestAudioFocus(r_.element!!)
                            } else {
                                @Suppress("DEPRECATION")
                                cont_.element = audioManager_!!.requestAudioFocus(
                                    F_.element,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                                )
                            }
                            // QUEUE_ADD appends to this engine's queue; the message is queued only
                            // after focus is granted.
                            if (cont_.element == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    tts_.element!!.speak(msg_, TextToSpeech.QUEUE_ADD, ttsB_.element, "6768583962")
                                } else {
                                    tts_.element!!.speak(msg_, TextToSpeech.QUEUE_ADD, ttsP_.element)
                                }
                            }
                        }
                    }
                }
                // The result stays unset on every path without granted focus, including failed
                // initialization and an interactive screen, so this shuts the engine down there.
                // The spoken path is shut down from onDone instead.
                if (cont_.element != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) tts_.element?.shutdown()
            }
        }
    }
}
