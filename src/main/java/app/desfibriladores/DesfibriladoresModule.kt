/*
 * Builds the defibrillator screen's dependencies lazily. The first presenter request creates the
 * use case, which pulls in the repository, which in turn pulls in the API client; each is built
 * once and then shared.
 */
package app.desfibriladores

import app.api2.DesfibriladoresRepository
import app.presenter.DesfibriladoresPresenter
import app.presenter.DesfibriladoresView
import data.GetDesfibriladoresUseCaseImpl
import renviro.RenviRoApi

object DesfibriladoresModule {

    /**
     * Each lazy delegate takes one of the function objects below as its initializer, so
     * construction runs only on first read.
     */
    private val renviRoAPI: RenviRoApi by lazy(RenviRoApiFactory)

    private val desfibriladoresRepository: DesfibriladoresRepository by lazy(RenviRoRepositoryFactory)

    private val provideGetDesfibriladoresUseCase: GetDesfibriladoresUseCaseImpl by lazy(DesfibriladoresUseCaseFactory)

    /**
     * Returns a new presenter on every call, and all of them share the one use case instance.
     */
    fun createPresenter(view: DesfibriladoresView): DesfibriladoresPresenter {
        return DesfibriladoresPresenter(provideGetDesfibriladoresUseCase, view)
    }

    private object DesfibriladoresUseCaseFactory : () -> GetDesfibriladoresUseCaseImpl {
        override fun invoke(): GetDesfibriladoresUseCaseImpl {
            return GetDesfibriladoresUseCaseImpl(desfibriladoresRepository)
        }
    }

    private object RenviRoApiFactory : () -> RenviRoApi {
        override fun invoke(): RenviRoApi {
            return RenviRoApi()
        }
    }

    private object RenviRoRepositoryFactory : () -> DesfibriladoresRepository {
        override fun invoke(): DesfibriladoresRepository {
            return DesfibriladoresRepository(renviRoAPI)
        }
    }

}
