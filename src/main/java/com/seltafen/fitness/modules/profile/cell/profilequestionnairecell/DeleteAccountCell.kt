package com.seltafen.fitness.modules.profile.cell.profilequestionnairecell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The "delete account" row at the end of the profile.
 */
class DeleteAccountCell : Cell
