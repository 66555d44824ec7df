package app.nfc

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.session.SessionData
import booking.model.Block
import booking.model.BlockRequest
import booking.model.Compensation
import booking.model.PaymentRequest
import booking.model.ResultRequest
import booking.model.StateRequest
import booking.model.TextRequest
import java.util.Locale

/**
 * Builds the bodies of the card service's requests. Every request after the first names the card
 * and the operation: SessionData keeps the card's uid and the operation's uidop
 * (GetEMTCardTask stores them).
 */
object CardRequestFactory {

    private val lang: String
        get() = Locale.getDefault().language

    /**
     * The uid is the tag id read as an unsigned big-endian number.
     */
    fun cardUid(tagId: ByteArray): Long {
        var uid = 0L
        for (b in tagId) {
            uid = (uid shl 8) or (b.toLong() and 0xFF)
        }
        return uid
    }

    /**
     * Key request for the card: device id, app version, device model and Android release.
     */
    @SuppressLint("HardwareIds")
    fun createOptionsRequest(context: Context, uid: Long): TextRequest {
        val request = TextRequest(uid, lang)
        request.textOne = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        request.textTwo = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        request.textThree = Build.MODEL
        request.textFour = Build.VERSION.RELEASE
        return request
    }

    /**
     * Status query with the blocks read from the card.
     */
    fun createConsultRequest(sessionData: SessionData, blocks: List<Block>): BlockRequest {
        val request = BlockRequest(sessionData.uid, sessionData.uidop, lang)
        request.blocks = blocks
        return request
    }

    /**
     * Block of the card for the chosen title (or compensation).
     */
    fun createSaveRequest(sessionData: SessionData, title: Long?, comp: Long?, result: Int): Compensation {
        val request = Compensation(sessionData.uid, sessionData.uidop, lang)
        request.title = title
        request.comp = comp
        request.result = result
        return request
    }

    /**
     * Result of the card write that followed the block.
     */
    fun createStateRequest(sessionData: SessionData, result: Int): StateRequest {
        val request = StateRequest(sessionData.uid, sessionData.uidop, lang)
        request.result = result
        return request
    }

    /**
     * Payment report: result code of the payment, amount, gateway reference, extra payment data and
     * the attempt number.
     */
    fun createOperationResult(
        sessionData: SessionData,
        result: Int?,
        amount: Int?,
        attempt: Int,
        requestId: String?,
        info: String?
    ): PaymentRequest {
        val request = PaymentRequest(sessionData.uid, sessionData.uidop, lang)
        request.result = result
        request.amount = amount
        request.attempt = attempt
        request.requestId = requestId
        request.info = info
        return request
    }

    /**
     * Unblock of the card with the result of the last write (0 written, 4 cancelled...).
     */
    fun createProductRequest(sessionData: SessionData, result: Int): ResultRequest {
        val request = ResultRequest(sessionData.uid, sessionData.uidop, lang)
        request.result = result
        return request
    }
}
