package io.fenteno.internal.contracts

/**
 * The store family the app is distributed through; the network layer names the app package
 * header after it.
 */
internal enum class StoreKind {
    GOOGLE_PLAY_STORE,
    HUAWEI_APP_GALLERY,
    AMAZON_APP_STORE,
}
