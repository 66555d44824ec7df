/*
 * Callbacks through which the presenter drives its view. showLoading comes first, then either the
 * list or the error, then hideLoading.
 */
package app.presenter

import domain.model.Desfibrilador

interface DesfibriladoresView {
    fun showError(presenter: DesfibriladoresPresenter, error: Throwable)
    fun hideLoading(presenter: DesfibriladoresPresenter)
    fun showDesfibriladores(
        presenter: DesfibriladoresPresenter,
        desfibriladores: List<Desfibrilador>
    )

    fun showLoading(presenter: DesfibriladoresPresenter)
}
