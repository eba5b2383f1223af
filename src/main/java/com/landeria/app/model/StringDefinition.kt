package com.landeria.app.model

/**
 * 释义 POJO
 * @param id 词ID
 * @param definition 释义
 */
data class StringDefinition(
    val id: String,
    val definition: String
) {

}
