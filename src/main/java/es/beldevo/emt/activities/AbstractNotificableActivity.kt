/*
 * Base activity that turns in-process broadcasts about push messages and bus-journey tracing into
 * alert dialogs while it is in the foreground. onResume registers notificationReceiver for a fixed
 * list of actions and onPause unregisters it, so only a resumed subclass reacts. The receiver maps
 * each action to one of the alert methods, most tracing actions first cancelling the tracing
 * notification and releasing tracing resources. The alerts built here share the single dialog
 * field, so a new alert replaces the one showing, and most of them start the service held in the
 * shared serviceIntent when shown and stop it when dismissed.
 */
package es.beldevo.emt.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import app.connection.ServiceAvailability
import app.core.AppLog
import app.core.NotificationHelper
import app.core.PreferencesStore
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.push.huawei.HuaweiInstanceIdService
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.NotificacionPush
import es.beldevo.emt.service.SoundService
import es.beldevo.emt.service.firebase.EMTFirebaseInstanceIdService
import es.beldevo.emt.service.firebase.EMTFirebaseMessagingService
import es.beldevo.emt.service.seguimiento.TrayectoController

abstract class AbstractNotificableActivity : AppCompatActivity() {

    companion object {
        private val TAG: String = AbstractNotificableActivity::class.java.simpleName
        /**
         * Shared by every instance; each onCreate overwrites it with an intent for SoundService,
         * and the alert methods put a 'noise' extra on it before starting it, which then stays on
         * the intent for later starts.
         */
        private var serviceIntent: Intent? = null
    }

    /**
     * The alert currently owned by this activity; the alert methods cancel or dismiss it before
     * assigning a new one, so their alerts replace rather than stack.
     */
    protected var dialog: AlertDialog? = null

    /**
     * Receives only local, in-process broadcasts, and only between onResume and onPause.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            when (intent.action) {
                EMTFirebaseMessagingService.ACTION_NOTIFICATION -> {
                    // Precondition: the broadcast carries a NotificacionPush under
                    // KEY_NOTIFICATION; missing extras throw here.
                    showPushNotification(extras!!.getSerializable(EMTFirebaseMessagingService.KEY_NOTIFICATION) as NotificacionPush)
                }
                "NOTIFICATION_TRACING" -> {
                    cancelTracingNotification()
                    val msgTracing = intent.getStringExtra("msg");
                    msgTracing?.let {
                        // 'noise' defaults to false when the extra is absent.
                        val useNoise = if (intent.hasExtra("noise"))
                            intent.extras!!.getBoolean("noise") else false
                        showNoiseAlert(msgTracing, useNoise)
                    }
                }
                "CHECK_TRAVEL_INSIDE" -> {
                    cancelTracingNotification()
                    // The broadcast must carry a Boolean 'dentroBus' extra; the cast fails when it
                    // is absent.
                    val dentroBus = intent.extras?.get("dentroBus") as Boolean
                    val dontAskAgain = PreferencesStore.getInstance(this@AbstractNotificableActivity).insideOutNeverAskAgain
                    // Comparing with false also skips the alert when the preference yields null;
                    // once the user ticks the checkbox in showInsideBusAlert the question is no
                    // longer asked.
                    if (dontAskAgain == false) {
                        // outside is passed as true, which becomes the 'noise' extra when the
                        // alert is shown.
                        showInsideBusAlert(true, dentroBus)
                    }
                }
                "END_JOURNEY" -> {
                    cancelTracingNotification()
                    // Resources are released before the alert, so tracing stops even when the
                    // message is null and no alert appears.
                    releaseTracingResources()
                    val endJourneyMsg = intent.getStringExtra("msg");
                    endJourneyMsg?.let { showExitTracingAlert(endJourneyMsg,false) }
                }
                "EXIT_TRACING_SERVICE" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    val msg: String? = intent.getStringExtra("msg");
                    // On the tracing screen this leaves it: TrayectoActivity is brought up with
                    // CLEAR_TOP, carrying the message, and this activity finishes; elsewhere the
                    // message is shown in place only if it is non-empty.
                    if (this@AbstractNotificableActivity is SeguimientoActivity){
                        val trayectoIntent = Intent(this@AbstractNotificableActivity.applicationContext, TrayectoActivity::class.java)
                        trayectoIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        trayectoIntent.putExtra("msg", msg);
                        this@AbstractNotificableActivity.startActivity(trayectoIntent)
                        this@AbstractNotificableActivity.finish()
                    }
                    else if (!msg.isNullOrEmpty()){
                        showMessageAlert(msg);
                    }
                }
                "NO_JOURNEY" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    // The NO_* and failure actions share one pattern: stop tracing, then show a
                    // fixed localized message whose confirm button runs FinishOnClickAction.
                    onNoJourney(context, intent); }
                "NO_BUS_STOPS" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    onNoBusStops(context, intent); }
                "NO_BUSES_IN_SERVICE" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    onNoBusesInService(context, intent); }
                "NO_BUS_FOR_ORIGIN" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    onNoBusForOrigin(context, intent); }
                "BUS_OUT_OF_SERVICE" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    onBusOutOfService(context, intent); }
                "TECHNICAL_PROBLEM" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    onTechnicalProblem(context, intent); }
                "ACTION_NO_INSIDE_BUS" -> {
                    cancelTracingNotification()
                    releaseTracingResources()
                    val outsideBusMsg = intent.getStringExtra("msg");
                    // This action is also sent by the No button of showInsideBusAlert, so
                    // answering No lands here while the receiver is registered.
                    outsideBusMsg?.let {  showGoToJourneyAlert(outsideBusMsg,false) }
                }
            }
        }

        private fun onNoJourney(context: Context, intent: Intent) {
            AppLog.debug(TAG, "NotificationReceiver.onActionNoJourney")
            // A finishing or destroyed activity gets no dialog; the message is dropped.
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_no_data)
                showMessageDialog(msg)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onNoBusesInService(context: Context, intent: Intent) {
            AppLog.debug(TAG, "NotificationReceiver.onActionNoBusesInService")
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_no_buses_for_tracing)
                showMessageDialog(msg)
            }
        }

        private fun onNoBusStops(context: Context?, intent: Intent?) {
            AppLog.debug(TAG, "NotificationReceiver.onActionNoBusStops")
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_no_busStops)
                showMessageDialog(msg)
            }
        }

        private fun onNoBusForOrigin(context: Context?, intent: Intent?) {
            AppLog.debug(TAG, "NotificationReceiver.onActionNoBusForOrigin")
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_no_buses_for_origin)
                showMessageDialog(msg)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onBusOutOfService(context: Context, intent: Intent) {
            AppLog.debug(TAG, "NotificationReceiver.onActionBusOfService")
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_bus_out_of_service)
                showMessageDialog(msg)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onTechnicalProblem(context: Context, intent: Intent) {
            AppLog.debug(TAG, "NotificationReceiver.onActionBusOfService")
            if (!isDestroyed && !isFinishing) {
                val msg = getString(R.string.seguimiento_activity_try_later)
                showMessageDialog(msg)
            }
        }

        private fun showMessageDialog(msg: String?) {
            // If an alert is already showing, it is dismissed before the new alert is shown.
            if (dialog != null && dialog!!.isShowing) {
                dialog?.dismiss()
                dialog = null
            }
            if (!isDestroyed && !isFinishing) {
                // Confirming runs FinishOnClickAction, which finishes only a SeguimientoActivity;
                // other subclasses keep running.
                dialog = DialogHelper.getInstance().buildAlertDialog(
                    this@AbstractNotificableActivity,
                    getString(R.string.atencion),
                    msg,
                    getString(R.string.finalizar),
                    null,
                    FinishOnClickAction(this@AbstractNotificableActivity)
                )
                dialog?.show()
            }
        }
    }

    /**
     * Driven by dentroBus: true with an alert showing cancels that alert and returns; false
     * replaces any showing alert with the inside-the-bus question; true with no alert showing does
     * nothing.
     */
    protected fun showInsideBusAlert(outside: Boolean?, dentroBus: Boolean) {
        if(dialog != null && dialog!!.isShowing && dentroBus) {
            dialog!!.cancel()
            dialog = null
            return
        }
        if (!dentroBus){
            if(dialog != null && dialog!!.isShowing) {
                dialog!!.cancel()
                dialog = null
            }
            val builder = DialogHelper.getInstance().createBuilder(this)
            builder.setTitle(null);
            builder.setMessage(getString(R.string.alert_body_esta_dentro_del_autobus))

            val checkLayout = View.inflate(this, R.layout.checkbox, null)
            val checkBox = checkLayout.findViewById<CheckBox>(R.id.checkbox)
            // Saved on every toggle, so ticking then unticking before answering leaves the
            // preference false.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                PreferencesStore.getInstance(this).setInsideOutNeverAskAgain(isChecked)
            }
            checkBox.setText(R.string.message_checkbox_not_show_again)
            builder.setView(checkLayout)
            // Not cancelable, so the user has to answer Yes or No.
            builder.setCancelable(false)
            builder.setPositiveButton(
                resources.getText(R.string.si)
            ) { dialog, _ ->
                dialog.dismiss()
                // Yes resets the controller's consecutive-out counter to 0.
                TrayectoController.consecutiveOutCount = 0
            }
            builder.setNegativeButton(
                resources.getText(R.string.no)
            ) { dialog, _ ->
                dialog.dismiss()
                // No stops tracing and broadcasts ACTION_NO_INSIDE_BUS, which the receiver turns
                // into showGoToJourneyAlert with the end-of-journey message.
                releaseTracingResources()
                val goToTrayectoAct = Intent("ACTION_NO_INSIDE_BUS")
                goToTrayectoAct.putExtra(
                    "msg", getString(
                        R.string.alert_body_fin_trayecto_fuera_bus
                    )
                )
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    goToTrayectoAct
                )
            }

            // The dialog is only created and shown for a live activity; an exception while doing
            // so is logged and swallowed.
            if (!isFinishing && !isDestroyed) {
                try {
                    dialog = builder.create()
                    dialog?.setOnShowListener {
                        // The 'noise' extra is written just before each start, so the service sees
                        // the value for this alert, e.g. true from CHECK_TRAVEL_INSIDE.
                        serviceIntent?.putExtra("noise", outside)
                        startService(serviceIntent)
                    }
                    dialog?.setOnDismissListener {
                        // Dismissing, by either button, stops the service again and, on the
                        // tracing screen, scrolls to the current stop.
                        stopSoundService()
                        if (this is SeguimientoActivity) {
                            this.scrollToCurrentStop(false)
                        }
                    }
                    dialog?.show()
                } catch (ex: Exception) {
                    AppLog.logErrorWithException(
                        AbstractNotificableActivity::class.java.simpleName,
                        "alertaDentroFuera",
                        ex
                    )
                }
            }
        }
    }

    /**
     * Replaces any showing alert with a plain message built by DialogHelper; no service is started
     * for it.
     */
    protected fun showMessageAlert(msg: String?) {
        if (dialog!=null && dialog!!.isShowing) dialog!!.cancel()
        dialog = DialogHelper.getInstance().buildAlertDialog(this,null,msg)
        dialog?.show()
    }

    /**
     * Confirming broadcasts EXIT_TRACING_SERVICE with the end-of-journey text, so the receiver
     * then leaves the tracing screen or shows that text.
     */
    protected fun showExitTracingAlert(msg: String, outside: Boolean?) {
        if(dialog != null && dialog!!.isShowing) {
            dialog!!.cancel()
            dialog = null
        }

        dialog = DialogHelper.getInstance().buildAlertDialog(this,
            null,
            msg,
            getString(R.string.alert_btn_ok),
            null,
            object : DialogCallback(){
                override fun onConfirm() {
                    val i = Intent("EXIT_TRACING_SERVICE")
                    val infoMessage: String =getString(R.string.alert_body_fin_de_trayecto)
                    i.putExtra("msg", infoMessage);
                    LocalBroadcastManager.getInstance(this@AbstractNotificableActivity)
                        .sendBroadcast(i)
                }
            }
        )

        // Same service start and stop pairing as showInsideBusAlert, with outside as the 'noise'
        // value.
        dialog?.setOnShowListener {
            serviceIntent?.putExtra("noise", outside)
            startService(serviceIntent)
        }
        dialog?.setOnDismissListener {
            stopSoundService()
            if (this is SeguimientoActivity){
                this.scrollToCurrentStop(false)
            }
        }

        if (!isFinishing && !isDestroyed) {
            dialog?.show()
        }
    }

    /**
     * Confirming opens TrayectoActivity with CLEAR_TOP; unlike the EXIT_TRACING_SERVICE path, no
     * message is passed and this activity is not finished.
     */
    protected fun showGoToJourneyAlert(msg: String, outside: Boolean?) {
        if(dialog != null && dialog!!.isShowing) {
            dialog!!.cancel()
            dialog = null
        }

        dialog = DialogHelper.getInstance().buildAlertDialog(this,
            null,
            msg,
            getString(R.string.alert_btn_ok),
            null,
            object : DialogCallback(){
                override fun onConfirm() {
                    val trayectoIntent = Intent(this@AbstractNotificableActivity.applicationContext, TrayectoActivity::class.java)
                    trayectoIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    this@AbstractNotificableActivity.startActivity(trayectoIntent)
                }
            }
        )

        dialog?.setOnShowListener {
            serviceIntent?.putExtra("noise", outside)
            startService(serviceIntent)
        }
        dialog?.setOnDismissListener {
            stopSoundService()
            if (this is SeguimientoActivity){
                this.scrollToCurrentStop(false)
            }
        }

        if (!isFinishing && !isDestroyed) {
            dialog?.show()
        }
    }

    /**
     * The OK button's callback is a plain DialogCallback with nothing overridden here; the service
     * start on show and stop on dismiss are what this alert adds.
     */
    protected fun showNoiseAlert(msg: String, outside: Boolean?) {
        if(dialog != null && dialog!!.isShowing) {
            dialog!!.cancel()
            dialog = null
        }
        dialog = DialogHelper.getInstance().buildAlertDialog(this,
            null,
            msg,
            getString(R.string.alert_btn_ok),
            null,
            DialogCallback()
        )
        dialog?.setOnShowListener {
            serviceIntent?.putExtra("noise", outside)
            startService(serviceIntent)
        }

        dialog?.setOnDismissListener {
            stopSoundService()
            if (this is SeguimientoActivity){
                this.scrollToCurrentStop(false)
            }
        }

        if (!isFinishing && !isDestroyed) {
            dialog?.show()
        }
    }

    /**
     * Cancels the tracing notification by its tag and numeric id, so both have to stay equal to
     * the pair it is posted with.
     */
    protected fun cancelTracingNotification() {
        NotificationHelper.getInstance().cancelNotification(
            "tag",
            1884
        )
    }

    protected fun releaseTracingResources(){
        // Unsubscribes from the per-bus push topic, named 'bus' plus the bus code, e.g. code 27
        // gives 'bus27'; with no controller, bus or code nothing is unsubscribed.
        EmtApp.trajectoryController?.autobus?.codBus?.let {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("bus"+EmtApp.trajectoryController?.autobus?.codBus!!)
        }
        EmtApp.unregisterReceivers()
    }

    /**
     * Muestra como un popup de información la notificación
     * recibida.
     * <p>
     * @param notificacion Notificación recibida.
     */
    protected fun showPushNotification(notificacion: NotificacionPush?) {
        if (notificacion != null) {
            val title = notificacion.titulo
            val message = notificacion.textoCorto
            val btnClose = getString(R.string.alert_btn_cerrar)
            // Text counts as present only if something remains after trimming characters up to
            // space, e.g. a long text of two spaces counts as absent.
            val moreInfo = notificacion.textoLargo != null && notificacion.textoLargo!!.trim { it <= ' ' }.isNotEmpty()
            var URLInfo:Boolean= notificacion.url!=null && notificacion.url!!.trim { it <= ' ' }.isNotEmpty()

            // With neither long text nor URL there is nothing more to open, so a plain message is
            // shown; otherwise a confirm dialog offers the detail screen. title and message must
            // be non-null in both branches.
            if (!moreInfo && !URLInfo){
                DialogHelper.getInstance().showMessage(this, title!!, message!!)
            }
            else {
                val btnInfo = getString(R.string.alert_btn_ver)
                val callback: DialogCallback = object : DialogCallback() {
                    override fun onConfirm() {
                        val bundle = Bundle()
                        val intent = Intent(this@AbstractNotificableActivity, InformacionNotificacionPushActivity::class.java)
                        // The whole notification is passed serialized under 'notificacion' for the
                        // detail screen.
                        bundle.putSerializable("notificacion", notificacion)
                        intent.putExtras(bundle)
                        this@AbstractNotificableActivity.startActivity(intent)
                    }
                }
                DialogHelper.getInstance().showConfirmDialog(this, title!!, message!!, btnInfo, btnClose, callback)
            }
        }
    }

    private fun stopSoundService(){
        // Skipped while no onCreate has set serviceIntent; the stopService result is only logged.
        if (serviceIntent!=null) {
            val ret = stopService(serviceIntent)
            AppLog.infoDetails(TAG, "stopSoundService", "stopService was $ret")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceIntent = Intent(applicationContext, SoundService::class.java)
        System.out.println("----on create notificable act "+ ServiceAvailability.isGmsAvailable())
        // Runs only while the stored flag is false; the flag is set even when neither push service
        // is available, so no later fetch is attempted.
        if (!PreferencesStore.getInstance(this)
                .isFirstIdFirebaseFlag
        ) {
            //If the token has not been previously retrieved, it is done.
            if (ServiceAvailability.isGmsAvailable()){
                // The first availability check wins; the second token service is asked only when
                // the first is unavailable.
                EMTFirebaseInstanceIdService.instance.fetchToken(applicationContext)
            }else if(ServiceAvailability.isHmsAvailable()){
                HuaweiInstanceIdService.instance.requestToken(this)
            }
            PreferencesStore.getInstance(this)
                .setFirstIdFirebaseFlag(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so paused activities show none of these alerts.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(notificationReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The filter lists every action handled in onReceive; an action added there must also be
        // added here or it is never delivered.
        val intentFilter = IntentFilter(EMTFirebaseMessagingService.ACTION_NOTIFICATION)
        intentFilter.addAction("NO_JOURNEY")
        intentFilter.addAction("NO_BUS_STOPS")
        intentFilter.addAction("NO_BUSES_IN_SERVICE")
        intentFilter.addAction("NO_BUS_FOR_ORIGIN")
        intentFilter.addAction("BUS_OUT_OF_SERVICE")
        intentFilter.addAction("TECHNICAL_PROBLEM")
        intentFilter.addAction("ACTION_NO_INSIDE_BUS")
        intentFilter.addAction("NOTIFICATION_TRACING")
        intentFilter.addAction("EXIT_TRACING_SERVICE")
        intentFilter.addAction("END_JOURNEY")
        intentFilter.addAction("CHECK_TRAVEL_INSIDE")
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, intentFilter)
    }
}
