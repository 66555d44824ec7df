/*
 * Declares an activity base whose subclasses must provide a progress bar and a database
 * synchronizer.
 */
package es.beldevo.emt.activities

import android.widget.ProgressBar
import app.database.EmtDatabaseHelper

abstract class AbstractSincronizerActivity : AbstractNotificableActivity() {
    abstract val progressBar: ProgressBar?
    abstract val synchronizer: EmtDatabaseHelper?
}
