/*
 * Enumerates code sign-in phases; WaGrace is the only one declared.
 */
package id.lorvevan.inbody

enum class OtpPhase {
  WaGrace
}
