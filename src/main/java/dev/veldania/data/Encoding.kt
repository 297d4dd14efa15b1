/*
 * Lists the seventeen ways a field's value can be decoded; FieldSpec uses RAW when no encoding is
 * given.
 */
package dev.veldania.data

enum class Encoding {
    METER_NOTICE,
    RAW,
    BE16,
    BE32,
    PERCENT,
    FUEL_PERCENT,
    GEAR,
    HVAC_TEMP,
    OUTSIDE_TEMP,
    ASCII,
    SWITCH,
    WINDOW_STATE,
    POWER_READY,
    ENERGY_TENTHS,
    ENERGY_SIGNED,
    RPM_REFERENCE,
    CONSUMPTION_REFERENCE,
}
