/*
 * Wraps one OSCategory, and equality follows that category's equals.
 */
package com.landeria.app.model

data class SelectCategoryEvent(val category: OSCategory)
