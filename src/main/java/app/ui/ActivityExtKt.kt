package app.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.navigation.NavController

/**
 * Obtiene el adaptador Bluetooth del dispositivo. Comprueba la versión del sistema operativo y
 * utiliza el método adecuado para obtener el adaptador.
 *
 * @return El adaptador Bluetooth o null si el dispositivo no tiene Bluetooth.
 */
@Suppress("DEPRECATION")
fun getBluetoothAdapter(activity: Activity): BluetoothAdapter? = if (Build.VERSION.SDK_INT >= 18) {
    (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
} else BluetoothAdapter.getDefaultAdapter()

/**
 * Comprueba si la aplicación tiene permiso de escaneo Bluetooth.
 *
 * @return true si el permiso de escaneo Bluetooth ha sido concedido, false en caso contrario.
 */
fun hasBluetoothScanPermission(activity: Activity): Boolean =
    ContextCompat.checkSelfPermission(
        activity,
        android.Manifest.permission.BLUETOOTH_SCAN
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

/**
 * Comprueba si el adaptador Bluetooth está habilitado.
 *
 * @return true si el adaptador Bluetooth está habilitado, false en caso contrario.
 */
fun isBluetoothEnabled(activity: Activity): Boolean = getBluetoothAdapter(activity).let { it != null && it.isEnabled }

/**
 * Navega a una acción específica si el destino actual no es el mismo que el destino de la acción.
 *
 * @param navController El controlador de navegación.
 * @param actionId El identificador de la acción a la que se desea navegar.
 * @param bundle Los argumentos que se desean pasar al destino.
 * @return true si se ha navegado a la acción, false en caso contrario.
 */
fun Activity.navigateToAction(
    navController: NavController,
    @IdRes actionId: Int,
    bundle: Bundle? = null
): Boolean = navController.currentDestination?.let { destination ->
    destination.getAction(actionId)?.let {
        // An action whose target is the current destination is skipped, so repeated taps do not
        // stack the same screen. The result is false in that case. It is also false when there is
        // no current destination or the action is not defined on it, and then navigate is never
        // called.
        if (it.destinationId == destination.id) false else {
            // This is reached only when the current destination defines actionId, so navigate gets
            // an action it can resolve from there.
            navController.navigate(actionId, bundle)
            true
        }
    }
} ?: false
