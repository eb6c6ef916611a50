package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A presentation as fetched from the backend (see network.dto toDomain()). Vendor ids are the
 * ones set in the console, the other ids the backend's own. It is rendered from [rootComponent].
 */
data class Presentation(
    val id: String? = null,
    val vendorId: String? = null,
    val requestId: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val placementVendorId: String? = null,
    val placementId: String? = null,
    val audienceVendorId: String? = null,
    val audienceId: String? = null,
    val abTestVendorId: String? = null,
    val abTestId: String? = null,
    val abTestVariantVendorId: String? = null,
    val abTestVariantId: String? = null,
    val campaignVendorId: String? = null,
    val campaignId: String? = null,
    val contentId: String? = null,
    val total_request_duration_ms: Long? = null,
    val language: String? = null,
    val flow: Flow? = null,
    /** The plans the presentation sells, as the backend lists them. */
    val plans: List<PLYPresentationPlan>? = null,
    val defaultPlanVendorId: String? = null,
    val selects: List<Select>? = null,
    val displayMode: PLYTransition? = null,
    private val backgroundColors: PLYColors? = null,
    private val closeButton: HeaderButton? = null,
    private val back: HeaderButton? = null,
    private val previewSettings: Preview? = null,
    private val root: Component = ParentComponent(),
) {
    /** A client presentation is displayed by the app itself, not by the SDK. */
    val isClient: Boolean
        get() = type == PLYPresentationType.CLIENT

    fun rootComponent(): Component = root

    fun preview(): Preview = previewSettings ?: Preview()

    fun headerButton(): HeaderButton? = closeButton

    fun backButton(): HeaderButton? = back

    /** Background colour of the current theme. */
    fun backgroundColor(): String? = backgroundColors?.color()

    /** The plans the labels of the presentation are bound to, in display order. */
    suspend fun plans(): List<PLYPlan> = PLYPresentationManager.fetchAllPlans(this)

    fun toPublic(): PLYPresentationBase.Loaded = PLYPresentationBase.Loaded(
        id = vendorId,
        internalId = id,
        type = type,
        language = language,
        placementId = placementVendorId,
        internalPlacementId = placementId,
        audienceId = audienceVendorId,
        internalAudienceId = audienceId,
        abTestId = abTestVendorId,
        internalAbTestId = abTestId,
        abTestVariantId = abTestVariantVendorId,
        internalAbTestVariantId = abTestVariantId,
        campaignId = campaignVendorId,
        internalCampaignId = campaignId,
        contentId = contentId,
        plans = plans ?: emptyList(),
        screenId = id ?: vendorId,
        flow = flow,
        displayMode = displayMode,
        displayCloseButton = closeButton?.isVisible != false,
        displayBackButton = back?.isVisible != false,
        actions = allActions(),
        preview = preview().enabled,
    )

    /** The actions of the header buttons and of every component, in tree order. */
    private fun allActions(): List<Action> {
        val actions = mutableListOf<Action>()
        closeButton?.let { actions.addAll(it.actions()) }
        back?.let { actions.addAll(it.actions()) }
        fun collect(component: Component) {
            actions.addAll(component.actions)
            when (component) {
                is ParentComponent -> component.components().forEach { collect(it) }
                is Scroll -> collect(component.child)
                else -> {}
            }
        }
        collect(root)
        return actions
    }

    /**
     * Console preview settings: when [enabled], the intro offer eligibility and the theme are the
     * ones chosen in the console.
     */
    @Serializable
    data class Preview(
        val enabled: Boolean = false,
        @SerialName("intro_offer") val introOffer: Boolean = false,
        @SerialName("theme_mode") val themeMode: PLYThemeMode? = null,
    )
}
