/*
 * Holds one fare line as an ObservableModel: its number, title, quantity and price are fixed at
 * construction and exposed through getters.
 */
package app.ticket

import app.databinding.ObservableModel

class FareItem(number: Int, titleName: String, quantity: Int, price: Double): ObservableModel() {
    private val number = number
    private val title = titleName
    private val quantity = quantity
    private val price = price

    // Self-explanatory getters
    fun getPrice(): Double = price
    fun getNumber(): Int = number
    fun getTitle(): String = title
    fun getQuantity(): Int = quantity
}
