package nz.melredex.onlineorder.core

/**
 * The website reports that this device key is already in use by another
 * device.
 */
class DeviceInUseException(message: String) : Exception(message)
