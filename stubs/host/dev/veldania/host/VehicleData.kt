// Reads the start's vehicle data file (stubs/vehicle-data.properties) into the CarInfo and RVC stand-ins.
package dev.veldania.host

import dev.veldania.data.VehicleFields
import java.io.File

class VehicleData(file: File) {
    val fields = LinkedHashMap<String, IntArray>()
    val rvc = LinkedHashMap<Int, Int>()

    init {
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val key = line.substringBefore('=').trim()
            val value = line.substringAfter('=').substringBefore(" #").trim()
            if (key.startsWith("rvc.")) rvc[key.removePrefix("rvc.").toInt()] = value.toInt()
            else {
                require(VehicleFields.all.any { it.key == key }) { "${file.name}: unknown field $key" }
                fields[key] = if (value.startsWith("\"")) value.trim('"').map { it.code }.toIntArray()
                    else value.split(',').map { it.trim().toInt() }.toIntArray()
            }
        }
    }

    fun carInfo() = CarInfoStandIn().also { car ->
        fields.forEach { (key, raw) -> VehicleFields.all.first { it.key == key }.let { car.set(it.module, it.command, raw) } }
    }

    fun rvc() = RvcStandIn(rvc.toMutableMap())
}
