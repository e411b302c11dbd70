package com.vq.vesta.views.home.supporteddevice.adapter

/**
 * The adapter of the supported-devices list. AddAssociationDeviceFragment declares a field of this
 * type and uses none of its members; this version has no supported-devices screen.
 */
class SupportedDeviceAdapter
