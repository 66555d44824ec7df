package app.presenter

import domain.model.Garvedex

/**
 * Every callback receives the calling presenter as its first argument.
 */
interface DesfibriladoresView {
    fun showError(presenter: DesfibriladoresPresenter, error: Throwable)
    fun hideLoading(presenter: DesfibriladoresPresenter)
    fun showDesfibriladores(
        presenter: DesfibriladoresPresenter,
        desfibriladores: List<Garvedex>
    )

    fun showLoading(presenter: DesfibriladoresPresenter)
}
