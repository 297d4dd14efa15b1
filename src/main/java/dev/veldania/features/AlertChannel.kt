/*
 * Defines the alert kinds. Each pairs a Chinese display label with a field name, and the kinds are
 * grouped into door, gear and assistance lists; the queue uses the door list to give door alerts a
 * longer lifetime.
 */
package dev.veldania.features

enum class AlertChannel(val label: String, val field: String) {
    DOOR_FL("左前门", "doorFL"),
    DOOR_FR("右前门", "doorFR"),
    DOOR_RL("左后门", "doorRL"),
    DOOR_RR("右后门", "doorRR"),
    /**
     * All four gear constants share the field name gear.
     */
    GEAR_D("D · 前进挡", "gear"),
    GEAR_R("R · 倒车挡", "gear"),
    GEAR_P("P · 驻车挡", "gear"),
    GEAR_N("N · 空挡", "gear"),

    ADAS_DRIVING("智能驾驶已开启", "adasDrivingNotice"),
    ADAS_PILOT_MODE("切换到智能领航模式", "adasPilotModeNotice"),
    ADAS_PILOT_EXIT("智能领航已退出", "adasPilotExitNotice");

    /**
     * Built from the constant name, so GEAR_D yields voice_gear_d.
     */
    val preference: String get() = "voice_${name.lowercase()}"
    companion object {
        val doors = listOf(DOOR_FL, DOOR_FR, DOOR_RL, DOOR_RR)
        val assistance = listOf(ADAS_DRIVING, ADAS_PILOT_MODE, ADAS_PILOT_EXIT)
        val gears = listOf(GEAR_D, GEAR_R, GEAR_P, GEAR_N)
    }
}
