/*
 * Sealed marker for the companion request kinds; implementers must sit in this module and package.
 */
package io.torvoza.app.domain.companion

sealed interface AiCompanionRequest
