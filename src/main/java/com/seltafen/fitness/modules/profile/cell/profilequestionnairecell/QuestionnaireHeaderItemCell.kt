/*
 * Questionnaire header cell holding the display-ready UserProfile together with the
 * showCompleteProfile flag.
 */
package com.seltafen.fitness.modules.profile.cell.profilequestionnairecell

import com.seltafen.fitness.modules.profile.models.UserProfile
import com.seltafen.fitness.ui.cell.Cell

class QuestionnaireHeaderItemCell(val userProfile: UserProfile, val showCompleteProfile: Boolean) : Cell
