/*
 * Holds one channel's name, ID and weight, printable as a CRLF-terminated line.
 */
package com.galritro.apac.massmanagement.models.OBM

class OBMChannel(var name: String, var ID: String, var weight: Float) {
    override fun toString(): String {
        return "Name: $name ID: $ID Wgt: $weight\r\n"
    }
}
