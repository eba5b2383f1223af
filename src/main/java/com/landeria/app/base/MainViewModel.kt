/*
 * A view model that adds nothing to BaseViewModel.
 */
package com.landeria.app.base

class MainViewModel: BaseViewModel() {

}
