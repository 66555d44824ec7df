package app.random

import app.throwable.RandomFactory
import java.io.Serializable

public abstract class RandomSource {

    public abstract fun nextInt(): Int

    /** The default random source, delegating to the platform's default random number generator. */
    public companion object : RandomSource(), Serializable {
        /**
         * Created once, when the companion is first used; every companion nextInt call delegates
         * to it.
         */
        private val DEFAULT: RandomSource = RandomFactory.instance.defaultRandom()

        override fun nextInt(): Int = DEFAULT.nextInt()
    }
}
