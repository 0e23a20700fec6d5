/*
 * Kinds of app install; a fresh install is the only one.
 */
package util

enum class InstallType { APP_FRESH_INSTALL }
