/*
 * Lists six clinic steps; declaration order sets their ordinals, Patient 0 through Body 5.
 */
package id.lorvevan.inbody

enum class ClinicStep {
  Patient,
  Measure,
  Preview,
  Trend,
  Push,
  Body
}
