package io.fenteno.internal.presentation.models

import android.os.Parcelable
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.Parcelize

/**
 * One action of a button or of a presentation, as described by the presentation JSON. Which
 * fields matter depends on [type].
 */
@Parcelize
data class Action(
    val type: ActionType? = null,
    val planVendorId: String? = null,
    val presentationVendorId: String? = null,
    val select: Select? = null,
    val url: String? = null,
    val title: String? = null,
    val transition: PLYTransition? = null,
    val placementVendorId: String? = null,
    val offerVendorId: String? = null,
    val actionId: String? = null,
    val conditional: Boolean = false,
    val webCheckoutProvider: String? = null,
    val webCheckoutQueryParameter: String? = null,
) : Parcelable {

    /**
     * The options of the select [id] that a select_options or validate_options action names.
     */
    @Parcelize
    data class Select(
        val id: String? = null,
        val options: List<String>? = null,
    ) : Parcelable
}
