/*
 * Renders each outing of the discover list as a clickable rounded card with a photo and a section
 * and status line. The class is built once from the list and the shared mutable states, and
 * content is the lazy-list item lambda that takes an index into that list. Only the card whose id
 * equals expandedState shows budget, capacity, messages and action buttons. The action handler is
 * handed the same busy, error, notice, outings, joined and error-flag states that the cards read.
 */
package com.fenvitec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Reading these states inside content subscribes the card to them, so changing any state redraws
 * the cards that read it.
 */
internal class DiscoverOutingItem(
  private val items: List<Outing>,
  private val expandedState: MutableState<String?>,
  private val strings: Strings,
  private val myId: String,
  private val coroutineScope: CoroutineScope,
  private val actionErrorState: MutableState<String?>,
  private val noticeState: MutableState<String?>,
  private val joinedState: MutableState<Set<String>>,
  private val busyState: MutableState<Boolean>,
  private val outingsState: MutableState<List<Outing>>,
  private val errState: MutableState<Boolean>,
) {
  // Item content for one outing card of the discover list, indexed into [items].
  val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val o = items[index]
    val onCardClick = remember(o) { outingCardClick(o, expandedState) }
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(30.dp))
        .clickable(onClick = onCardClick)
        .testTag("outing-card-" + o.id),
    ) {
      OutingPhotoCard(o)
      val base = strings.sectionLabel(o.section) + " · " + strings.statusLabel(o.status)
      Text(
        text = base,
        modifier = Modifier.padding(start = 6.dp, top = 8.dp),
        color = TayfColors.muted,
        style = MaterialTheme.typography.bodyMedium,
      )
      // Details and actions are only shown for the expanded card.
      if (expandedState.value == o.id) {
        Spacer(Modifier.height(10.dp))
        // A null budget shows strings.unspecified; otherwise the budget's toInt value is followed
        // by perPerson and then the capacity.
        Text(
          text = strings.budgetLabel + ": " + (o.budget
            ?.let { "${it.toInt()} ${strings.perPerson}" } ?: strings.unspecified) +
              " · " + strings.capacityLabel + " " + o.capacity,
          color = TayfColors.muted,
          style = MaterialTheme.typography.bodyMedium,
        )
        Text(
          text = strings.eachPays,
          color = TayfColors.muted,
          style = MaterialTheme.typography.bodySmall,
        )
        // Error and notice each hold one value shared by all cards. Only the expanded card reads
        // them, so a message appears under whichever card is open.
        val actionError = actionErrorState.value
        if (actionError != null) {
          Spacer(Modifier.height(6.dp))
          Text(
            text = actionError,
            color = Color(0xFFE57373),
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        val notice = noticeState.value
        if (notice != null) {
          Spacer(Modifier.height(6.dp))
          Text(
            text = notice,
            color = TayfColors.blue,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        Spacer(Modifier.height(8.dp))
        // Joined is looked up per outing by id in the shared set, while busy is a single flag for
        // every outing.
        val joined = joinedState.value.contains(o.id)
        val busy = busyState.value
        // Keyed only on scope and strings, so changes to the outing, the joined set or the busy
        // flag do not rebuild the handler.
        val onAction = remember(coroutineScope, strings) {
          outingActionHandler(
            coroutineScope,
            busyState,
            actionErrorState,
            noticeState,
            strings,
            outingsState,
            joinedState,
            errState,
          )
        }
        OutingActions(
          outing = o,
          myId = myId,
          joined = joined,
          busy = busy,
          onAction = onAction,
        )
      }
    }
  }
}
