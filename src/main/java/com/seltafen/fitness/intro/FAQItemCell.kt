/*
 * One FAQ question and answer, with a mutable expanded flag.
 */
package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.Cell

class FAQItemCell(val question: String?, val answer: String?, var isExpanded: Boolean) : Cell
