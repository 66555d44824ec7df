/*
 * Holds a ticket's display values as an ObservableModel with getters only, all stored as strings
 * that are fixed at construction.
 */
package app.ticket

import app.databinding.ObservableModel

class Ticket(ticketNumber: String, titleName: String, date: String, time: String, amount: String, references: String, status: String, contentDescription: String, extra: String?): ObservableModel() {
    private val ticketNumber = ticketNumber
    private val title = titleName
    private val date = date
    private val time = time
    private val amount = amount
    private val references = references
    private val status = status
    private val contentDescription = contentDescription
    /**
     * extra is the only nullable value; Kotlin rejects null for every other constructor argument.
     */
    private val extra = extra

    fun getAmount(): String = amount

    fun getContentDescription(): String = contentDescription

    fun getDate(): String = date

    /**
     * Returns null when no extra text was given.
     */
    fun getExtra(): String? = extra

    fun getReferences(): String = references

    fun getStatus(): String = status

    fun getTicketNumber(): String = ticketNumber

    fun getTime(): String = time

    fun getTitle(): String = title
}
