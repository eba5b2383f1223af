/*
 * Declares a view model that adds no members to BaseViewModel.
 */
package com.landeria.app.profile

import com.landeria.app.base.BaseViewModel

class ProfileViewModel: BaseViewModel()
