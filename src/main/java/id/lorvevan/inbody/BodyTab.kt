/*
 * Lists three body tabs; declaration order sets their ordinals, Dashboard 0 through History 2.
 */
package id.lorvevan.inbody

enum class BodyTab {
  Dashboard,
  Detail,
  History
}
