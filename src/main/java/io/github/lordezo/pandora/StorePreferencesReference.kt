/*
 * Forwards each Preferences value it receives to store.preferences.
 */
package io.github.lordezo.pandora

private class StorePreferencesReference(private val store: Store) : (Preferences) -> Unit {

    override fun invoke(preferences: Preferences) {
        store.preferences(preferences)
    }
}
