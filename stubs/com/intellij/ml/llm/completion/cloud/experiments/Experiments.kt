// Stand-in for the experiments API of the AI plug-in that loads the connectors: the builders and the data they make.
package com.intellij.ml.llm.completion.cloud.experiments

enum class CommonExperiments { CloudControl, TriggerModel }

/** Which builds an entry covers: one release, or EAP builds. */
sealed class ExperimentBuilds {
    data class Release(val version: String) : ExperimentBuilds()
    data object Eap : ExperimentBuilds()
}

data class RawAIExperimentData(
    val languageId: String,
    val builds: ExperimentBuilds,
    val enabled: Boolean,
    val userFraction: Double,
    val groups: List<CommonExperiments>,
)

interface AIExperimentConnector {
    fun connect(languageId: String): List<RawAIExperimentData>
}

/** One entry's settings; nothing is switched on unless a block says so. */
class ExperimentBuilder {
    var enabled = false
    var userFraction = 0.0
    var groups: List<CommonExperiments> = emptyList()
}

class ExperimentsBuilder(private val languageId: String) {
    internal val entries = ArrayList<RawAIExperimentData>()

    internal fun add(builds: ExperimentBuilds, block: ExperimentBuilder.() -> Unit) {
        val builder = ExperimentBuilder().apply(block)
        entries += RawAIExperimentData(languageId, builds, builder.enabled, builder.userFraction, builder.groups)
    }
}

fun experiments(languageId: String, block: ExperimentsBuilder.() -> Unit): List<RawAIExperimentData> =
    ExperimentsBuilder(languageId).apply(block).entries

fun ExperimentsBuilder.release(version: String, block: ExperimentBuilder.() -> Unit) = add(ExperimentBuilds.Release(version), block)

fun ExperimentsBuilder.eap(block: ExperimentBuilder.() -> Unit) = add(ExperimentBuilds.Eap, block)
