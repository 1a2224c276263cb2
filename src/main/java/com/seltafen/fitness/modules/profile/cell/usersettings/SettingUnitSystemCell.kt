/*
 * Cell pairing a key label with a text value, both fixed at construction.
 */
package com.seltafen.fitness.modules.profile.cell.usersettings

import com.seltafen.fitness.ui.cell.Cell

class SettingUnitSystemCell(val key: String, val value: String) : Cell
