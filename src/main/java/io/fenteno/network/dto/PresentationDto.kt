package io.fenteno.network.dto

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Image
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.models.Flow
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYColors
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.Presentation
import io.fenteno.models.Select
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of every presentation endpoint.
 */
@Serializable
internal class PresentationResponseWrapper(
    val presentation: PresentationDto? = null,
)

/**
 * A presentation as the backend sends it. [root] is the component tree; a client presentation
 * has none.
 */
@Serializable
internal class PresentationDto(
    val id: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    @SerialName("placement_vendor_id") val placementVendorId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("audience_vendor_id") val audienceVendorId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("ab_test_vendor_id") val abTestVendorId: String? = null,
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_variant_vendor_id") val abTestVariantVendorId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("campaign_vendor_id") val campaignVendorId: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    val flow: Flow? = null,
    val language: String? = null,
    @SerialName("background_colors") val backgroundColors: PLYColors? = null,
    @SerialName("default_plan_vendor_id") val defaultPlanVendorId: String? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val selects: List<Select>? = null,
    @SerialName("header_button") val headerButton: HeaderButtonDto? = null,
    @SerialName("back_button") val backButton: HeaderButtonDto? = null,
    @SerialName("display_mode") val displayMode: PLYTransition? = null,
    val preview: Presentation.Preview? = null,
    val root: ComponentDto? = null,
)

/**
 * Used for both the close (header) button and the back button. iconAlignment, spacerSize and
 * actions have non-null defaults (LEADING, 0, empty), so the domain HeaderButton always receives
 * values for them. Its other fields stay null when absent.
 */
@Serializable
internal class HeaderButtonDto(
    @SerialName("is_visible") val isVisible: Boolean? = null,
    val alignment: PLYHeaderButtonAlignment? = null,
    @SerialName("icon_alignment") val iconAlignment: PLYHeaderButtonAlignment = PLYHeaderButtonAlignment.LEADING,
    val text: HeaderButton.Text? = null,
    @SerialName("display_default_icon") val displayDefaultIcon: Boolean? = null,
    @SerialName("default_icon_tints") val defaultIconTints: PLYColors? = null,
    val icon: HeaderButton.Icon? = null,
    @SerialName("spacer_size") val spacerSize: Int = 0,
    val actions: List<ActionDto> = emptyList(),
)

/**
 * One node of the component tree. [type] is "vertical_stack" or "horizontal_stack" (with
 * [components]), "scroll" (with [child]), "label" or "image". Any of them with [actions] is a
 * button.
 */
@Serializable
internal class ComponentDto(
    val type: String? = null,
    val id: String? = null,
    val actions: List<ActionDto> = emptyList(),
    @SerialName("background_color") val backgroundColor: String? = null,
    val components: List<ComponentDto> = emptyList(),
    val child: ComponentDto? = null,
    val text: String? = null,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("text_color") val textColor: String? = null,
    @SerialName("text_size") val textSize: Int? = null,
    val url: String? = null,
)

/**
 * An action; [type] is an [ActionType] name, e.g. "purchase".
 */
@Serializable
internal class ActionDto(
    val type: String? = null,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("presentation_vendor_id") val presentationVendorId: String? = null,
    val select: SelectDto? = null,
    val url: String? = null,
    val title: String? = null,
    val transition: PLYTransition? = null,
    @SerialName("placement_vendor_id") val placementVendorId: String? = null,
    @SerialName("offer_vendor_id") val offerVendorId: String? = null,
    @SerialName("action_id") val actionId: String? = null,
    val conditional: Boolean = false,
    @SerialName("web_checkout_provider") val webCheckoutProvider: String? = null,
    @SerialName("web_checkout_query_parameter") val webCheckoutQueryParameter: String? = null,
) {
    /** The select and the option ids a select_options action sets. */
    @Serializable
    class SelectDto(
        val id: String? = null,
        val options: List<String>? = null,
    )
}

/**
 * Fields are copied one to one, except that headerButton becomes closeButton and preview becomes
 * previewSettings. root is never null in the domain model: a missing tree, or a root that maps to
 * null (unknown type, or a scroll without a usable child), is replaced by an empty
 * ParentComponent.
 */
internal fun PresentationDto.toDomain(): Presentation = Presentation(
    id = id,
    vendorId = vendorId,
    requestId = requestId,
    type = type,
    placementVendorId = placementVendorId,
    placementId = placementId,
    audienceVendorId = audienceVendorId,
    audienceId = audienceId,
    abTestVendorId = abTestVendorId,
    abTestId = abTestId,
    abTestVariantVendorId = abTestVariantVendorId,
    abTestVariantId = abTestVariantId,
    campaignVendorId = campaignVendorId,
    campaignId = campaignId,
    language = language,
    flow = flow,
    plans = plans,
    defaultPlanVendorId = defaultPlanVendorId,
    selects = selects,
    displayMode = displayMode,
    backgroundColors = backgroundColors,
    closeButton = headerButton?.toDomain(),
    back = backButton?.toDomain(),
    previewSettings = preview,
    root = root?.toDomain() ?: ParentComponent(),
)

/**
 * Actions with unrecognised types are filtered out, so a button can end up with fewer actions than
 * the backend sent, or none.
 */
private fun HeaderButtonDto.toDomain() = HeaderButton(
    isVisible = isVisible,
    alignment = alignment,
    iconAlignment = iconAlignment,
    text = text,
    displayDefaultIcon = displayDefaultIcon,
    defaultIconTints = defaultIconTints,
    icon = icon,
    spacerSize = spacerSize,
    actions = actions.mapNotNull { it.toDomain() },
)

/**
 * The component, or null for a type the SDK does not render (a scroll needs its child).
 */
private fun ComponentDto.toDomain(): Component? {
    // Actions are mapped once here for every component type, before the type is inspected.
    val actions = actions.mapNotNull { it.toDomain() }
    // type is compared as a raw string. A null or unknown type falls to else and yields null, and
    // the parent's mapNotNull then drops that node with its whole subtree. horizontal_stack gives
    // horizontal = true, vertical_stack gives false.
    return when (type) {
        "vertical_stack", "horizontal_stack" -> ParentComponent(
            id = id,
            actions = actions,
            backgroundColor = backgroundColor,
            horizontal = type == "horizontal_stack",
            children = components.mapNotNull { it.toDomain() },
        )
        "scroll" -> child?.toDomain()?.let {
            // When the child is missing or maps to null, let never runs and the scroll itself is
            // dropped. A scroll around an image keeps it; a scroll around a component of unknown
            // type disappears.
            Scroll(child = it, id = id, actions = actions, backgroundColor = backgroundColor)
        }
        "label" -> Label(
            id = id,
            actions = actions,
            backgroundColor = backgroundColor,
            text = text,
            planVendorId = planVendorId,
            textColor = textColor,
            textSize = textSize,
        )
        "image" -> Image(id = id, actions = actions, backgroundColor = backgroundColor, url = url)
        else -> null
    }
}

/**
 * The action, or null when its type is not an [ActionType].
 */
private fun ActionDto.toDomain(): Action? {
    // The match against the constant names is exact and case-sensitive. A null type matches
    // nothing, so the action is dropped.
    val actionType = ActionType.entries.firstOrNull { it.name == type } ?: return null
    // A select keeps a null id or null options as they are. conditional is false when the key was
    // absent.
    return Action(
        type = actionType,
        planVendorId = planVendorId,
        presentationVendorId = presentationVendorId,
        select = select?.let { Action.Select(id = it.id, options = it.options) },
        url = url,
        title = title,
        transition = transition,
        placementVendorId = placementVendorId,
        offerVendorId = offerVendorId,
        actionId = actionId,
        conditional = conditional,
        webCheckoutProvider = webCheckoutProvider,
        webCheckoutQueryParameter = webCheckoutQueryParameter,
    )
}
