/*
 * The Keystore key that wraps the vault's data key in the prefs. The wipe deletes it.
 */
package app.galririo

import java.security.KeyStore

object KeystoreVault {
    const val ALIAS = "starling_vault"

    /** Deletes the vault's key entry from the "AndroidKeyStore" KeyStore. */
    fun deleteKey() {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        ks.deleteEntry(ALIAS)
    }
}
