/*
 * Holds either an Int or a String; each secondary constructor sets only one field.
 */
package com.landeria.app.api

data class Multitype(
    val fieldInt: Int?,
    val fieldString: String?
) {
    constructor(fieldInt: Int) : this(fieldInt, null)
    constructor(fieldString: String) : this(null, fieldString)
}
