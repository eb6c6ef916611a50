package io.fenteno.ext

/**
 * Kind of product a plan sells.
 */
enum class DistributionType {
    RENEWING_SUBSCRIPTION,
    NON_RENEWING_SUBSCRIPTION,
    NON_CONSUMABLE,
    CONSUMABLE,
}

/**
 * Store a [io.fenteno.billing.Store] sells through.
 */
enum class StoreType {
    GOOGLE_PLAY_STORE,
}

/**
 * Store environment a subscription was bought in.
 */
enum class PLYEnvironment {
    SANDBOX,
    PRODUCTION,
}

/**
 * Backend the SDK talks to.
 */
enum class PLYAPIEnvironment(val url: String) {
    Production("https://api.fenteno.io/"),
}

/**
 * Observer: the app handles purchases and Fenteno observes them.
 * Full: Fenteno handles and validates purchases.
 */
enum class PLYRunningMode {
    Observer,
    Full;

    /** Only Full mode lets the SDK run and validate transactions itself. */
    fun checkCanValidateTransaction(): Boolean = this == Full
}

/**
 * Technology of the app embedding the SDK.
 */
enum class PLYAppTechnology {
    NATIVE,
    FLUTTER,
    REACT_NATIVE,
    CORDOVA,
    UNITY,
}

/**
 * Legal basis for processing a user attribute. OPTIONAL attributes follow the user's consent.
 */
enum class PLYDataProcessingLegalBasis {
    OPTIONAL,
    ESSENTIAL,
}

/**
 * Purposes of data processing the user can revoke consent for.
 */
enum class PLYDataProcessingPurpose {
    ANALYTICS,
    IDENTIFICATION,
    CAMPAIGNS,
    PERSONALIZATION,
    THIRD_PARTY_INTEGRATIONS,
}

/**
 * Identifiers of external integrations, set with [Fenteno.setAttribute].
 */
enum class Attribute {
    ADJUST_ID,
    APPSFLYER_ID,
    AMPLITUDE_USER_ID,
    FIREBASE_APP_INSTANCE_ID,
    MIXPANEL_DISTINCT_ID,
    ONESIGNAL_PLAYER_ID,
}

/**
 * Kind of store offer applied to a plan.
 */
enum class PLYOfferType {
    PROMOTIONAL_OFFER,
    INTRO_OFFER,
}

/**
 * Validation status of a receipt on the backend.
 */
enum class PLYReceiptStatus {
    PENDING,
    COMPLETED,
    FAILED,
}

/**
 * Position of a header button, and of its icon next to its text.
 */
enum class PLYHeaderButtonAlignment {
    LEADING,
    TRAILING,
    CENTER,
}

/**
 * Visual state of a component bound to a plan or an option.
 */
@Suppress("EnumEntryName")
enum class ComponentState {
    normal,
    selected,
}

/**
 * Type of an action attached to a component.
 */
@Suppress("EnumEntryName")
enum class ActionType {
    select_plan,
    select_presentation,
    select_options,
    validate_options,
    navigate,
    close,
    close_all,
    login,
    open_presentation,
    open_placement,
    promo_code,
    purchase,
    restore,
    open_flow_step,
    web_checkout,
    trigger_event,
}

/**
 * Steps of a presentation the session manager is told about before they run.
 */
enum class PLYPresentationAction {
    LOAD,
}
