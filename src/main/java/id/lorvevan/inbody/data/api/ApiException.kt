/*
 * Carries a plain error message for a failed backend call or app update step.
 */
package id.lorvevan.inbody.data.api

class ApiException(message: String) : Exception(message)
