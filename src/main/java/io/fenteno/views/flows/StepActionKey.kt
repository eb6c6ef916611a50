package io.fenteno.views.flows

/** Identifies the step reached from a step of a flow version through one action. */
internal data class StepActionKey(
    val flowId: String,
    val stepId: String,
    val actionId: String?,
    val flowVersion: String,
)
