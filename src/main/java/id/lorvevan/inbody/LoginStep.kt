/*
 * Enumerates login steps; Phone is the only one declared.
 */
package id.lorvevan.inbody

enum class LoginStep {
  Phone
}
