/*
 * Writes the product's product_id into an Intent under the "product_id" extra key when invoked.
 */
package com.landeria.app.home.main

import android.content.Intent

import com.landeria.app.model.OSProduct

class ProductIdExtraSetter(private val product: OSProduct) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra("product_id", product.product_id)
    }

}
