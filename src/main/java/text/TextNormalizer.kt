package text

/**
 * Text checks used on push payloads (EMTFirebaseMessagingService, EMTHuaweiMessagingService,
 * AccionNotificacionLocalActivity).
 */

/**
 * True when the text is not null and holds at least one character that is not whitespace.
 */
fun String?.hasText(): Boolean = this != null && this.isNotBlank()

/**
 * The value itself, or defaultValue when it is null.
 */
fun <T> T?.orDefault(defaultValue: T): T = this ?: defaultValue
