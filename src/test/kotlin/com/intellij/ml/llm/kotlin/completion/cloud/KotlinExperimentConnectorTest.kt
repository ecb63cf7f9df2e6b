/*
 * Pins the two entries KotlinExperimentConnector returns for "kotlin": a release 2025.2 entry with
 * true and 1.0, then an EAP entry with false and 0.0, both with the same two experiment groups.
 */
package com.intellij.ml.llm.kotlin.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.ExperimentBuilds
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KotlinExperimentConnectorTest {
    @Test
    fun `kotlin has the 2025_2 release switched on for everyone and EAP with groups only`() {
        val groups = listOf(CommonExperiments.CloudControl, CommonExperiments.TriggerModel)
        // The lists are compared whole, so the order of the two entries matters as well.
        assertEquals(
            listOf(
                RawAIExperimentData("kotlin", ExperimentBuilds.Release("2025.2"), true, 1.0, groups),
                RawAIExperimentData("kotlin", ExperimentBuilds.Eap, false, 0.0, groups),
            ),
            KotlinExperimentConnector().connect("kotlin"),
        )
    }
}
