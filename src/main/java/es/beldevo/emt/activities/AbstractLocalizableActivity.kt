/*
 * Declares a base activity that receives connection and failure callbacks from ApiClientWrapper.
 */
package es.beldevo.emt.activities

import app.connection.ApiClientWrapper

abstract class AbstractLocalizableActivity: BaseActivity(), ApiClientWrapper.ConnectionCallbacks, ApiClientWrapper.FailureCallbacks
