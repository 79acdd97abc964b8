package com.telrero.service

import com.telrero.ui.screens.BlockAppOption

internal class AppOptionsLabelComparator : Comparator<BlockAppOption> {
    /**
     * Lowercases both labels first, so "apple" sorts before "Banana"; labels differing only in
     * case compare equal.
     */
    override fun compare(a: BlockAppOption, b: BlockAppOption): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
