/*
 * Checks that validating a raw response reports every bad required field together rather than
 * stopping at the first, each reason starting with the field's wire name and a space; the version
 * "0" counts as bad, while the other null fields add no reason.
 */
package com.beltanex.mobile.startup

import org.junit.Assert.assertEquals
import org.junit.Test

class AppParamsValidatorTest {
    @Test
    fun invalidResponseListsEveryBadField() {
        val response = AppParamsWireResponse("0", null, null, null, null, null, null, null)
        val reasons = (AppParamsValidator.validate(response) as AppParamsValidationResult.Invalid).reasons
        assertEquals(listOf("AppVersion", "AppIsAcitve", "ServiceIsAcitve"), reasons.map { it.substringBefore(' ') })
    }
}
