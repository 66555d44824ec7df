package beaconmodel

/**
 * What a Holy Week beacon asks of the notifications (BeaconScanner.dispatchBeacons,
 * BeaconService): show the trono's notification, take it away, or leave things as they are.
 */
enum class BeaconAction {
    NOTIFY,
    CANCEL_NOTIFICATION,
    NONE
}
