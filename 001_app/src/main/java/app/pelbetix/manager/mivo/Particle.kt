/*
 * Immutable value holding three float parameters and a video flag for one particle.
 */
package app.pelbetix.manager.mivo

internal data class Particle(val phase: Float, val spread: Float, val height: Float, val video: Boolean)
