/*
 * Supplies an owner's credential or null. reject defaults to true, so a 401 pauses.
 */
package app.life.capture

interface VerifiedCredentialProvider {
    fun credentialFor(owner: Principal): VerifiedCredential?
    fun reject(credential: VerifiedCredential): Boolean = true
}
