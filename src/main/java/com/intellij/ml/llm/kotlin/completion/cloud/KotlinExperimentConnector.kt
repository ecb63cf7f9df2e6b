/*
 * Supplies the Kotlin completion experiment setup for a language id through the experiments
 * builder, with a release block and an EAP block that share the same two groups.
 */
package com.intellij.ml.llm.kotlin.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release

class KotlinExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String): List<RawAIExperimentData> = experiments(languageId) {
    release("2025.2") {
      enabled = true
      userFraction = 1.0
      groups = listOf(CommonExperiments.CloudControl, CommonExperiments.TriggerModel)
    }
    // The EAP block sets only groups, so enabled and userFraction keep the builder's defaults.
    eap {
      groups = listOf(CommonExperiments.CloudControl, CommonExperiments.TriggerModel)
    }
  }
}
