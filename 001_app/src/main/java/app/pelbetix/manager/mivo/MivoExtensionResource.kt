/*
 * Declares only a private object with no members, visible within this file.
 */
package app.pelbetix.manager.mivo

private object MivoExtensionResource
