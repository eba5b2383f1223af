/*
 * Declares an empty view model for the tutorial that relies wholly on BaseViewModel.
 */
package com.landeria.app.tutorial

import com.landeria.app.base.BaseViewModel

class TutorialViewModel : BaseViewModel()
