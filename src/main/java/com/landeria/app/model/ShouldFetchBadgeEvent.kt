/*
 * Carries no data, and as a plain class each instance equals only itself.
 */
package com.landeria.app.model

class ShouldFetchBadgeEvent
