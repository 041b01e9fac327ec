package studio.belromex.uzel.ui.locations

import studio.belromex.uzel.model.Node

/** Callbacks for the locations screen. */
class LocationsActions(
    val onPickNode: (Node) -> Unit,
    val onPickAuto: () -> Unit,
    val onMeasure: () -> Unit,
    val onAddSubscription: (String) -> Unit,
    val onRefresh: () -> Unit,
    val onRemove: () -> Unit,
)
