/*
 * Two redirect styles: an HTTPS app link or a custom scheme.
 */
package app.life.capture

enum class RedirectContract { HTTPS_APP_LINK, CUSTOM_SCHEME }
