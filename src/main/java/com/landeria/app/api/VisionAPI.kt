/*
 * Holds one lazily created VisionService, built on first use.
 */
package com.landeria.app.api

val VisionAPI by lazy { VisionService.create() }
