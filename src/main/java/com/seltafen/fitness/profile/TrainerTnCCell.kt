/*
 * Mutable list cell holding four optional strings: a title and a body each for the tnc and privacy
 * content.
 */
package com.seltafen.fitness.profile

import com.seltafen.fitness.ui.cell.Cell

class TrainerTnCCell(
    var tncTitle: String? = null,
    var tncData: String? = null,
    var privacyTitle: String? = null,
    var privacyData: String? = null
) : Cell
