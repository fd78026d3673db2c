/*
 * Defines a marker interface with no methods; BeaconConfig.getCallback returns this type as null.
 */
package app.beacon;

interface ServiceListener {

}
