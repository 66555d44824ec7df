/*
 * Lets a user request a stop for a line by typing or speaking a line name and a stop code, and
 * checks both against the app's data service before offering the request. Typed input goes from
 * the request button or the Enter key through onRequestClick into validateAndSubmit. Spoken input
 * goes from micClickListener to startRecognition, then through one of the two listener classes and
 * SpeechResultParser, and ends in the same validateAndSubmit. The validators store the accepted
 * values in the shared fields lineName and stopCode, which validateAndSubmit clears and then
 * reads. The fragment shows at most one dialog per submission. Confirming that dialog either calls
 * RaltazaActivity.requestArrivals or first asks for location permission.
 */
package app.raltaza

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.connection.ServiceAvailability
import app.core.AppLog
import app.core.TransitUtils
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import com.huawei.hms.mlsdk.asr.MLAsrListener
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.RaltazaActivity
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.ParadaLineaSolicitada
import java.sql.SQLException
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.lang3.StringUtils

/**
 * The fragment uses either the Android SpeechRecognizer or the Huawei ML Kit recognizer, whichever
 * ServiceAvailability reports first. It keeps the view references it found and the validated line
 * and stop between calls.
 */
@Suppress("DEPRECATION")
class RequestStopFragment : Fragment() {
	/**
	 * onCreate sets at most one of the two recognizers, and only that one has a listener attached.
	 * Android is checked before Huawei, the same order startRecognition uses, so the recognizer
	 * that gets started is the one that was created.
	 */
	private var speechRecognizer: SpeechRecognizer? = null
	private var mlRecognizer: MLAsrRecognizer? = null
	private var micButton: ImageButton? = null
	private var micLabel: TextView? = null
	private var lineInput: EditText? = null
	private var stopInput: EditText? = null
	private var requestButton: Button? = null
	/**
	 * Only the listener that matches the created recognizer is non-null. micClickListener treats a
	 * null listener as meaning no recognizer is available.
	 */
	private var speechListener: SpeechRecognitionListener? = null
	private var asrListener: AsrResultListener? = null
	private var textView: TextView? = null
	/**
	 * The tone generator is created lazily by the first ready-for-speech callback and reused for
	 * later beeps. onDetach releases it.
	 */
	private var beepTone: ToneGenerator? = null
	/**
	 * The first branch runs only when a recognizer exists for the available service. The
	 * listener's isListening flag keeps a second tap from restarting a recognition that is already
	 * running.
	 */
	private val micClickListener = OnClickListener {
		if ((ServiceAvailability.isGmsAvailable() && speechListener != null)
			|| (ServiceAvailability.isHmsAvailable() && asrListener != null)
		) {
			// Start voice recognition only if the active recognizer is not already listening
			if (!((ServiceAvailability.isGmsAvailable() && speechListener?.isListening() == false)
						|| (ServiceAvailability.isHmsAvailable() && asrListener?.isListening() == false))
			) {
				return@OnClickListener
			}

			// The mic button's accessibility label is set again each time a recognition attempt
			// starts.
			DialogHelper.getInstance().setAccessibilityLabel(micButton, getString(R.string.action_grabacion))

			// Avoid the virtual keyboard from intercepting the messages
			val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.hideSoftInputFromWindow(requireView().windowToken, 0)
			// Without RECORD_AUDIO the start is deferred. onRequestPermissionsResult calls
			// startRecognition when the permission is granted, or turns the mic off for this view
			// when it is refused.
			if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED
			) {
				requestPermissions(
					arrayOf(Manifest.permission.RECORD_AUDIO),
					RECORD_AUDIO_RESULT
				)
			} else {
				startRecognition()
			}
		} else {
			// This runs when no listener exists. speechRecognizer is then normally null as well,
			// so the safe call does nothing.
			speechRecognizer?.stopListening()
		}
	}


	/**
	 * Checks the line field when it loses focus, while the fragment is visible. noUIInteration is
	 * true here, so a line found through its accessibility tag is stored in lineName but the text
	 * in the field is left as it is.
	 */
	private fun onLineFocusChanged(view: View?, hasFocus: Boolean) {
		if (!hasFocus && this.isVisible) {

			val lineaText = (view as EditText).text.toString()
			if (lineaText.isNotEmpty()) {
				val confirmMessage = validateLineName(lineaText, true)
				if (confirmMessage != null) {
					val activity = requireActivity()
					// A dialog cannot be shown on a destroyed activity, so validation stays silent
					// in that case.
					if (activity.isDestroyed) {
						return
					} else {
						DialogHelper.getInstance().showConfirmDialog(activity, getString(R.string.raltaza_aviso_dialogo), confirmMessage, getString(R.string.aceptar), null, object :
							DialogCallback() {
							override fun onConfirm() {
								// After the user accepts the warning, focus goes back to the line
								// field and its selection is announced so accessibility services
								// read out the field that needs fixing.
								lineInput!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
								lineInput!!.requestFocus()
							}
						})
					}
				}

			}

		}
	}

	/**
	 * Same flow as onLineFocusChanged, applied to the stop code: an empty field is not checked,
	 * and an unknown code raises a dialog that returns focus to the stop field.
	 */
	private fun onStopFocusChanged(view: View?, hasFocus: Boolean) {
		if (!hasFocus && this.isVisible) {

			val paradaText = (view as EditText).text.toString()
			if (paradaText.isNotEmpty()) {
				val confirmMessage = validateStopCode(paradaText, true)
				if (confirmMessage != null) {
					val activity = requireActivity()
					if (activity.isDestroyed) {
						return
					} else {
						DialogHelper.getInstance().showConfirmDialog(
							requireActivity(),
							getString(R.string.raltaza_aviso_dialogo),
							confirmMessage,
							getString(R.string.aceptar),
							null,
							object : DialogCallback() {
								override fun onConfirm() {
									stopInput!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
									stopInput!!.requestFocus()
								}
							})
					}
				}

			}

		}
	}

	/**
	 * Checks that both fields have text before any lookup. Only after that does the text go to
	 * validateAndSubmit, with noUIInteration false, so the validated values are written back into
	 * the fields.
	 */
	private fun onRequestClick(view: View) {
		// Avoid the virtual keyboard from intercepting the messages
		val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(requireView().windowToken, 0)
		var errorMessage: String? = null
		var recoverField: EditText? = null
		// Checks run from both fields empty, to line empty, to stop empty. For example, line "27"
		// with an empty stop only reaches the third branch and sends focus to the stop field.
		if (lineInput!!.text.toString().length == 0 && stopInput!!.text.toString().isEmpty()) {
			errorMessage =
				getString(R.string.raltaza_warning_inputs_not_defined)
			recoverField = null
		} else if (lineInput!!.text.toString().isEmpty()) {
			errorMessage =
				getString(R.string.raltaza_warning_line_not_defined)
			recoverField = lineInput
		} else if (stopInput!!.text.toString().isEmpty()) {
			errorMessage =
				getString(R.string.raltaza_warning_busstop_not_defined)
			recoverField = stopInput
		}
		if (errorMessage != null) {

			// recoverField stays null when both fields are empty, so focus is left where it is and
			// only the message is shown.
			if (recoverField != null) {
				recoverField.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
				recoverField.requestFocus()
			}

			DialogHelper.getInstance().showMessage(
				requireActivity(),
				getString(R.string.raltaza_aviso_dialogo),
				errorMessage
			)
		} else {

			validateAndSubmit(
				lineInput!!.text.toString(),
				stopInput!!.text.toString(),
				false
			)
		}
	}

	/**
	 * The mic icon turns on and the inputs are disabled before recognition starts. Each listener's
	 * reset undoes both once a result or an error arrives.
	 */
	private fun startRecognition() {
		showMicOn()
		disableInputs()
		if (ServiceAvailability.isGmsAvailable()) {
			startAndroidRecognition()
		} else if (ServiceAvailability.isHmsAvailable()) {
			startHuaweiRecognition()
		}
	}

	/**
	 * Builds the Huawei recognition intent. The language comes from the default locale, with
	 * Java's underscore form converted to hyphens.
	 */
	private fun startHuaweiRecognition() {
		val intent = Intent("com.huawei.hms.mlsdk.action.RECOGNIZE_SPEECH")
		// For example, a default locale that prints as "es_ES" becomes "es-ES".
		val language = Locale.getDefault().toString().replace("_", "-")
		println("---lang: $language")
		intent.putExtra("LANGUAGE", language)
			.putExtra("FEATURE", 11)
		mlRecognizer!!.startRecognizing(intent)
	}

	/**
	 * Starts free-form Android recognition in the default locale's language tag and reports this
	 * app's package as the caller.
	 */
	private fun startAndroidRecognition() {
		val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
		recognizerIntent.putExtra(
			RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
		)
		recognizerIntent.putExtra(
			RecognizerIntent.EXTRA_LANGUAGE,
			Locale.getDefault().toLanguageTag()
		)
		recognizerIntent.putExtra(
			RecognizerIntent.EXTRA_CALLING_PACKAGE,
			requireActivity().applicationContext.packageName
		)
		// Only one hypothesis is requested, which is why SpeechRecognitionListener.onResults reads
		// only the first entry.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
		speechRecognizer!!.startListening(recognizerIntent)
	}

	/**
	 * Reverses disableInputs. Fields that were not found in the layout are skipped.
	 */
	private fun enableInputs() {
		// Enable inputs
		if (this.lineInput != null) lineInput!!.isEnabled = true
		if (this.stopInput != null) stopInput!!.isEnabled = true
		if (this.requestButton != null) requestButton!!.isEnabled = true
	}

	/**
	 * showMicOn and showMicOff do nothing once micButton has been set to null, which happens after
	 * the microphone permission is refused.
	 */
	private fun showMicOn() {
		// Change image rec button
		if (micButton != null) micButton!!.setImageResource(R.drawable.ic_mic_on)
		if (micLabel != null) micLabel!!.visibility = View.VISIBLE
	}

	private fun disableInputs() {
		// Disable inputs
		if (this.lineInput != null) lineInput!!.isEnabled = false
		if (this.stopInput != null) stopInput!!.isEnabled = false
		if (this.requestButton != null) requestButton!!.isEnabled = false
	}

	private fun showMicOff() {
		// Change image rec button
		if (micButton != null) micButton!!.setImageResource(R.drawable.ic_mic_off)
		if (micLabel != null) micLabel!!.visibility = View.INVISIBLE
	}

	/**
	 * Runs every check and collects the resulting dialogs in order, then shows only the first.
	 * Stop errors are therefore reported before line errors. A null argument means that speech
	 * recognition did not find that part. noUIInteration false lets the validators write the
	 * accepted values into the fields.
	 */
	private fun validateAndSubmit(linea: String?, paradaTexto: String?, noUIInteration: Boolean) {

		// Check if there is at least a bus stop or line, otherwise the request is
		// incorrect
		var requestAsked = false

		// clean data
		stopCode = ""
		lineName = ""

		AppLog.debugDetails(TAG, "evaluateArguments", "Input linea         :" + lineInput!!.text)
		AppLog.debugDetails(TAG, "evaluateArguments", "Input parada        :" + stopInput!!.text)
		AppLog.debugDetails(TAG, "evaluateArguments", "Linea verificado    :" + lineName!!)
		AppLog.debugDetails(TAG, "evaluateArguments", "Parada verificado   :" + stopCode!!)


		// A dialog is only added when the fragment still has an activity. With no activity, the
		// check continues but nothing is shown.
		val dialogs: MutableList<AlertDialog> = ArrayList()
		// Both values can be null only when they come from SpeechResultParser, because
		// onRequestClick always passes field text.
		if (linea == null && paradaTexto == null) {
			val errorStr = getString(R.string.raltaza_warning_no_matching)

			val activity = activity
			if (activity != null) {
				dialogs.add(
					DialogHelper.getInstance().buildAlertDialog(
						activity,
						getString(R.string.raltaza_aviso_dialogo), errorStr
					)
				)
			}
		} else {
			requestAsked = true
		}

		// Check if information about the demanded stop is complete
		if (requestAsked) {

			// The stop and line are validated independently, so each failing check adds its own
			// dialog. Either failure clears requestAsked, which skips the stop–line relation check
			// below.
			if (paradaTexto != null) {
				val stopError = this.validateStopCode(paradaTexto, noUIInteration)
				if (stopError != null) {

					val activity = activity
					if (activity != null) {
						dialogs.add(
							DialogHelper.getInstance().buildAlertDialog(
								activity,
								getString(R.string.raltaza_aviso_dialogo), stopError
							)
						)
					}
					requestAsked = false
				}
			}

			if (linea != null) {


				val nomLinea = this.validateLineName(linea, noUIInteration)
				if (nomLinea != null) {
					val activity = activity
					if (activity != null) {
						dialogs.add(
							DialogHelper.getInstance().buildAlertDialog(
								activity,
								getString(R.string.raltaza_aviso_dialogo), nomLinea
							)
						)
					}
					requestAsked = false
				}
			}
		}

		// Both the relation check and the pending-request check run only when every value that was
		// given passed validation.
		if (requestAsked) {
			// Check if the parada is related with the linea
			if (lineName!!.isNotEmpty() && stopCode!!.isNotEmpty()) {

				// A null ParadaLinea means this stop is not served by this line, or the lookup
				// failed and findLineStop logged the exception.
				val parada = findLineStop(stopCode!!, lineName!!)
				if (parada == null) {
					val warningStr = getString(R.string.raltaza_warning_busstop_line_unrelated)
					val finalStr = warningStr.replace(
						"#codParada#",
						stopCode!!
					).replace("#nomLinea#", lineName!!)
					val activity = activity
					if (activity != null) {
						dialogs.add(
							DialogHelper.getInstance().buildAlertDialog(
								activity,
								getString(R.string.raltaza_aviso_dialogo), finalStr
							)
						)
					}
				} else {
					// If it is related, offer the user to request the bus stop
					val app = activity?.application as EmtApp
					// A SQLException leaves paradaDal null, so a failed lookup of the last
					// requested stop is treated as if no request were pending.
					var paradaDal: ParadaLineaSolicitada? = null
					try {
						paradaDal = app.getOrInitDataService()?.findLastParadaLineaSolicitada()
					} catch (se: SQLException) {
						se.printStackTrace()
					}

					// Check that there is not another pending request
					if (paradaDal == null) {
						val confirmationStr = getString(R.string.raltaza_confirm)
						val finalStr = confirmationStr.replace("#codParada#", stopCode!!).replace(
							"#nomLinea#",
							lineName!!
						)

						dialogs.add(
							DialogHelper.getInstance().buildAlertDialog(
								requireActivity(),
								getString(R.string.raltaza_aviso_dialogo),
								finalStr,
								getString(R.string.aceptar),
								getString(R.string.cancelar),
								object : DialogCallback() {
									// Confirmation needs a network connection. Without one, the
									// user gets only the no-internet toast.
									override fun onConfirm() {
										val activity = requireActivity()
										if (TransitUtils.isNetworkConnected(activity)) {
											// The activity receives the internal line code
											// (codLinea) and the stop id. These are not the
											// user-facing codes that were shown in the
											// confirmation text.
											val strLinea = parada.linea!!.codLinea.toString()
											val strParada = parada.parada!!.id!!.toString()

											val raltazaActivity =
												requireActivity() as RaltazaActivity

											if (ContextCompat.checkSelfPermission(
													raltazaActivity,
													Manifest.permission.ACCESS_FINE_LOCATION
												) != PackageManager.PERMISSION_GRANTED
											) {

												// The codes are stored on the activity before the
												// permission request, because
												// onRequestPermissionsResult reads them back from
												// there whatever the user answers.
												raltazaActivity.lineCode = strLinea
												raltazaActivity.stopCode = strParada

												requestPermissions(
													arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
													WRITE_STORAGE_RESULT
												)

											} else {
												// When location permission is already granted, the
												// request goes straight to the activity, with true
												// as the last argument.
												raltazaActivity.requestArrivals(
													strLinea,
													strParada,
													null,
													true
												)
											}


										} else {
											DialogHelper.getInstance().showNoInternetToast(
												requireActivity()
											)
										}
									}

								}))
					} else {
						// An earlier request still exists, so the dialog names that request's stop
						// code, stop name and line user code instead of the new one.
						val errorStr =
							getString(R.string.parada_demandable_peticion_en_curso)
						val finalStr = errorStr.replace(
							"#codParada#",
							paradaDal.parada!!.codParada.toString() + " - " + paradaDal.parada!!.nombreParada
						).replace(
							"#nomLinea#",
							paradaDal.linea!!.userCodLinea!!
						)
						val activity = activity
						if (activity != null) {
							dialogs.add(
								DialogHelper.getInstance().buildAlertDialog(
									activity,
									getString(R.string.raltaza_aviso_dialogo), finalStr
								)
							)
						}
					}
				}
			} else {
				// Inform the user that the line or the stop could not be verified
				var finalStr = ""
				if (stopCode!!.isEmpty() && lineName!!.isNotEmpty()) {
					finalStr = getString(R.string.raltaza_warning_busstop_unmatching)
						.replace("#nomLinea#", lineName!!)
				} else {
					finalStr = getString(R.string.raltaza_warning_line_unmatching)
						.replace("#codParada#", stopCode!!)
				}

				val activity = activity
				if (activity != null) {
					dialogs.add(
						DialogHelper.getInstance().buildAlertDialog(
							activity,
							getString(R.string.raltaza_aviso_dialogo), finalStr
						)
					)
				}
			}
		}

		// Only the first collected dialog is shown, and only while the activity is neither
		// destroyed nor finishing.
		if (dialogs.isNotEmpty()) {
			if (!activity?.isDestroyed!!) {
				if (!activity?.isFinishing!!) {
					dialogs[0].show()
				}
			}
		}
	}

	/**
	 * Shared results of the validators: each one is set only when its value is found.
	 * validateAndSubmit resets both to empty strings before validating.
	 */
	private var lineName: String? = ""
	private var stopCode: String? = ""
	/**
	 * Returns null when the code exists, and stores it in stopCode. Otherwise it returns a
	 * message: "not defined" for null or empty input, or the "not found" text with #codParada#
	 * replaced by the input.
	 */
	private fun validateStopCode(paradaText: String?, noUIInteration: Boolean): String? {

		if (paradaText == null || paradaText.isEmpty()) {
			return getString(R.string.raltaza_warning_busstop_not_defined)
		} else {
			if (!busStopExists(paradaText)) {
				val errorStr =
					getString(R.string.raltaza_warning_busstop_not_found)
				return errorStr.replace("#codParada#", paradaText)
			} else {
				// When the UI may be changed, the code is written back into the stop field. This
				// fills the field after a spoken request.
				stopCode = paradaText
				if (!noUIInteration) stopInput!!.setText(paradaText)
			}
		}
		return null
	}

	/**
	 * Returns null when the line is known, and stores the line's user code in lineName. The input
	 * is first looked up as a user code, then as an accessibility tag. An error message with
	 * #nomLinea# replaced is returned when both lookups fail.
	 */
	private fun validateLineName(linea: String?, noUIInteration: Boolean): String? {

		if (linea == null || linea.isEmpty()) {
			return getString(R.string.raltaza_warning_line_not_defined)
		} else {
			if (!lineExists(linea)) {
				// if the name is not found, search for instructions formatted with audio tag

				val foundLine = findLine(linea)
				if (foundLine == null) {
					val errorStr = getString(R.string.raltaza_warning_line_not_found)
					return errorStr.replace("#nomLinea#", linea)
				} else {
					// When the input matched an accessibility tag, the stored value and the field
					// text become that line's userCodLinea rather than the text as spoken.
					lineName = foundLine.userCodLinea
					if (!noUIInteration) lineInput!!.setText(lineName)
				}
			} else {
				lineName = linea
				if (!noUIInteration) lineInput!!.setText(lineName)
			}
		}
		return null
	}

	/**
	 * Any exception, including a missing data service, is logged and reported as the stop not
	 * existing.
	 */
	private fun busStopExists(paradaText: String): Boolean {
		try {
			val dm = (activity?.application as EmtApp).getOrInitDataService()
			return dm?.findParadaByCod(paradaText) != null

		} catch (ex: java.lang.Exception) {
			AppLog.logException(TAG, ex)
		}
		return false
	}

	/**
	 * The input is upper-cased in the default locale before the user-code lookup, so "n1" and "N1"
	 * find the same line. Exceptions are logged and count as not found.
	 */
	private fun lineExists(linea: String): Boolean {

		try {
			val dm = (activity?.application as EmtApp).getOrInitDataService()
			val foundLine = dm?.findLineaByUserCod(linea.uppercase(Locale.getDefault()))
			return foundLine != null

		} catch (ex: java.lang.Exception) {
			AppLog.logException(TAG, ex)
		}
		return false
	}

	/**
	 * Looks the line up by accessibility tag, lower-cased in the default locale. It returns null
	 * when there is no match or when the lookup throws.
	 */
	private fun findLine(linea: String): Linea? {

		try {
			val dm = (activity?.application as EmtApp).getOrInitDataService()
			val foundLine = dm?.findLineaByAccessibilityTag(
				linea.lowercase(Locale.getDefault())
			)
			return foundLine

		} catch (ex: java.lang.Exception) {
			AppLog.logException(TAG, ex)
			return null
		}
	}

	/**
	 * Finds the link between a stop code and an upper-cased line user code. It returns null when
	 * there is no link or when the lookup throws.
	 */
	private fun findLineStop(paradaText: String, linea: String): ParadaLinea? {

		try {
			val dm = (activity?.application as EmtApp).getOrInitDataService()
			val foundLine = dm?.findParadaLinea(
				paradaText,
				linea.uppercase(Locale.getDefault())
			)
			return foundLine

		} catch (ex: java.lang.Exception) {
			AppLog.logException(TAG, ex)
			return null
		}
	}


	/**
	 * Finds and wires the views after the layout exists. Each listener is attached only when its
	 * view is present. The text view and lineInput are dereferenced without a null check.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		micButton = requireView().findViewById(R.id.microfono)
		micLabel = requireView().findViewById(R.id.tvMicrofono)
		if (micButton != null) {
			showMicOff()
			micButton!!.setOnClickListener(micClickListener)
			DialogHelper.getInstance().setAccessibilityLabel(micButton, getString(R.string.action_grabacion))
		}


		lineInput = requireView().findViewById(R.id.nombreLinea)
		if (lineInput != null) {

			lineInput!!.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
				onLineFocusChanged(
					view,
					hasFocus
				)
			}
		}

		stopInput = requireView().findViewById(R.id.codigoParada)

		if (stopInput != null) {
			stopInput!!.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
				onStopFocusChanged(
					view,
					hasFocus
				)
			}

			// Treats the soft keyboard's Done action and a hardware Enter key-down as a submit.
			// Other editor actions return false so normal handling continues.
			stopInput!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
				override fun onEditorAction(v: TextView, editorAction: Int, event: KeyEvent?): Boolean {

					// Catch soft pad OK and Enter on hardpad, dispatch to send method
					if(editorAction == EditorInfo.IME_ACTION_DONE ||
						(event?.action == KeyEvent.ACTION_DOWN &&
								event.keyCode == KeyEvent.KEYCODE_ENTER)) {

						// Clearing focus first runs onStopFocusChanged on the stop code. Then
						// performClick goes through onRequestClick, the same path as tapping the
						// button.
						stopInput!!.clearFocus()
						requestButton!!.requestFocus()
						requestButton!!.performClick()

						return true
					} else {


						return false
					}
				}

			})

		}

		requestButton = requireView().findViewById(R.id.solicitar)

		if (requestButton != null) {
			requestButton!!.setOnClickListener { view -> onRequestClick(view) }
		}

		// Initial focus is given to the text view, so neither input starts focused. Their focus
		// listeners only validate once the user leaves a field.
		textView = requireView().findViewById(R.id.texto)
		textView!!.isFocusable = true
		textView!!.isFocusableInTouchMode = true

		textView!!.requestFocus()
		lineInput!!.clearFocus()
	}

	/**
	 * Creates the recognizer for the first available service and attaches its listener. When
	 * neither service is available, both recognizers and both listeners stay null.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (ServiceAvailability.isGmsAvailable()) {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireActivity())
			speechListener = SpeechRecognitionListener()
			speechRecognizer!!.setRecognitionListener(speechListener)

		} else if (ServiceAvailability.isHmsAvailable()) {
			mlRecognizer = MLAsrRecognizer.createAsrRecognizer(requireContext())
			asrListener = AsrResultListener()
			mlRecognizer!!.setAsrListener(asrListener)
		}

	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.solicitar_parada_raltaza, container, false)
	}

	/**
	 * Releases the recognizer and tone generator when the fragment leaves its activity. beepTone
	 * is cleared so a later callback would create a new one.
	 */
	override fun onDetach() {
		super.onDetach()
		speechRecognizer?.destroy()
		mlRecognizer?.destroy()
		beepTone?.release()
		beepTone = null
	}

	/**
	 * Continues the two permission flows started in this fragment. Both branches treat an empty
	 * grantResults as a refusal.
	 */
	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		when (requestCode) {

			// This is the answer to the location request made from the confirmation dialog.
			// Granted leads to refreshArrivals. Refused still requests arrivals with the codes
			// stored on the activity, passing false as the last argument.
			WRITE_STORAGE_RESULT -> {
				if (grantResults.isNotEmpty()
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				) {
					try {
						(activity as RaltazaActivity).refreshArrivals()
					} catch (e: SecurityException) {
					}
				} else {
					try {
						val raltazaActivity: RaltazaActivity? = this.activity as RaltazaActivity?
						if (raltazaActivity != null) {
							raltazaActivity.requestArrivals(
								raltazaActivity.lineCode!!,
								raltazaActivity.stopCode!!,
								null,
								false
							)
						}
					} catch (e: SecurityException) {
					}
				}
			}

			// This is the answer to the microphone request made from micClickListener. When it is
			// granted, recognition starts right away.
			RECORD_AUDIO_RESULT -> {
				if (grantResults.isNotEmpty()
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				) {
					try {
						startRecognition()
					} catch (ex: SecurityException) {
					}
				} else {
					// On refusal the mic click listener is removed and micButton is set to null.
					// Voice input stays off for this view, and the text inputs are enabled again.
					showMicOff()
					if (micButton != null) {
						micButton!!.setOnClickListener(null)
						micButton = null
					}
					enableInputs()

					// The permission message is shown only when the system would not show a
					// rationale for RECORD_AUDIO.
					if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
						DialogHelper.getInstance().showMessage(
							activity, resources.getString(R.string.app_name),
							resources
								.getString(R.string.home_revise_permisos_microphone_message)
						)
					}
				}
			}

			else -> {}
		}
	}

	/**
	 * The request codes tell onRequestPermissionsResult which of the two permission flows is
	 * answering.
	 */
	companion object {
		private val TAG = "SolicitarParadaInvident"
		private const val WRITE_STORAGE_RESULT = 1
		private const val RECORD_AUDIO_RESULT = 3
		fun newInstance(): RequestStopFragment {
			return RequestStopFragment()
		}
	}

	/**
	 * Huawei ML Kit speech recognition listener
	 */
	inner class AsrResultListener : MLAsrListener {
		/**
		 * Set to true when the speaker starts and back to false by onError or reset.
		 * micClickListener reads this flag to decide whether a tap may start recognition.
		 */
		private var listening = false
		override fun onStartingOfSpeech() {
			listening = true
			AppLog.debug(TAG, "onBeginningOfSpeech")
		}

		override fun onRecognizingResults(bundle: Bundle?) {

		}

		override fun onVoiceDataReceived(bytes: ByteArray?, v: Float, bundle: Bundle?) {

		}

		override fun onState(i: Int, bundle: Bundle?) {

		}

		/**
		 * Plays a beep when the recognizer starts listening, reusing the fragment's shared tone
		 * generator.
		 */
		override fun onStartListening() {
			AppLog.debug(TAG, "onReadyForSpeech")
			val toneGen =
				beepTone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 100).also { beepTone = it }
			toneGen.startTone(ToneGenerator.TONE_PROP_BEEP)
		}

		/**
		 * Passes the recognized text to a new SpeechResultParser. Any exception, such as a missing
		 * bundle or text, is swallowed. reset always runs afterwards.
		 */
		override fun onResults(bundle: Bundle?) {
			try {
				AppLog.debug(TAG, "onResults")
				val text = bundle!!.getString("results_recognized")
				val par = SpeechResultParser()
				par.handleResult(text!!)
			} catch (exception: Exception) {
			} finally {
				reset()
			}
		}

		/**
		 * Maps the three handled codes to a log reason and a user message. Any other code leaves
		 * both null. reset runs in every case, including when showing the message throws.
		 */
		override fun onError(errorCode: Int, errorMessage: String?) {
			try {
				listening = false
				AppLog.debug(TAG, "onEndOfSpeech")
				AppLog.debug(TAG, "onError $errorCode")
				var msg: String? = null
				var reason: String? = null
				when (errorCode) {
					11202 -> {
						reason = "Network operation timed out"
						msg = getString(R.string.raltaza_error_network_timeout)
					}
					11203 -> {
						reason = "RecognitionService busy"
						msg = getString(R.string.raltaza_error_recognizer_busy)
					}
					11204 -> {
						reason = "No recognition result matched"
						msg = getString(R.string.raltaza_error_error_no_match)
					}
				}
				AppLog.debugDetails(
					TAG,
					"RecognitionListener.onError",
					"onError $errorCode$reason"
				)
				DialogHelper.getInstance().showMessage(
					activity,
					getString(R.string.raltaza_aviso_dialogo), msg
				)
			} catch (exception: Exception) {
			} finally {
				reset()
			}
		}

		/**
		 * Clears the listening flag and restores the mic icon and inputs that startRecognition
		 * changed.
		 */
		private fun reset() {
			listening = false
			showMicOff()
			enableInputs()
		}

		fun isListening(): Boolean {
			return listening
		}


	}


	/**
	 * Android speech recognition listener
	 */
	inner class SpeechRecognitionListener : RecognitionListener {
		/**
		 * Set to true when the speaker starts and false when speech ends, on error or on a result.
		 */
		private var listening = false
		override fun onBeginningOfSpeech() {
			listening = true
			AppLog.debug(TAG, "onBeginningOfSpeech")
		}

		override fun onEndOfSpeech() {
			listening = false
			AppLog.debug(TAG, "onEndOfSpeech")
		}

		/**
		 * Each handled SpeechRecognizer error is mapped to a log reason and a localized message.
		 * Unlisted codes leave both null. reset always runs, so the inputs are enabled again.
		 */
		override fun onError(errorCode: Int) {
			try {
				AppLog.debug(TAG, "onError $errorCode")
				var msg: String? = null
				var reason: String? = null
				when (errorCode) {
					SpeechRecognizer.ERROR_AUDIO -> {
						reason = "Audio recording error."
						msg = getString(R.string.raltaza_error_audio)
					}
					SpeechRecognizer.ERROR_CLIENT -> {
						reason = "Other client side errors"
						msg = getString(R.string.raltaza_error_client)
					}
					SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
						reason = "Insufficient permissions"
						msg = getString(R.string.raltaza_error_insuficient_permissions)
					}
					SpeechRecognizer.ERROR_NETWORK -> {
						reason = "Other network related errors"
						msg = getString(R.string.raltaza_error_network)
					}
					SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
						reason = "Network operation timed out"
						msg = getString(R.string.raltaza_error_network_timeout)
					}
					SpeechRecognizer.ERROR_NO_MATCH -> {
						reason = "No recognition result matched"
						msg = getString(R.string.raltaza_error_error_no_match)
					}
					SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
						reason = "RecognitionService busy"
						msg = getString(R.string.raltaza_error_recognizer_busy)
					}
					SpeechRecognizer.ERROR_SERVER -> {
						reason = "Server sends error status"
						msg = getString(R.string.raltaza_error_server)
					}
					SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
						reason = "No speech input"
						msg = getString(R.string.raltaza_error_speech_timeout)
					}
				}
				AppLog.debugDetails(
					TAG,
					"RecognitionListener.onError",
					"onError $errorCode$reason"
				)
				DialogHelper.getInstance().showMessage(
					activity,
					getString(R.string.raltaza_aviso_dialogo), msg
				)
			} catch (exception: Exception) {
			} finally {
				reset()
			}
		}

		override fun onResults(results: Bundle) {
			try {
				AppLog.debug(TAG, "onResults")
				val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
				val par = SpeechResultParser()
				// Only the first hypothesis is read, since at most one was requested. A missing
				// list throws, and the surrounding catch swallows that exception.
				par.handleResult(matches!![0])
			} catch (exception: Exception) {
			} finally {
				reset()
			}
		}

		/**
		 * Beeps once the recognizer is ready, sharing the lazily created beepTone with the Huawei
		 * listener.
		 */
		override fun onReadyForSpeech(noiseParams: Bundle) {
			AppLog.debug(TAG, "onReadyForSpeech")
			val toneGen =
				beepTone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 100).also { beepTone = it }
			toneGen.startTone(ToneGenerator.TONE_PROP_BEEP)
		}

		override fun onBufferReceived(buffer: ByteArray) {
		}

		override fun onRmsChanged(rmsdB: Float) {
		}

		override fun onPartialResults(partialResults: Bundle) {
		}

		override fun onEvent(eventType: Int, params: Bundle) {
		}

		/**
		 * Same cleanup as the Huawei listener's reset.
		 */
		private fun reset() {
			listening = false
			showMicOff()
			enableInputs()
		}

		fun isListening(): Boolean {
			return listening
		}
	}

	/**
	 * Turns one recognized sentence into an optional line and an optional stop code, then submits
	 * them through validateAndSubmit.
	 */
	inner class SpeechResultParser {
		fun handleResult(rawText: String) {
			// Extracts input field texts from speech pronunciation:
			// [line keyword] [line] and [stop keyword] [stop code]
			var briefText: String = rawText.lowercase(Locale.getDefault()) + " "
			AppLog.debugDetails(TAG, "onResults", "step 0 : $briefText")

			// remove accents
			briefText = StringUtils.stripAccents(briefText)
			AppLog.debugDetails(TAG, "onResults", " step 1 : $briefText")

			// Each number word from the resources is replaced by its digit in turn. Plain
			// substring replacement is used, so a match inside a longer word is replaced as well.
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_uno),
					"1"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_dos),
					"2"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_tres),
					"3"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_cuatro),
					"4"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_cinco),
					"5"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_seis),
					"6"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_siete),
					"7"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_ocho),
					"8"
				)
			briefText =
				briefText.replace(
					getString(R.string.raltaza_numero_nueve),
					"9"
				)

			AppLog.debugDetails(TAG, "onResults", "step 2 : $briefText")
			// A stop matches as the lower-cased stop keyword, one whitespace character, then one
			// or more digits. The trailing space added earlier means a match at the end of the
			// text still has text after it.
			val stopStringPattern =
				getString(R.string.raltaza_busStopPattern)
					.lowercase(Locale.getDefault())
			val stopPattern =
				Pattern.compile("$stopStringPattern\\s\\d+")

			val lineStringPattern =
				getString(R.string.raltaza_linePattern)
					.lowercase(Locale.getDefault())
			// A line matches as the keyword, then optionally "del", "al" or "to the", then one
			// whitespace character, then a letters-or-digits token, optionally followed by more
			// digits.
			val linePattern =
				Pattern.compile("$lineStringPattern(\\s(del|al|to the))?(\\s)[a-z0-9]+(\\s*\\d+)?")

			val stopMatcher = stopPattern.matcher(briefText)
			val lineMatcher = linePattern.matcher(briefText)

			var linea: String? = null
			var paradaText: String? = null

			// Only the first match of each pattern is used. When a pattern has no match, its value
			// stays null, and validateAndSubmit reports it as missing.
			if (lineMatcher.find()) {
				// Get the raw line name
				var fullMatch: String = lineMatcher.group(0)

				// remove starting line keyword
				fullMatch = fullMatch.substring(fullMatch.indexOf(" "))

				// Cutting at the first space drops the keyword, then the connector goes. For example,
				// " del 27" becomes " 27", which trims to "27".
				linea = Regex("(\\s(del|al|to the))").replace(fullMatch, "").trim { it <= ' ' }
			}

			if (stopMatcher.find()) {
				// Get the raw bus stop text
				val fullMatch: String = stopMatcher.group(0)
				// The match is split on single spaces and the token at index 1, the one right
				// after the first space, is taken as the code. For "<keyword> 123", that token is
				// "123".
				val stopParts: List<String> = Regex(" ").split(fullMatch, 0)
				// Take the code following the stop keyword
				paradaText =
					stopParts.dropLastWhile { it.isEmpty() }.toTypedArray()[1]
			}

			AppLog.debugDetails(TAG, "onResults", "linea     " + linea)
			AppLog.debugDetails(TAG, "onResults", "parada    " + paradaText)

			// noUIInteration is false, so the values that pass validation are written into the
			// input fields.
			validateAndSubmit(linea, paradaText, false)
		}
	}
}
