/*
 * Lazy-list item that stacks the maghrib pill above the Ramadan chip row. The selected chip lives
 * in a caller-owned MutableState, which the row reads for display and writes through onSelect.
 */
package com.fenvitec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@Composable
fun LazyItemScope.RamadanChipsItem(
    s: Strings,
    ramadanChip: MutableState<RamadanChip>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MaghribPill(ar = s.ar)
        // remember keeps one onSelect lambda across recompositions, so the chip row gets an
        // unchanged callback.
        RamadanChips(
            selected = ramadanChip.value,
            ar = s.ar,
            onSelect = remember { { it: RamadanChip -> ramadanChip.value = it } },
        )
    }
}
