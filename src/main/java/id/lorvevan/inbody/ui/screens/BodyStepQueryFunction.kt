/*
 * Wraps the view model's body query handler as a function value, passing each query string on
 * unchanged.
 */
package id.lorvevan.inbody.ui.screens

import id.lorvevan.inbody.ClinicViewModel

class BodyStepQueryFunction(private val viewModel: ClinicViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onBodyQuery(query)
}
