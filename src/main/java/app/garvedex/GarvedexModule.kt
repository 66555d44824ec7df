package app.garvedex

import app.api2.RenviRoRepository
import app.presenter.DesfibriladoresPresenter
import app.presenter.DesfibriladoresView
import data.GetDesfibriladoresUseCase
import renviro.RenviRoAPI

/**
 * Every dependency is created on first access and then reused, using Kotlin's default synchronized
 * lazy, so each is built once even across threads.
 */
object GarvedexModule {

    private val renviRoAPI: RenviRoAPI by lazy(RenviRoApiFactory)

    private val renviRoRepository: RenviRoRepository by lazy(RenviRoRepositoryFactory)

    private val provideGetDesfibriladoresUseCase: GetDesfibriladoresUseCase by lazy(DesfibriladoresUseCaseFactory)

    /**
     * Each call returns a new presenter, but all presenters share the single use case and the
     * repository and API behind it.
     */
    fun createPresenter(view: DesfibriladoresView): DesfibriladoresPresenter {
        return DesfibriladoresPresenter(provideGetDesfibriladoresUseCase, view)
    }

    private object DesfibriladoresUseCaseFactory : () -> GetDesfibriladoresUseCase {
        override fun invoke(): GetDesfibriladoresUseCase {
            return GetDesfibriladoresUseCase(renviRoRepository)
        }
    }

    private object RenviRoApiFactory : () -> RenviRoAPI {
        override fun invoke(): RenviRoAPI {
            return RenviRoAPI()
        }
    }

    private object RenviRoRepositoryFactory : () -> RenviRoRepository {
        override fun invoke(): RenviRoRepository {
            return RenviRoRepository(renviRoAPI)
        }
    }

}
