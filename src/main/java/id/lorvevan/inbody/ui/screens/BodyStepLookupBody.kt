/*
 * Wraps the view model's body lookup as a no-argument function value.
 */
package id.lorvevan.inbody.ui.screens

import id.lorvevan.inbody.ClinicViewModel

class BodyStepLookupBody(private val viewModel: ClinicViewModel) : () -> Unit {
    override fun invoke() = viewModel.lookupBody()
}
