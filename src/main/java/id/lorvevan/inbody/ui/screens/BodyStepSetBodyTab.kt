/*
 * Wraps the view model's tab setter as a function value, so a tab can be chosen through a plain
 * function call.
 */
package id.lorvevan.inbody.ui.screens

import id.lorvevan.inbody.BodyTab
import id.lorvevan.inbody.ClinicViewModel

class BodyStepSetBodyTab(private val viewModel: ClinicViewModel) : (BodyTab) -> Unit {
    override fun invoke(tab: BodyTab) = viewModel.setBodyTab(tab)
}
